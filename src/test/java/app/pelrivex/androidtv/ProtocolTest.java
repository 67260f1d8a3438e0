/*
 * Checks the rules that Protocol and its callers keep. Failure text from Diagnostics carries
 * neither the account name nor the password. Wrapping an authorization failure with Protocol.at
 * leaves it recognizable to Catalog. Encrypted fields in catalogue XML are decrypted, while plain
 * values are accepted only where the parser allows them. A gzip chart reaches the session already
 * inflated. Only the last test needs the Stubs server, which it starts and stops around itself.
 */
package app.pelrivex.androidtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of Protocol the jobs rest on, through the code that calls it. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    @Test public void reportsKeepAccountAndPasswordOut() {
        // The account and password sit in the query of the wrapped exception's message. The stage
        // label must survive while both values are dropped.
        String stage = Diagnostics.failure(Protocol.at("Channel-list transfer",
                new FileNotFoundException("http://uri.example:8888/chlist?name=viewer01&pass=harbor-2031")));
        // An exception type with no stage attached, carrying both credentials in its message, must
        // be scrubbed as well.
        String unexpected = Diagnostics.failure(new IllegalStateException("viewer01 harbor-2031"));
        assertTrue(stage, stage.contains("Channel-list transfer"));
        assertFalse(stage + unexpected, (stage + unexpected).contains("viewer01") || (stage + unexpected).contains("harbor-2031"));
        // Wrapping in a stage must not hide the authorization cause from
        // Catalog.authorizationRequired.
        assertTrue(Catalog.authorizationRequired(Protocol.at("Playback", new Catalog.AuthorizationRequired())));
    }

    @Test public void encryptedFieldsAreReadAndPlainOnesOnlyWhereAllowed() throws Exception {
        // This session exists only as the context parseLogin fills from the channel XML.
        Catalog.Session temp = new Catalog.Session("a", "p", "d", "en", "u", "a", new HashMap<>(), new ArrayList<>());
        String channel = "<videolist><video videoid=\"7\" videoname=\"Seven\"><link>%s</link></video></videolist>";
        Catalog.Session s = Catalog.parseLogin(Protocol.bytes(String.format(channel, ServiceStub.encrypt("ch7", "CHANNEL_DES_KEY"))), temp);
        assertEquals("ch7", s.channels.get(0).fields().get("link"));
        // The same channel list with a plain link must throw, so only encrypted links are accepted
        // there.
        assertThrows(Exception.class, () -> Catalog.parseLogin(Protocol.bytes(String.format(channel, "ch7")), temp));

        String file = "<file name=\"%s\" url=\"" + ServiceStub.encrypt("x.xml", "CATALOG_DES_KEY") + "\" img=\""
                + ServiceStub.encrypt("x.png", "CATALOG_DES_KEY") + "\"/>";
        // One title is plain and the other encrypted, and both must read back. The poster is
        // resolved against the page URL, so x.png becomes /vod/pic/x.png on the same host and
        // port.
        Catalog.Page page = Catalog.parsePage(Protocol.bytes("<list>" + String.format(file, "Plain Title")
                + String.format(file, ServiceStub.encrypt("Hidden Title", "CATALOG_DES_KEY")) + "</list>"), "http://vod.example:8888/vod/list/a/1.xml");
        assertEquals("Plain Title", page.items().get(0).title());
        assertEquals("Hidden Title", page.items().get(1).title());
        assertEquals("http://vod.example:8888/vod/pic/x.png", page.items().get(1).poster());
    }

    @Test public void gzipChartArrivesInflated() throws Exception {
        Stubs.start();
        try {
            Catalog.Session s = Catalog.login("viewer01", "harbor-2031", "tv0", "en");
            JSONArray chart = s.chart().getJSONArray("chart_list");
            assertEquals("9301", chart.getJSONObject(0).getString("proid"));
            s.close();
        } finally {
            Stubs.stop();
        }
    }
}

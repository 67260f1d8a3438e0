package app.pelrivex.androidtv;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class ScratchSvcTest {
    @Test public void t() throws Exception {
        Stubs.start();
        try {
            Catalog.Session s = Catalog.login("viewer01", "harbor-2031", "tv0123", "en");
            System.out.println("META=" + s.metadata);
            Catalog.Page root = Catalog.page(s, Catalog.rootURL(s));
            System.out.println("ROOT=" + root);
            Catalog.Page p2 = Catalog.page(s, Catalog.pageURL(root.categories().get(0).url(), 2));
            System.out.println("P2=" + p2.items().size() + " " + p2.number() + "/" + p2.total() + " " + p2.items().get(0));
            Catalog.Detail d = Catalog.detail(s, root.items().get(1));
            System.out.println("DETAIL=" + d.description() + " " + d.episodes());
            System.out.println("SEARCH=" + Catalog.search(s, "lotus") + Catalog.search(s, "gw").size());
            System.out.println("TT=" + Catalog.timetable(s, s.channels.get(0)).size() + " " + Catalog.timetable(s, s.channels.get(0)).get(20));
            System.out.println("NN=" + NowNext.parse(Catalog.directResource(s, Protocol.address(s.metadata.get("allepg_addr")), "now-next", true)));
            byte[] art = Catalog.artwork(s, root.items().get(0).poster());
            System.out.println("ART=" + art.length + " " + s.routes.choices);
            System.out.println("AUTH=" + s.authorize("movie", false) + " " + s.chart() + " " + s.arguments());
            Catalog.Session z = Catalog.login("viewer01", "harbor-2031", "tv0123", "cn");
            System.out.println("ZH=" + Catalog.page(z, Catalog.rootURL(z)).categories());
        } finally { Stubs.stop(); }
    }
}

package app.pelrivex.androidtv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchMediaClockTest {
    @Test public void clock() throws Exception {
        System.out.println("TESTCLOCK " + System.currentTimeMillis() + " " + System.nanoTime());
        System.out.println("APPCLOCK " + LiveGuideView.now());
        MediaServerStub s = new MediaServerStub((n, a) -> true);
        System.out.println("STUB seconds=" + s.seconds + " period=" + s.period + " packets=" + s.packets + " groups=" + java.util.Arrays.toString(s.group) + " steps=" + s.steps);
        s.close();
    }
}

package welnenia;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Harness.start(128, 128);
        Harness.reach(9);
        Harness.press(Harness.SOFT_LEFT);
        Harness.reach(0);
        Harness.choose(3);
        Harness.waitFor("the MIDlet ended", () -> Ghostblade.instance == null);
    }
}

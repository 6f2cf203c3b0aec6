package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void midletStartsTheFrameLoopAndPaints() throws Exception {
        Device.setUp("unnamed.GameMidlet").initMIDlet(true);
        for (int i = 0; i < 100 && GameCore.getFrameCount() < 3; i++) {
            Thread.sleep(50);
        }
        assertTrue(MidletHolder.midlet instanceof GameMidlet);
        assertTrue(GameCore.running);
        assertTrue(GameCore.getFrameCount() >= 3);
    }
}

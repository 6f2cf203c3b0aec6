/*
 * Restarts the MIDlet and checks that a new GameMidlet replaces the old one, the frame loop
 * advances, and the engine reaches the menu state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void midletStartsTheFrameLoopOnTheMainMenu() throws Exception {
        Object before = MidletHolder.midlet;
        GameCore.running = false;
        Thread.sleep(200);
        Device.setUp().initMIDlet(true);
        int frames = GameCore.getFrameCount() + 3;
        // Polls at most 200 times at 20 ms, so the wait ends after about four seconds even if
        // frames stall.
        for (int i = 0; i < 200 && GameCore.getFrameCount() < frames; i++) {
            Thread.sleep(20);
        }
        assertNotSame(before, MidletHolder.midlet);
        assertTrue(MidletHolder.midlet instanceof GameMidlet);
        assertTrue(GameCore.running);
        assertTrue(GameCore.getFrameCount() >= frames);
        assertEquals(GameController.getMenuIndex(), Engine.getState());
    }
}

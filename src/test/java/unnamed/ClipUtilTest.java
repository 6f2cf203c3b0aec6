/*
 * Checks ClipUtil's cached tables, GameCore's sine table and text formatting against the loaded
 * game data.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

public class ClipUtilTest {

    @BeforeClass
    public static void device() throws Exception {
        Device.setUp();
    }

    @Test
    public void tablesReadTheCachedArrayThatGameCoreLaysOut() {
        byte[] sprites = ClipUtil.getByteArray(38);
        // The same array comes back on each call, so the write below changes the cached table
        // itself.
        assertSame(sprites, ClipUtil.getByteArray(38));
        assertEquals(18, ClipUtil.getHeight(38));
        sprites[5 * 5 + 4] = 0;
        GameCore.setup();
        int image = ClipUtil.getTableValue(38, 5, 0);
        // Item 5's frame height is the height of its image divided by column 1 of row 5 in table
        // 38.
        assertEquals(ClipUtil.getHeight(image) / ClipUtil.getTableValue(38, 5, 1),
                GameCore.getItemFrameHeight(5));
    }

    @Test
    public void sineTableServesEveryQuadrant() {
        // A full turn is 1024 and results are scaled by 1024: 128 is 45 degrees, giving 724, about
        // 1024 / √2; 640 is 225 degrees.
        assertEquals(0, GameCore.sin(0));
        assertEquals(724, GameCore.sin(128));
        assertEquals(1024, GameCore.sin(256));
        assertEquals(-724, GameCore.sin(640));
        assertEquals(-1024, GameCore.cos(512));
    }

    @Test
    public void textsTakeArgumentsAndVariables() {
        ClipUtil.setTextArgs(29, "Best", "1:02.50");
        assertEquals("Best: 1:02.50", ClipUtil.getText(29));
        ClipUtil.setTextArg(1, "3");
        assertEquals("3 x ", ClipUtil.getText(1));
        ClipUtil.setVar(300, "Go");
        assertEquals("Go", ClipUtil.getText(300));
        ClipUtil.setVar(300, "");
        // 125430 ms is 2 minutes, 5 seconds and 43 hundredths.
        assertEquals("2:05.43", ClipUtil.formatTime(125430));
    }
}

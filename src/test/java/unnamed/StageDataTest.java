package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StageDataTest {

    /** Each stage loads as loadStage does it, its ground is drawn below the sky and its pieces meet. */
    @Test
    public void everyStageLoadsAndDrawsItsGround() throws Exception {
        Device.setUp();
        if (MidletHolder.midlet == null) {
            GameMidlet midlet = new GameMidlet();
            MidletHolder.midlet = midlet;
            GameCore.initialize(midlet);
        }
        // A frame loop started by another test would share GameCore's clip stack.
        GameCore.running = false;
        // Gives the loop time to see the flag and exit.
        Thread.sleep(300);
        GameCore.setSize(176, 208);
        GameCore.setup();
        GameController.init();
        Image img = Image.createImage(176, 208);
        Graphics g = img.getGraphics();
        GameCore.render(g);
        Renderer board = GameController.getBoard();
        for (int stage = 0; stage < 47; stage++) {
            GameController.handleCommand(44, stage);
            GameController.loadStage(false);
            assertEquals(stage, board.levelIndex);
            // Magenta first, so a pixel board.render leaves untouched fails the colour checks.
            g.setColor(0xFF00FF);
            g.fillRect(0, 0, 176, 208);
            board.render(g);
            int layout = ClipUtil.getTableValue(414, ClipUtil.getTableValue(418, stage, 2), 0);
            int sky = Device.pixel(ClipUtil.getImage(ClipUtil.getTableValue(413, layout, 2)), 0, 0);
            int ground = Device.pixel(ClipUtil.getImage(ClipUtil.getTableValue(413, layout, 5)), 0, 0);
            // The camera centres the bike; the drawn ground ahead of it must be where it rides.
            Bike bike = GameController.getPlayer();
            // 24 << 10 is 24 units ahead; at one pixel per unit that is column 88 + 24 = 112 of
            // the 176 wide view. The ground row is 89 plus the bike's height above it, shifted
            // after subtracting.
            int y = 89 + (bike.y - board.sampleTrack(bike.x + (24 << 10)) >> 10);
            // Sky 3 px above the ground line and ground 2 px below it.
            assertEquals("sky of stage " + stage, sky, Device.pixel(img, 112, y - 3));
            assertEquals("ground of stage " + stage, ground, Device.pixel(img, 112, y + 2));
            int track = board.primaryTrack;
            for (int row = 1; row < ClipUtil.getHeight(track); row++) {
                // Column 1 × 2048: a value of 10 puts the joint at 20 units.
                int x = ClipUtil.getTableValue(track, row, 1) << 11;
                // Ground one unit before the joint and at it must differ by under 2 units, so
                // neighbouring pieces meet.
                int step = board.sampleTrack(x) - board.sampleTrack(x - 1024);
                assertTrue("ground joint " + row + " of stage " + stage, Math.abs(step) < 2048);
            }
        }
    }

    /** NavMesh divides by the x steps of a ground polyline and by a piece's squared length. */
    @Test
    public void groundPolylinesStepForwardByAtLeastOnePixel() {
        for (int row = 0; row < ClipUtil.getHeight(423); row++) {
            int points = ClipUtil.getTableValue(423, row, 1);
            int n = ClipUtil.getHeight(points);
            assertTrue(n >= 2);
            for (int i = 1; i < n; i++) {
                int dx = ClipUtil.getTableValue(points, i, 0) - ClipUtil.getTableValue(points, i - 1, 0);
                assertTrue("ground " + row + " point " + i, dx >= 32);
            }
        }
    }

    /** Pickups are tracked in a 64-bit mask and a run ends at the pickup whose action is 2. */
    @Test
    public void everyPickupTableFitsTheMaskAndHasAFinishInsideTheBounds() {
        for (int stage = 0; stage < 47; stage++) {
            int table = ClipUtil.getTableValue(418, stage, 4);
            int bounds = ClipUtil.getTableValue(418, stage, 5);
            int rows = ClipUtil.getHeight(table);
            // At most 64 rows, one per bit of the mask.
            assertTrue(rows <= 64);
            int finish = 0;
            for (int i = 0; i < rows; i++) {
                // A kind with no row in table 422 gives a negative index and never counts as a
                // finish.
                int kind = ClipUtil.findRow(422, 2, ClipUtil.getTableValue(table, i, 0));
                int x = ClipUtil.getTableValue(table, i, 1);
                // The finish x must lie strictly between the x of bounds rows 0 and 1.
                if (kind >= 0 && ClipUtil.getTableValue(422, kind, 3) == 2
                        && x > ClipUtil.getTableValue(bounds, 0, 0) && x < ClipUtil.getTableValue(bounds, 1, 0)) {
                    finish++;
                }
            }
            assertEquals("finish of stage " + stage, 1, finish);
        }
    }
}

/*
 * Starts the MIDlet in the emulator with its own frame loop running and drives menus only through
 * GameCore.handleKey and releaseKey, waiting on the frame counter between steps. Each test begins
 * at MAIN, forced by queueing event 6; helpers press a key for two frames, walk the cursor to a
 * labelled entry, type the cheat sequence for an option or enter a ride. Numbers are menu states,
 * text labels and table ids from the game's data, and progress is cleared around tests that depend
 * on it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;

/** The Engine as a player meets it: keys go in the way GameCanvas hands them to GameCore. */
public class EngineTest {

    /**
     * The character codes of the digit keys ('2' is 50, '5' 53, '4' 52, '6' 54, '8' 56) and the
     * soft keys' negative codes.
     */
    static final int UP = 50, FIRE = 53, LEFT = 52, RIGHT = 54, DOWN = 56, SOFT1 = -6, SOFT2 = -7;

    @Before
    public void start() throws Exception {
        // Starts the MIDlet only when no frame loop runs, so later tests reuse the running game.
        if (!GameCore.running) {
            Device.setUp().initMIDlet(true);
        }
        frames(3);
        Engine.queueEvent(6, Engine.MAIN);
        frames(3);
        assertEquals(Engine.MAIN, Engine.getState());
    }

    static void frames(int n) throws Exception {
        // Polls every 10 ms until n more frames are counted, giving up after 500 polls (about 5
        // seconds) without failing; the caller's assertions catch a stalled loop.
        int end = GameCore.getFrameCount() + n;
        for (int i = 0; i < 500 && GameCore.getFrameCount() < end; i++) {
            Thread.sleep(10);
        }
    }

    static void press(int key) throws Exception {
        GameCore.handleKey(key);
        frames(2);
        GameCore.releaseKey(key);
        frames(2);
    }

    /** Moves the cursor to the entry with the label and chooses it. */
    static void choose(int label) throws Exception {
        int m = Engine.getState();
        // lookupItem gives the index of the entry with that label in menu m; the loop presses DOWN
        // or UP toward it at most 30 times.
        int i = Engine.lookupItem(m, label);
        for (int n = 0; n < 30 && Engine.cursor[m] != i; n++) {
            press(Engine.cursor[m] < i ? DOWN : UP);
        }
        assertEquals(i, Engine.cursor[m]);
        press(FIRE);
    }

    /** Presses '#', '2', '0', '0' and the key of option row. */
    static void cheat(int row) throws Exception {
        // '#' is 35 and '0' is 48; the last key is the digit floorLog2 of column 0 of the row
        // shifted right by 5, so a value of 256 gives 256 >> 5 = 8, log 3, key '3' (51).
        int[] keys = {35, 50, 48, 48, 48 + GameCore.floorLog2(ClipUtil.getTableValue(39, row, 0) >> 5)};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
    }

    static void ride() throws Exception {
        // Main entry 551, stage group 213, FIRE on the highlighted stage for its info screen
        // (state 2), then 558; the tests treat state 8 as the ride.
        choose(551);
        choose(213);
        press(FIRE);
        assertEquals(2, Engine.getState());
        choose(558);
        frames(3);
        assertEquals(8, Engine.getState());
    }

    @Test
    public void aStageIsChosenFromItsGroupAndShowsItsInfo() throws Exception {
        choose(551);
        assertEquals(6, Engine.getState());
        choose(213);
        assertEquals(7, Engine.getState());
        int stage = Engine.getSlotValue(7, Engine.cursor[7]);
        press(FIRE);
        assertEquals(2, Engine.getState());
        int type = ClipUtil.getTableValue(418, stage, 1);
        // Text 85 must equal the name of the stage's type: table 418 column 1 gives the type,
        // table 417 column 0 its text.
        assertEquals(ClipUtil.getText(ClipUtil.getTableValue(417, type, 0)), ClipUtil.getText(85));
        press(SOFT2);
        assertEquals(7, Engine.getState());
        press(SOFT2);
        press(SOFT2);
        assertEquals(Engine.MAIN, Engine.getState());
    }

    @Test
    public void lockedEntriesAreSkippedAndHiddenOnesLeftOut() throws Exception {
        Engine.clearProgress();
        assertFalse(Engine.isSlotEnabled(Engine.MAIN, 2));
        // Entry 2 is locked with progress cleared, so two DOWN presses end on entry 3, skipping
        // it.
        press(DOWN);
        press(DOWN);
        assertEquals(3, Engine.cursor[Engine.MAIN]);
        choose(551);
        assertFalse(Engine.isSlotEnabled(6, Engine.lookupItem(6, 214)));
        press(DOWN);
        assertEquals(Engine.lookupItem(6, 116), Engine.cursor[6]);
        // Granting item 15 with value 10 unlocks entry 214, after which UP stops on it instead of
        // skipping it.
        Engine.grantItem(15, 10);
        assertTrue(Engine.isSlotEnabled(6, Engine.lookupItem(6, 214)));
        press(UP);
        assertEquals(Engine.lookupItem(6, 214), Engine.cursor[6]);
        Engine.clearProgress();
    }

    @Test
    public void riderAndBikeAreChosenWithLeftAndRightAndLockedBikesShowTheLock() throws Exception {
        Engine.clearProgress();
        choose(552);
        assertEquals(3, Engine.getState());
        press(RIGHT);
        assertEquals(5, Engine.getState());
        // The bike shown is locked, and LEFT is refused while it is; granting item 17 at index 0
        // lets LEFT return to state 3.
        assertEquals(Engine.LOCK, Engine.get(5, 1, 4));
        press(DOWN);
        assertEquals(Engine.lookupItem(5, 116), Engine.cursor[5]);
        press(LEFT);
        assertEquals(5, Engine.getState());
        Engine.grantItem(17, 0);
        press(LEFT);
        assertEquals(3, Engine.getState());
        press(SOFT2);
        assertEquals(Engine.MAIN, Engine.getState());
        Engine.clearProgress();
    }

    @Test
    public void optionsToggleAndAreReadBackFromTheStore() throws Exception {
        int before = Engine.getStat(5);
        choose(553);
        assertEquals(14, Engine.getState());
        // Entry 566 flips stat 5; overwriting it in memory and then calling load proves the
        // flipped value reached the store, and choosing again restores it.
        choose(566);
        assertEquals(before == 0 ? 1 : 0, Engine.getStat(5));
        Engine.setStat(5, before);
        Engine.load();
        assertEquals(before == 0 ? 1 : 0, Engine.getStat(5));
        choose(566);
        assertEquals(before, Engine.getStat(5));
    }

    @Test
    public void thePickupGuideOpensOnePickup() throws Exception {
        choose(554);
        assertEquals(26, Engine.getState());
        press(DOWN);
        press(FIRE);
        assertEquals(27, Engine.getState());
        assertEquals(ClipUtil.getTableValue(422, 1, 0), Engine.title[27]);
        assertEquals(ClipUtil.getTableValue(422, 1, 2), Engine.getSlotValue(27, 0));
        press(SOFT2);
        assertEquals(26, Engine.getState());
    }

    @Test
    public void cheatKeysSwitchAnOptionOnWithItsMessage() throws Exception {
        int row = 1;
        // Finds the first option row from 1 whose column 1 is not -1 and whose column 2 is 0;
        // typing its cheat toggles it, and typing it again toggles it back.
        while (ClipUtil.getTableValue(39, row, 1) == -1 || ClipUtil.getTableValue(39, row, 2) != 0) {
            row++;
        }
        boolean was = GameCore.isFlagSet(row);
        cheat(row);
        assertTrue(GameCore.isFlagSet(row) != was);
        cheat(row);
        assertEquals(was, GameCore.isFlagSet(row));
    }

    @Test
    public void eventsRunInTheOrderTheyCame() throws Exception {
        Engine.queueEvent(5, 14);
        Engine.queueEvent(5, 26);
        Engine.queueEvent(7, 3);
        // Queue order decides the outcome: the last event's state 3 is shown, and backing out runs
        // through 14 to MAIN.
        frames(3);
        assertEquals(3, Engine.getState());
        press(SOFT2);
        assertEquals(14, Engine.getState());
        press(SOFT2);
        assertEquals(Engine.MAIN, Engine.getState());
    }

    @Test
    public void theRideIsEnteredPausedResumedAndLeft() throws Exception {
        ride();
        press(SOFT1);
        assertEquals(Engine.PAUSE, Engine.getState());
        choose(568);
        assertEquals(8, Engine.getState());
        Display display = Display.getDisplay((MIDlet) MidletHolder.midlet);
        Displayable canvas = display.getCurrent();
        // Replacing the canvas with a Form makes the platform call hideNotify, which runs
        // Engine.onHide; on return the resumed ride must be found in PAUSE.
        display.setCurrent(new Form("call"));
        Thread.sleep(300);
        display.setCurrent(canvas);
        frames(3);
        assertEquals(Engine.PAUSE, Engine.getState());
        choose(569);
        assertEquals(8, Engine.getState());
        press(SOFT1);
        choose(570);
        assertEquals(2, Engine.getState());
    }

    @Test
    public void aRankedRunStoresItsBestAndReportsIt() throws Exception {
        Engine.clearProgress();
        ride();
        int stage = Engine.getSlotValue(7, Engine.cursor[7]);
        cheat(6);
        assertTrue(GameCore.isFlagSet(6));
        press(FIRE);
        frames(3);
        assertEquals(17, Engine.getState());
        choose(573);
        assertEquals(19, Engine.getState());
        assertTrue(Engine.getBest(stage, 0) != 0);
        assertTrue(Engine.hasEntry(13, stage));
        choose(579);
        assertEquals(12, Engine.getState());
        assertEquals(Engine.lookupItem(12, 220), Engine.cursor[12]);
        // Option 6 is switched off again before load re-reads the store, which must still hold the
        // stage's entry in list 13.
        cheat(6);
        Engine.load();
        assertTrue(Engine.hasEntry(13, stage));
        choose(576);
        assertEquals(7, Engine.getState());
    }

    @Test
    public void rankingAWholeGroupUnlocksAStageWithItsMessage() throws Exception {
        Engine.clearProgress();
        ride();
        for (int stage = 0; stage < 47; stage++) {
            if (ClipUtil.getTableValue(418, stage, 0) == 213) {
                Engine.grantItem(9, stage);
            }
        }
        // The stage to be unlocked is read from column 2 of row 0 in table 420, then column 2 of
        // that row in table 419; condition 7 on it turns true only after the ranked results, which
        // go to state 18 instead of 19.
        int unlocked = ClipUtil.getTableValue(419, ClipUtil.getTableValue(420, 0, 2), 2);
        assertFalse(GameController.checkCondition(7, unlocked));
        cheat(4);
        press(FIRE);
        frames(3);
        choose(573);
        assertEquals(18, Engine.getState());
        assertTrue(GameController.checkCondition(7, unlocked));
        cheat(4);
        Engine.clearProgress();
    }

    @Test
    public void resetProgressZeroesTheStoreAndRestoresTheDefaults() throws Exception {
        Engine.grantItem(13, 3);
        // Stores an entry, a best and a ghost for stage 3, so the reset entries 555 and 581 have
        // something to clear.
        Engine.submitResult(3, 50, new byte[] {1, 2}, 1);
        choose(555);
        choose(581);
        assertEquals(Engine.MAIN, Engine.getState());
        // Reloading from the store shows what the reset wrote rather than what stayed in memory;
        // stat 15 is back at its default of 511.
        Engine.load();
        assertFalse(Engine.hasEntry(13, 3));
        assertEquals(0, Engine.getBest(3, 0));
        assertEquals(null, Engine.getGhost(3, 0));
        assertEquals(511, Engine.getStat(15));
        assertNotNull(GameCore.itemTable[6]);
    }

    @Test
    public void shuttingDownSavesTheProgress() throws Exception {
        Engine.setStat(21, 1);
        // shutdownEngine writes stat 21 = 1 to the store, so the 0 set in memory afterwards is
        // replaced by the stored 1 on load.
        GameCore.shutdownEngine();
        Engine.setStat(21, 0);
        Engine.load();
        assertEquals(1, Engine.getStat(21));
        Engine.clearProgress();
    }

    @Test
    public void aStageRuleRunsAsTheStatusLine() throws Exception {
        int stage = ClipUtil.getTableValue(421, 0, 3);
        GameController.handleCommand(44, stage);
        // Event 8 with -1 enters the ride of the stage chosen by command 44, and its status line
        // must be the text in column 2 of table 421.
        Engine.queueEvent(8, -1);
        frames(3);
        assertEquals(8, Engine.getState());
        assertEquals(ClipUtil.getText(ClipUtil.getTableValue(421, 0, 2)), Engine.status);
        Image image = Image.createImage(GameCore.getWidth(), 20);
        int[] rgb = new int[GameCore.getWidth() * 20];
        Engine.drawBanner(image.getGraphics(), 0, 0);
        image.getRGB(rgb, 0, GameCore.getWidth(), 0, 0, GameCore.getWidth(), 20);
        boolean drawn = false;
        for (int i = 0; i < rgb.length; i++) {
            // A new mutable MIDP image starts all white, so any non-white pixel shows the banner
            // drew something.
            drawn |= (rgb[i] & 0xFFFFFF) != 0xFFFFFF;
        }
        assertTrue(drawn);
    }
}

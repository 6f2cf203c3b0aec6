/*
 * Drives the bike through GameController on the scratch stages of bike-test.txt, loaded once in
 * setUp with the frame loop stopped, so the game only advances when a test calls
 * GameController.update. Each test starts a stage with start, feeds input tick by tick with ride,
 * then checks positions, states and counters, with positions in 1024ths of a pixel. GameController
 * and Engine state carries over between tests, and tearDown loads data.txt back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The bike on scratch stages (bike-test.txt): stage 0 is timed, stage 1 a held countdown event. */
public class BikeTest {

    @BeforeClass
    public static void setUp() throws Exception {
        Device.setUp();
        // Stops any frame loop another test started and gives it time to end, so only this class's
        // calls advance the game.
        GameCore.running = false;
        Thread.sleep(300);
        GameMidlet midlet = new GameMidlet();
        MidletHolder.midlet = midlet;
        MIDletBridge.setCurrentMIDlet(midlet);
        GameCore.initialize(midlet);
        ClipUtil.load("/bike-test.txt");
        GameCore.setSize(176, 208);
        GameController.init();
    }

    /** Gives the game back its data; a test after this one starts the MIDlet afresh. */
    @AfterClass
    public static void tearDown() {
        ClipUtil.load("/data.txt");
        MidletHolder.midlet = null;
    }

    private static Bike start(int stage) throws Exception {
        GameController.handleCommand(44, stage);
        GameController.loadStage(false);
        // showTitle is private and static, hence reflection with a null target; it is cleared only
        // after loadStage has run.
        Field f = GameController.class.getDeclaredField("showTitle");
        f.setAccessible(true);
        f.setBoolean(null, false);
        return GameController.getPlayer();
    }

    private static void ride(Bike bike, int ticks, int bits, int code) {
        for (int i = 0; i < ticks; i++) {
            // The setInput code is given on the first tick only, while the queueInput bits repeat
            // on every tick; each tick is one GameController.update.
            if (code > 0 && i == 0) {
                bike.setInput(code);
            }
            bike.queueInput(bits);
            GameController.update();
        }
    }

    private static int groundUnder(Bike bike, int point) {
        return GameController.getBoard().sampleTrack(bike.getPointX(point));
    }

    @Test
    public void aDroppedBikeComesToRestOnTheTrack() throws Exception {
        Bike bike = start(0);
        // Lifts every point 40 pixels (40 * 1024) so the bike falls onto the track and must settle
        // within 80 ticks.
        bike.shiftPoints(0, 40 * 1024);
        ride(bike, 80, 0, 0);
        assertTrue(bike.isRiding());
        assertTrue(bike.isGrounded());
        assertEquals(0, bike.airTime);
        // Within 64 units, a sixteenth of a pixel, of lastMidX and lastMidY counts as having
        // stopped moving.
        assertTrue(Math.abs(bike.y - bike.lastMidY) < 64 && Math.abs(bike.x - bike.lastMidX) < 64);
        // Points 2 and 3 are the wheels here; each must sit between 4 and 6 pixels above the track
        // under it.
        for (int wheel = 2; wheel < 4; wheel++) {
            int above = bike.getPointY(wheel) - groundUnder(bike, wheel);
            assertTrue("wheel " + wheel + " " + above, above > 4 * 1024 && above < 6 * 1024);
        }
    }

    @Test
    public void aHardLandingCrashesAndTheRiderGetsBackOn() throws Exception {
        Bike bike = start(0);
        int x = bike.x;
        // A 300-pixel drop, unlike the 40-pixel one above, must crash the bike.
        bike.shiftPoints(0, 300 * 1024);
        boolean crashed = false;
        // Ticks one at a time so the loop stops on the first crashed tick, before the rider can
        // get back on.
        for (int i = 0; i < 60 && !crashed; i++) {
            ride(bike, 1, 0, 0);
            crashed = bike.isCrashedState();
        }
        assertTrue(crashed);
        assertTrue(bike.spinCount < 0);
        ride(bike, 60, 0, 0);
        assertTrue(bike.isRiding());
        assertEquals(0, bike.spinCount);
        assertTrue(Math.abs(bike.x - x) < 4096);
    }

    @Test
    public void aCrashEndsAHeldEvent() throws Exception {
        Bike bike = start(1);
        // On stage 1 two throttled ticks (bits 128) are enough to put the bike in BAIL.
        ride(bike, 2, 128, 0);
        assertFalse(bike.isRiding());
        assertEquals(Bike.BAIL, bike.state);
        ride(bike, 100, 0, 0);
        assertTrue(bike.paused);
        int tick = GameController.tick;
        int x = bike.getPointX(4);
        ride(bike, 10, 0, 0);
        assertEquals(tick, GameController.tick);
        assertEquals(x, bike.getPointX(4));
    }

    @Test
    public void aCrashPastTheLineOfAFastEventEndsItWhereTheBikeLies() throws Exception {
        Bike bike = start(2);
        // Moves the bike to x = 2100 pixels and 300 pixels up, so it crashes past the event's
        // line.
        bike.shiftPoints(2100 * 1024 - bike.x, 300 * 1024);
        ride(bike, 40, 0, 0);
        assertTrue(bike.isCrashedState());
        assertTrue(bike.holdMode);
        ride(bike, 60, 0, 0);
        assertTrue(bike.paused);
        assertTrue(bike.isRiding());
        assertTrue(bike.spinCount > 0);
    }

    @Test
    public void anAirTrickLandedIsBankedAndOneUnfinishedCrashes() throws Exception {
        Bike bike = start(0);
        // A 120-pixel drop gives air time; trick code 1 is sent three ticks in and must be banked
        // on landing with at least 100 points.
        bike.shiftPoints(0, 120 * 1024);
        ride(bike, 3, 0, 0);
        ride(bike, 40, 0, 1);
        assertTrue(bike.isRiding());
        assertEquals(1, bike.prevStats[Bike.NO_HANDS]);
        int points = bike.trickPoints;
        assertTrue(points >= 100);
        // A 60-pixel drop leaves trick code 2 unfinished, so the crash must leave the banked count
        // and points as they were.
        bike.shiftPoints(0, 60 * 1024);
        ride(bike, 8, 0, 0);
        ride(bike, 30, 0, 2);
        assertTrue(bike.isCrashedState());
        assertEquals(1, bike.prevStats[Bike.NO_HANDS]);
        assertEquals(points, bike.trickPoints);
    }

    @Test
    public void pickupsCountAndAPowerupRunsOut() throws Exception {
        Bike bike = start(0);
        while (bike.x < 540 * 1024) {
            ride(bike, 1, 128, 0);
        }
        assertEquals(1, bike.coins);
        assertEquals(16, bike.boost);
        assertTrue(bike.powerupActive);
        // Whatever time power-up 0 has left, below its full length powerupTable[0][1], it must
        // reach 0 after exactly that many ticks.
        int left = bike.getPowerupTime(0);
        assertTrue(left > 0 && left < Bike.powerupTable[0][1]);
        ride(bike, left, 0, 0);
        assertEquals(0, bike.getPowerupTime(0));
        assertFalse(bike.powerupActive);
    }

    /** A pickup's burst (emitter 4: four particles at speed 64) leaves evenly round a circle. */
    @Test
    public void aPickupsBurstSpreadsEvenlyRoundACircle() throws Exception {
        ParticlePool pool = new ParticlePool();
        pool.spawn(4, 0, 0, 0, 512);
        // Each particle starts at 0 with its previous position one step behind.
        int[][] step = new int[2][];
        for (int axis = 0; axis < 2; axis++) {
            Field f = ParticlePool.class.getDeclaredField(axis == 0 ? "currentX" : "currentY");
            f.setAccessible(true);
            step[axis] = (int[]) f.get(pool);
        }
        // Negated, each is the centre (0, 512) plus 64 times the cosine and sine of 0, 90, 180 and
        // 270 degrees: particle 1 gives (0, 512 + 64) = (0, 576).
        int[][] expected = {{64, 512}, {0, 576}, {-64, 512}, {0, 448}};
        for (int i = 0; i < 4; i++) {
            assertEquals("particle " + i, expected[i][0], -step[0][i]);
            assertEquals("particle " + i, expected[i][1], -step[1][i]);
        }
    }

    /** Rides stage 0 to its finish with some leaning and an air spin; returns the ticks taken. */
    private static int rideToTheFinish(Bike bike) {
        int ticks = 0;
        while (!bike.paused && ticks < 1500) {
            // Within each 50 ticks, bits 16 go on ticks 0 to 3 and bits 32 on ticks 47 to 49, so
            // tick 48 sends 128 | 32 = 160.
            int lean = ticks % 50 < 4 ? 16 : ticks % 50 > 46 ? 32 : 0;
            // Trick code 8 is sent once, at tick 300; the 1500-tick cap stops a run that never
            // pauses, and the assertion below then fails.
            ride(bike, 1, 128 | lean, ticks == 300 ? 8 : 0);
            ticks++;
        }
        assertTrue(bike.paused);
        return ticks;
    }

    /** Stage 3 is a trick list (type 10) that asks for Flip and Wheelie: a frontflip and a wheelie rank it. */
    @Test
    public void aTrickListRiddenWithItsTricksIsRanked() throws Exception {
        // Cleared first so the best checked below can only come from this run; it is cleared again
        // at the end.
        Engine.clearProgress();
        Bike bike = start(3);
        // Dropped under low gravity, leaning forward until a whole turn is made, then landed.
        bike.triggerPowerup(2);
        bike.shiftPoints(0, 250 * 1024);
        // Leans forward (bits 32) only while flipCount is still 0, stopping on the first grounded
        // tick or after 100.
        for (int i = 0; i < 100 && !bike.isGrounded(); i++) {
            ride(bike, 1, bike.flipCount == 0 ? 32 : 0, 0);
        }
        // Throttle with the front held up by leaning back, then dropped once it has stood 40 ticks.
        for (int i = 0; i < 300 && bike.prevStats[Bike.WHEELIE] == 0; i++) {
            ride(bike, 1, 128 | (bike.backWheelieCount >= 40 ? 32 : bike.dirY < 300 ? 16 : 0), 0);
        }
        rideToTheFinish(bike);
        ride(bike, 40, 0, 0);
        assertTrue(Engine.getBest(3, 0) > 0);
        Engine.clearProgress();
    }

    private static void showRide() throws Exception {
        GameController.loadStage(false);
        Field f = GameController.class.getDeclaredField("showTitle");
        f.setAccessible(true);
        f.setBoolean(null, false);
    }

    @Test
    public void theReplayOfARunEndsWhereTheRunDid() throws Exception {
        Bike bike = start(0);
        int ticks = rideToTheFinish(bike);
        assertEquals(1, bike.coins);
        int x = bike.x;
        int y = bike.y;
        assertFalse(bike.isRecording());
        // After the finish the bike no longer records; command 11 then replays the run, which must
        // stop at the same x and y.
        GameController.handleCommand(11, 0);
        showRide();
        for (int i = 0; i < ticks + 40 && !bike.paused; i++) {
            GameController.update();
        }
        assertTrue(bike.paused);
        assertEquals(x, bike.x);
        assertEquals(y, bike.y);
        // A rider picked after the replay (the rider menu's command 45) starts a ride of one's own.
        GameController.handleCommand(45, 0);
        showRide();
        assertTrue(GameController.getPlayer().isRecording());
        GameController.handleCommand(10, 0);
    }

    @Test
    public void theBestRunComesBackAsAGhost() throws Exception {
        Engine.clearProgress();
        int ticks = rideToTheFinish(start(0));
        int x = GameController.getPlayer().x;
        for (int i = 0; i < 40; i++) {
            GameController.update();
        }
        assertTrue(Engine.getGhost(0, 0) != null);
        GameController.handleCommand(10, 0);
        showRide();
        // After command 10 and a reload the stage has two actors; actor 1 is the ghost and must
        // stop at the x the player reached.
        assertEquals(2, GameController.getActorCount());
        Bike ghost = GameController.getActor(1);
        for (int i = 0; i < ticks + 40 && !ghost.paused; i++) {
            GameController.update();
        }
        assertTrue(ghost.paused);
        assertEquals(x, ghost.x);
        Engine.clearProgress();
    }
}

/*
 * Simulates one rider as Verlet point masses in fixed point, 1024 units to the pixel, with y
 * rising upward since gravity lowers it. Each point keeps its position and its previous position,
 * and its velocity is their difference. tickTimer must run before update each tick: it latches the
 * input word (live, or read back from a replay) and counts the powerup timers down. update then
 * integrates, applies throttle and lean, and three times relaxes links, collides the wheels with
 * the Renderer's track and undoes mirroring, before scoring tricks or running the crash. Trick
 * counts gather in stats and are handed to GameController.scoreTricks by bank, while crash zeroes
 * them. saveState and loadState carry the recorded inputs as run-length pairs, so a replay feeds
 * them back through the same update path.
 */
package unnamed;

/** The rider and bike: a point-mass bike on the track, its tricks, powerups and recordings. */
public final class Bike {

    /**
     * Shared by all bikes and filled once by the first initTables from table 700; column 1 of row
     * i is the tick count triggerPowerup loads into timers[i], and rows the table lacks get -1 and
     * 200.
     */
    public static int[][] powerupTable;
    /**
     * Horizontal limits in fixed-point units; keepInBounds and standUp apply them only while
     * boundRight exceeds boundLeft.
     */
    public static int boundLeft;
    public static int boundRight;

    /**
     * Ten points of {x, y, previous x, previous y}; while riding only the first four move freely
     * and the six rider points are posed by seatRider.
     */
    public int[][] points;
    /**
     * Particle emitter row requested at each point by mark; standUp clears them all.
     */
    public byte[] markers;
    /**
     * Set by measure: x and y are the midpoint of the two frame points, and dirX and dirY are the
     * rear-to-front axle direction scaled to 1024; lastMidX and lastMidY hold the previous tick's
     * x and y.
     */
    public int x, y, lastMidX, lastMidY, midX, centerX, centerY, dirX, dirY;
    public int motorDirection = 1;
    /**
     * Progress of a turn or spin, from 0 to 512, while one runs.
     */
    public int turnAngle;
    public boolean crashed;
    /**
     * The safe respawn spot is recorded only while this is 0.
     */
    public int frames;
    /**
     * {minX, minY, maxX, maxY} of the frame and wheel points, with wheel bottoms one radius below
     * their centres.
     */
    public int[] bounds;
    public int airTime;
    public long elapsed;
    public int caughtRings;
    public boolean shown, visible, ghost, paused, holdMode, replayEnabled, powerupActive;
    public int[] params;
    /**
     * spinCount drops to -15 on a crash and climbs back to 0 while the rider lies, except in stage
     * mode 1 or a held event.
     */
    public int riderRow, startX, state, spinCount, frontWheelieCount, backWheelieCount;
    public int trickCount, flipCount, lastBankTotal;
    /**
     * The turbo command spends 64 boost.
     */
    public int score, trickPoints, coins, boost;
    /**
     * Trick counts indexed by the row constants below; crash zeroes them and bank only reads them.
     */
    public int[] stats, prevStats;

    /** Rows of table 410 that the bike banks (and shows as its state); CRASH is no row. */
    static final int BACKFLIP = 0, FRONTFLIP = 1, DOUBLE_FLIP = 2, STOPPIE = 3, LONG_WHEELIE = 4, BIG_AIR = 5,
            HUGE_AIR = 6, PERFECT = 7, RING = 8, NO_HANDS = 9, NOSE = 10, BAIL = 12, SPIN = 13,
            FLIP = 14, WHEELIE = 15, COMBO = 17, CRASH = -1;

    /** Points 0-1 frame, 2 front wheel, 3 rear wheel, 4-9 rider (hip, head, hands, feet, knee, elbow). */
    private static final int COUNT = 10, WHEELS = 4;
    /** Resting shape facing +x in pixels from the axle midpoint, and the rider's six air-trick poses. */
    private static final byte[] SHAPE = {-7, 9, 8, 10, 12, 0, -12, 0,
        -3, 15, 2, 29, 8, 19, 0, 7, 5, 12, 4, 21,
        -8, 19, 8, 24, 14, 22, -20, 20, -13, 19, 10, 23,
        -3, 15, 0, 29, 2, 36, 0, 7, 5, 12, 1, 30,
        -3, 16, 2, 29, 8, 19, -12, 2, -7, 9, 4, 21,
        -3, 15, 2, 29, 8, 19, 16, 12, 9, 15, 4, 21,
        -2, 17, 3, 30, 8, 19, 10, 24, 4, 21, 5, 22,
        4, 24, 10, 17, 8, 19, -6, 34, -2, 29, 9, 21};
    /** Frame links, then the rider's links once thrown off. */
    private static final byte[] LINKS = {0, 1, 0, 2, 0, 3, 1, 2, 1, 3, 2, 3,
        4, 5, 4, 8, 8, 7, 5, 9, 9, 6, 4, 9, 5, 8};
    /**
     * The first six link pairs join the four bike points, and the rest bind the rider only once he
     * is off.
     */
    private static final int FRAME_LINKS = 6;

    /**
     * PX is one pixel. GRAVITY and ACCEL are per-tick velocity changes, TOP_SPEED and HARD_LANDING
     * are speeds per tick, LEAN is a rotation step in 1/1024 radian, and SPIN_RATE splits half a
     * turn into steps of 85.
     */
    private static final int PX = 1024, RADIUS = 5 * PX, GRAVITY = 600, ACCEL = 700, TOP_SPEED = 8 * PX,
            LEAN = 80, SPIN_RATE = 6, HARD_LANDING = 18 * PX, TRICK_TICKS = 10, RESPAWN_TICKS = 45;

    /**
     * Rest length of each link: frame lengths come from SHAPE in place, and rider lengths are
     * taken from the pose at the moment of a crash.
     */
    private final int[] rest = new int[LINKS.length / 2];
    /**
     * Scratch {x, y, prev x, prev y} handed to castRay for a wheel bottom or the head.
     */
    private final int[] probe = new int[4];
    /**
     * Filled by castRay with the surface direction on a hit; it is zeroed before each wheel probe.
     */
    private final int[] tangent = new int[2];
    /** Ground normal and tangent under the front wheel [0..3] and under the rear wheel [4..7]. */
    private final int[] ground = new int[8];
    private boolean riding, frontHit, rearHit, turning, scoreSpin, ringRide;
    /**
     * word is the input latched by tickTimer: its low nibble is a command, bits 16 and 32 lean, 64
     * brakes and 128 is throttle. impact is the highest speed a wheel brought into the ground this
     * tick.
     */
    private int word, pendingCode, pendingBits, impact;
    /**
     * trick is the air pose 1-6 under way, turn the progress of a turn, crashTime the ticks since
     * the crash, and safeX and safeDir the respawn spot.
     */
    private int trick, trickTime, turn, crashTime, safeX, safeDir;
    private int selection, stageMode, scoring;
    private boolean fast;
    /** A Flips stage (scoring 4) or a trick list (stage type 10, which asks for Flip) banks any flip as FLIP. */
    private boolean flipsAsFlip;
    /** Turn made in the air (1024 a turn), and the direction it was last measured from. */
    private int rotation, lastDirX = 1024, lastDirY;
    /**
     * Powerup ticks left. Timer 0 raises top speed, 1 allows hard landings, 2 halves gravity, 3
     * shields against every crash check, and 4 (turbo) raises top speed and doubles acceleration.
     */
    private final int[] timers = new int[5];
    /**
     * record starts at 256 ticks and doubles when full; replay holds the expanded inputs.
     */
    private byte[] record, replay;
    private int recordLength, replayLength, replayPos;
    private boolean recording, playing;

    /**
     * Allocates the per-bike arrays, takes bike row 0 and lays the bike out at rest at the origin
     * facing +x.
     */
    public void initTables() {
        if (powerupTable == null) {
            powerupTable = new int[5][2];
            for (int i = 0; i < 5; i++) {
                boolean data = ClipUtil.getHeight(700) > i;
                powerupTable[i][0] = data ? ClipUtil.getTableValue(700, i, 0) : -1;
                powerupTable[i][1] = data ? ClipUtil.getTableValue(700, i, 1) : 200;
            }
        }
        points = new int[COUNT][4];
        markers = new byte[COUNT];
        bounds = new int[4];
        stats = new int[18];
        prevStats = new int[18];
        state = -1;
        riding = true;
        selectBike(0);
        place(0, 0, 1);
    }

    /** Takes the bike chosen (a row of table 411): its values are the bike's params. */
    public void selectBike(int selection) {
        this.selection = selection;
        int n = ClipUtil.getWidth(411);
        // params has at least four entries even when table 411 is narrower; a row outside the
        // table leaves every entry 0, so percent falls back to 100.
        params = new int[n < 4 ? 4 : n];
        if (selection < ClipUtil.getHeight(411)) {
            for (int i = 0; i < n; i++) {
                params[i] = ClipUtil.getTableValue(411, selection, i);
            }
        }
    }

    public void begin(int stage) {
        if (GameController.getActor(0) == this) {
            riderRow = (int) elapsed;
        }
        elapsed = 0;
        // The stage row of table 418 gives the type in column 1, and that type's row of table 417
        // gives scoring (column 3), stage mode (6) and the fast flag (7).
        int type = ClipUtil.getTableValue(418, stage, 1);
        stageMode = ClipUtil.getTableValue(417, type, 6);
        scoring = ClipUtil.getTableValue(417, type, 3);
        fast = ClipUtil.getTableValue(417, type, 7) != 0;
        flipsAsFlip = scoring == 4 || type == 10;
    }

    /**
     * Clears scores, stats, timers and pending input, then stands the bike at startX.
     */
    public void resetSession() {
        paused = holdMode = replayEnabled = powerupActive = recording = playing = false;
        score = trickPoints = coins = boost = caughtRings = 0;
        spinCount = trickCount = flipCount = lastBankTotal = 0;
        for (int i = 0; i < 18; i++) {
            stats[i] = prevStats[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            timers[i] = 0;
        }
        pendingCode = pendingBits = word = 0;
        // Faces the side with more room: with boundLeft 0, boundRight 1000 and startX 300, 700 >=
        // 300 gives +x, and a tie also faces +x.
        int dir = boundRight - startX >= startX - boundLeft ? 1 : -1;
        safeX = startX;
        safeDir = dir;
        standUp(startX, dir);
        shown = visible;
    }

    public void loadState(byte[] data) {
        replayLength = replayPos = 0;
        // Data shorter than the five-byte header drops any replay.
        if (data == null || data.length < 5) {
            replay = null;
            return;
        }
        riderRow = data[1];
        selectBike(data[2]);
        // The buffer is sized from the big-endian tick count in bytes 3-4; runs that would
        // overflow it are cut short, and a trailing odd byte is ignored.
        replay = new byte[(data[3] & 0xFF) << 8 | data[4] & 0xFF];
        for (int i = 5; i + 1 < data.length; i += 2) {
            for (int n = data[i] & 0xFF; n > 0 && replayLength < replay.length; n--) {
                replay[replayLength++] = data[i + 1];
            }
        }
    }

    /**
     * Restarts at the first loaded input; tickTimer then reads replay in place of live input, and
     * replayEnabled follows ghost.
     */
    public void startPlayback() {
        playing = true;
        recording = false;
        replayPos = 0;
        replayEnabled = ghost;
        shown = visible;
    }

    public void beginRecording() {
        record = new byte[256];
        recordLength = 0;
        recording = true;
    }

    public boolean isRecording() {
        return recording;
    }

    public void stopRecording(boolean flag) {
        recording = false;
    }

    /** Version, rider row, bike row, tick count, then (run, input) pairs. */
    public byte[] saveState() {
        // The worst case, each tick a run of its own, needs two bytes per tick; the array is
        // trimmed after encoding.
        byte[] out = new byte[5 + recordLength * 2];
        out[0] = 1;
        out[1] = (byte) riderRow;
        out[2] = (byte) selection;
        // Tick count as 16 bits big-endian.
        out[3] = (byte) (recordLength >> 8);
        out[4] = (byte) recordLength;
        int n = 5;
        for (int i = 0; i < recordLength;) {
            int run = 1;
            // Runs stop at 255 so the length fits one byte: inputs 128, 128, 128, 0 encode as (3,
            // 128), (1, 0).
            while (i + run < recordLength && run < 255 && record[i + run] == record[i]) {
                run++;
            }
            out[n++] = (byte) run;
            out[n++] = record[i];
            i += run;
        }
        byte[] data = new byte[n];
        System.arraycopy(out, 0, data, 0, n);
        return data;
    }

    public void setInput(int code) {
        pendingCode = code;
    }

    /**
     * Bits accumulate until the next tickTimer, so a press between ticks is kept; only the high
     * nibble is used there.
     */
    public void queueInput(int bits) {
        pendingBits |= bits;
    }

    public void pause() {
        paused = true;
    }

    public void triggerPowerup(int index) {
        // A running timer is restarted at the full duration, not extended.
        timers[index] = powerupTable[index][1];
        powerupActive = true;
    }

    public int getPowerupTime(int index) {
        return timers[index];
    }

    public boolean isCrashedState() {
        return !riding;
    }

    public boolean isRiding() {
        return riding;
    }

    public boolean isGrounded() {
        return frontHit || rearHit;
    }

    public boolean isAirborne() {
        // land runs only past this threshold.
        return airTime > 3;
    }

    /** Takes this tick's input (live or replayed), records it and runs the powerup timers. */
    public void tickTimer() {
        shown = visible;
        // The command nibble comes from setInput and the control bits from queueInput; both are
        // consumed even during playback.
        int input = pendingBits & 0xF0 | pendingCode;
        pendingBits = pendingCode = 0;
        if (playing) {
            // Past the end of the replay the input is 0.
            input = replayPos < replayLength ? replay[replayPos++] & 0xFF : 0;
        } else if (recording) {
            if (recordLength == record.length) {
                byte[] b = new byte[recordLength * 2];
                System.arraycopy(record, 0, b, 0, recordLength);
                record = b;
            }
            record[recordLength++] = (byte) input;
        }
        // A paused bike still records its input but acts on none of it.
        word = paused ? 0 : input;
        powerupActive = false;
        for (int i = 0; i < 5; i++) {
            // A timer at 1 reaches 0 here and stops counting as active.
            if (timers[i] > 0 && --timers[i] > 0) {
                powerupActive = true;
            }
        }
    }

    /** One physics step: input, motion, links, the track, then tricks and crashes. */
    public void update() {
        // The midpoint and direction are saved before anything moves, because flips measures the
        // rotation from lastDirX and lastDirY to the direction measure sets at the end.
        lastMidX = x;
        lastMidY = y;
        lastDirX = dirX;
        lastDirY = dirY;
        Renderer board = GameController.getBoard();
        int code = word & 15;
        if (riding) {
            command(code);
        } else if (code == 10) {
            crashTime = RESPAWN_TICKS;
        }
        // While riding only the four bike points integrate, and the rider is posed afterwards by
        // seatRider.
        int n = riding ? WHEELS : COUNT;
        int gravity = timers[2] > 0 ? GRAVITY >> 1 : GRAVITY;
        for (int i = 0; i < n; i++) {
            int[] p = points[i];
            int vx = p[0] - p[2];
            int vy = p[1] - p[3];
            p[2] = p[0];
            p[3] = p[1];
            // Verlet step: the velocity loses 1/512 each tick as drag, and gravity lowers y, at
            // half strength while timer 2 runs.
            p[0] += vx - vx / 512;
            p[1] += vy - vy / 512 - gravity;
        }
        if (riding && !paused) {
            drive(word);
        }
        int[] f = points[2];
        int[] r = points[3];
        // Wheel velocities are taken after throttle but before collision, so impact measures what
        // the wheels carry into the ground.
        int fvx = f[0] - f[2], fvy = f[1] - f[3], rvx = r[0] - r[2], rvy = r[1] - r[3];
        // Braking is bit 64 without throttle bit 128, or any paused tick.
        boolean brake = paused || (word & 0xC0) == 64;
        boolean front = false, rear = false, belly = false;
        // Links, wheel collision and upright run in turn three times, each pass correcting what
        // the others disturbed.
        for (int it = 0; it < 3; it++) {
            // Once the rider is off, his links join the relaxation.
            int links = riding ? FRAME_LINKS : rest.length;
            for (int k = 0; k < links; k++) {
                link(points[LINKS[2 * k]], points[LINKS[2 * k + 1]], rest[k]);
            }
            front |= wheel(board, 2, brake);
            rear |= wheel(board, 3, brake);
            for (int i = 0; i < n; i++) {
                // Only a frame point touching the track counts as a belly hit; rider points are
                // cast only off the bike and never set belly.
                if ((i < 2 || i >= WHEELS) && board.castRay(points[i], tangent, 400, 1024) < 0 && i < 2) {
                    belly = true;
                }
            }
            upright();
        }
        frontHit = front;
        rearHit = rear;
        impact = 0;
        if (front) {
            // The speed along the ground normal into the track, positive when moving in. Falling
            // at 20 px a tick onto flat ground gives 20480, above HARD_LANDING's 18432.
            impact = -(fvx * ground[0] + fvy * ground[1] >> 10);
        }
        if (rear) {
            impact = Math.max(impact, -(rvx * ground[4] + rvy * ground[5] >> 10));
        }
        keepInBounds(n);
        measure();
        // A frame point on the track with neither wheel on it is a crash unless the shield runs.
        if (riding && belly && !front && !rear && !paused && timers[3] <= 0) {
            crash(CRASH);
        }
        if (riding) {
            seatRider(false);
            ride(board);
        } else {
            lie(board);
        }
    }

    /**
     * Each position and its previous one move by the same amount, so motion is kept.
     */
    public void shiftPoints(int dx, int dy) {
        for (int i = 0; i < COUNT; i++) {
            int[] p = points[i];
            p[0] += dx;
            p[1] += dy;
            p[2] += dx;
            p[3] += dy;
        }
        measure();
    }

    public int getPointX(int i) {
        return points[i][0];
    }

    public int getPointY(int i) {
        return points[i][1];
    }

    /** One-shot commands: 1-6 air tricks, 7 turn round, 8 air spin, 9 bail out, 10 turbo. */
    private void command(int code) {
        boolean onGround = isGrounded();
        // Air poses need the bike off the ground with no pose or turn under way.
        if (code >= 1 && code <= 6 && !onGround && trick == 0 && !turning) {
            trick = code;
            trickTime = 0;
            state = NO_HANDS;
        } else if ((code == 7 && onGround || code == 8 && !onGround) && !turning && trick == 0) {
            turning = true;
            scoreSpin = code == 8;
            turn = 0;
            if (scoreSpin) {
                state = SPIN;
            }
        } else if (code == 9) {
            crash(BAIL);
            // Lowering the previous positions after the crash gives each rider point a push of
            // 6*dirX/1024 px per tick along x and 5 px per tick upward.
            for (int i = WHEELS; i < COUNT; i++) {
                points[i][2] -= dirX * 6;
                points[i][3] -= 5 * PX;
            }
        } else if (code == 10 && boost >= 64) {
            boost -= 64;
            if (boost == 0) {
                boost = 1;
            }
            triggerPowerup(4);
        }
    }

    /** Throttle on the rear wheel along the ground; lean turns the frame about the wheel it stands on. */
    private void drive(int input) {
        int md = motorDirection;
        // Bit 16 leans +1 (counter-clockwise) and bit 32 leans -1; bit 16 wins when both are set.
        int lean = (input & 16) != 0 ? 1 : (input & 32) != 0 ? -1 : 0;
        // Throttle pushes only while the rear wheel touches, along the stored ground tangent
        // turned to face motorDirection.
        if ((input & 128) != 0 && rearHit) {
            int[] r = points[3];
            int tx = ground[6] * md;
            int ty = ground[7] * md;
            // With a speed param of 0 (read as 100), top is 8192, or 8 px a tick; while timer 0 or
            // 4 runs it is 8192*100/67 = 12226.
            int top = TOP_SPEED * percent(2) / (timers[0] > 0 || timers[4] > 0 ? 67 : 100);
            // Only the rear wheel's speed along the tangent is compared, so rolling backwards
            // always gets acceleration.
            if (((r[0] - r[2]) * tx + (r[1] - r[3]) * ty >> 10) < top) {
                int a = ACCEL * percent(4) / (timers[4] > 0 ? 50 : 100);
                r[0] += tx * a >> 10;
                r[1] += ty * a >> 10;
            }
        }
        int[] f = points[2];
        int[] r = points[3];
        long ax = f[0] - r[0], ay = f[1] - r[1];
        long bx = f[2] - r[2], by = f[3] - r[3];
        // Angular speed of the axle in 1/1024 radian per tick: the cross product of the last and
        // current axle vectors over the squared length in 1024ths, plus 1 so a zero axle cannot
        // divide by zero.
        int spin = (int) ((bx * ay - by * ax) / ((ax * ax + ay * ay >> 10) + 1));
        // Lean adds rotation only while the spin in that direction stays under 60 on the ground or
        // 160 in the air, which caps how fast leaning can turn the bike.
        if (lean != 0 && spin * lean < (isGrounded() ? 60 : 160)) {
            int a = lean * (isGrounded() ? LEAN : LEAN / 6);
            // The frame pivots on the rear wheel when it is down and the lean raises the nose, on
            // the front wheel when it is down and the lean drops the nose, and otherwise about the
            // axle midpoint.
            int[] c = rearHit && lean == md ? r : frontHit && lean == -md ? f : null;
            int cx = c != null ? c[0] : f[0] + r[0] >> 1;
            int cy = c != null ? c[1] : f[1] + r[1] >> 1;
            for (int i = 0; i < WHEELS; i++) {
                int[] p = points[i];
                int dx = p[0] - cx;
                int dy = p[1] - cy;
                // A small-angle rotation by a/1024 radian applied only to the current positions,
                // so under Verlet it also becomes angular velocity.
                p[0] -= dy * a >> 10;
                p[1] += dx * a >> 10;
            }
        }
    }

    /** Asks for particle emitter row (table 199) at point i, if the table has that row. */
    private void mark(int i, int row) {
        // Each emitter row of table 199 is 12 ints; a row past the end of the table leaves the
        // marker unchanged.
        if (ClipUtil.getIntArray(199).length >= row * 12 + 12) {
            markers[i] = (byte) row;
        }
    }

    /** A value of the rider's bike row (table 411: speed 2, acceleration 4, grip 5) in percent. */
    private int percent(int i) {
        // Missing or non-positive entries read as 100 percent.
        return i < params.length && params[i] > 0 ? params[i] : 100;
    }

    /**
     * Moves both ends along their joining line by half the stretch each, so their midpoint stays
     * put. With ends 3000 apart and a rest length of 2000, k is 170 and each end moves 498 toward
     * the other.
     */
    private static void link(int[] a, int[] b, int len) {
        long dx = b[0] - a[0];
        long dy = b[1] - a[1];
        int d = root(dx * dx + dy * dy);
        // Coincident points have no direction and are left alone.
        if (d > 0) {
            long k = (long) (d - len) * 512 / d;
            int cx = (int) (dx * k >> 10);
            int cy = (int) (dy * k >> 10);
            a[0] += cx;
            a[1] += cy;
            b[0] -= cx;
            b[1] -= cy;
        }
    }

    /** Collides the bottom of wheel i with the track; the castRay tangent gives the new ground normal. */
    private boolean wheel(Renderer board, int i, boolean brake) {
        int[] p = points[i];
        int g = i == 2 ? 0 : 4;
        // Probes the wheel's lowest point, one radius against the last ground normal, with the
        // previous position offset the same way so castRay sees the motion.
        int ox = ground[g] * RADIUS >> 10;
        int oy = ground[g + 1] * RADIUS >> 10;
        probe[0] = p[0] - ox;
        probe[1] = p[1] - oy;
        probe[2] = p[2] - ox;
        probe[3] = p[3] - oy;
        tangent[0] = tangent[1] = 0;
        // A non-negative result is taken as no contact.
        if (board.castRay(probe, tangent, 0, 1024) >= 0) {
            return false;
        }
        if (tangent[0] != 0 || tangent[1] != 0) {
            // The normal is the tangent turned a quarter turn counter-clockwise; both are stored
            // for later probes, for drive and for impact.
            ground[g] = -tangent[1];
            ground[g + 1] = tangent[0];
            ground[g + 2] = tangent[0];
            ground[g + 3] = tangent[1];
            int nx = ground[g];
            int ny = ground[g + 1];
            // Of any shift castRay left in probe, only the part along the normal is kept, so
            // contact moves the wheel out of the surface and not along it.
            int push = (probe[0] - p[0] + ox) * nx + (probe[1] - p[1] + oy) * ny >> 10;
            probe[0] = p[0] - ox + (nx * push >> 10);
            probe[1] = p[1] - oy + (ny * push >> 10);
        }
        p[0] = probe[0] + ox;
        p[1] = probe[1] + oy;
        int tx = ground[g + 2];
        int ty = ground[g + 3];
        // Friction removes a share of the speed along the ground: 2/1024 when rolling, and grip
        // percent/1024 when braking. At 4096 along the ground and grip 100, braking takes off 400.
        int along = ((p[0] - p[2]) * tx + (p[1] - p[3]) * ty >> 10) * (brake ? percent(5) : 2) / 1024;
        p[0] -= tx * along >> 10;
        p[1] -= ty * along >> 10;
        return true;
    }

    /** Keeps the frame on the rider's side of the axle line: links alone allow a mirrored shape. */
    private void upright() {
        int[] f = points[2];
        int[] r = points[3];
        long ax = f[0] - r[0];
        long ay = f[1] - r[1];
        long len2 = ax * ax + ay * ay;
        // Coincident wheels give no axle line, and the frame is left as it is.
        for (int i = 0; i < 2 && len2 > 0; i++) {
            int[] p = points[i];
            // Cross product of the axle and the point seen from the rear wheel: its sign tells the
            // point's side of the axle, and it must match motorDirection.
            long side = ax * (p[1] - r[1]) - ay * (p[0] - r[0]);
            if (side * motorDirection < 0) {
                // Reflects the point across the axle line and moves its previous position too, so
                // its speed is kept.
                int mx = (int) (-2 * side * -ay / len2);
                int my = (int) (-2 * side * ax / len2);
                p[0] += mx;
                p[1] += my;
                p[2] += mx;
                p[3] += my;
            }
        }
    }

    /**
     * The first point found past a limit shifts all n points back inside and zeroes their
     * horizontal speed; later points are checked after that shift.
     */
    private void keepInBounds(int n) {
        if (boundRight <= boundLeft) {
            return;
        }
        for (int i = 0; i < n; i++) {
            int[] p = points[i];
            int dx = p[0] < boundLeft ? boundLeft - p[0] : p[0] > boundRight ? boundRight - p[0] : 0;
            if (dx != 0) {
                for (int j = 0; j < n; j++) {
                    points[j][0] += dx;
                    points[j][2] = points[j][0];
                }
            }
        }
    }

    /** Puts the rider on the bike in the pose of the trick under way (or the riding pose). */
    private void seatRider(boolean still) {
        int[] f = points[2];
        int[] r = points[3];
        int cx = f[0] + r[0] >> 1;
        int cy = f[1] + r[1] >> 1;
        int md = motorDirection;
        // The riding pose sits at offset 8 in SHAPE and each air pose 12 bytes further on, so
        // trick 3 reads bytes 44 to 55.
        int base = 8 + trick * 12;
        // Leaning shifts the hip, head and elbow 2 px toward the end of the bike the lean lowers.
        int lean = (word & 16) != 0 ? -2 * md : (word & 32) != 0 ? 2 * md : 0;
        for (int i = WHEELS; i < COUNT; i++) {
            int[] p = points[i];
            int lx = SHAPE[base + 2 * (i - WHEELS)] * PX + (i == 5 || i == 9 || i == 4 ? lean * PX : 0);
            int ly = SHAPE[base + 2 * (i - WHEELS) + 1] * PX;
            // Previous positions take the old pose, so a rider thrown off keeps the bike's motion,
            // while still puts him at rest.
            p[2] = p[0];
            p[3] = p[1];
            // Local x runs along dirX and dirY, and local y along their normal turned by
            // motorDirection, so the pose mirrors when the bike faces -x.
            p[0] = cx + (lx * dirX - ly * dirY * md >> 10);
            p[1] = cy + (lx * dirY + ly * dirX * md >> 10);
            if (still) {
                p[2] = p[0];
                p[3] = p[1];
            }
        }
    }

    /** Riding: the head and landings, air rotation, tricks, wheelies and banking. */
    private void ride(Renderer board) {
        int[] head = points[5];
        System.arraycopy(head, 0, probe, 0, 4);
        boolean shield = timers[3] > 0;
        // The head touching the track is a crash unless shielded or paused.
        if (!shield && !paused && board.castRay(probe, tangent, 0, 1024) < 0) {
            crash(CRASH);
            return;
        }
        if (turning) {
            // Steps of 85 reach 512 on the seventh tick, and turnRound then mirrors the bike.
            turn += 512 / SPIN_RATE;
            turnAngle = turn;
            if (turn >= 512) {
                turnRound();
                if (scoreSpin) {
                    stats[SPIN]++;
                    trickCount++;
                    state = -1;
                }
            }
        }
        // Ten ticks into any air pose it is scored as NO_HANDS, whichever pose it was.
        if (trick != 0 && ++trickTime >= TRICK_TICKS) {
            stats[NO_HANDS]++;
            trickCount++;
            trick = 0;
            state = -1;
        }
        if (caughtRings != 0) {
            ringRide = true;
        }
        if (isGrounded()) {
            // Only landings after more than three ticks of air are judged, and a crash there ends
            // this tick's riding.
            if (airTime > 3 && land(shield)) {
                return;
            }
            airTime = 0;
            // The respawn spot is the axle midpoint, taken only with both wheels down and frames
            // at 0.
            if (frames == 0 && frontHit && rearHit) {
                safeX = points[2][0] + points[3][0] >> 1;
                safeDir = motorDirection;
            }
        } else {
            airTime++;
        }
        int flips = flips();
        flipCount = flips;
        if (!isGrounded() && flips > 0 && trick == 0 && !turning) {
            state = rotation * motorDirection > 0 ? BACKFLIP : FRONTFLIP;
        }
        wheelie(rearHit && !frontHit, true);
        wheelie(frontHit && !rearHit, false);
    }

    /** Whole turns made in the air so far (a flip landed within a quarter turn counts). */
    private int flips() {
        if (isGrounded()) {
            rotation = 0;
        } else {
            // The cross product of the last and current direction is the sine of the angle turned
            // times 1024, and the factor 163/1024, near 1/(2π), makes 1024 one whole turn. Turning
            // 0.1 radian gives 102, which adds 16.
            rotation += (lastDirX * dirY - lastDirY * dirX >> 10) * 163 >> 10;
        }
        // Adding a quarter turn before dividing rounds up from 768: rotation 800 is one flip, 700
        // none.
        return (Math.abs(rotation) + 256) >> 10;
    }

    /** A landing: too hard, or with a trick or spin unfinished, is a crash; otherwise the air is banked. */
    private boolean land(boolean shield) {
        // A hard impact crashes only without timer 1, and an unfinished air pose or a scored spin
        // still turning also crashes; the shield or a pause skips all three checks.
        if (!paused && !shield && (impact > HARD_LANDING && timers[1] <= 0 || trick != 0 || turning && scoreSpin)) {
            crash(CRASH);
            return true;
        }
        mark(2, 1);
        mark(3, 1);
        int flips = (Math.abs(rotation) + 256) >> 10;
        if (flips > 0) {
            // Flips go to FLIP on flip stages, and otherwise to BACKFLIP when rotation has
            // motorDirection's sign and to FRONTFLIP when not; two or more also add one
            // DOUBLE_FLIP.
            stats[flipsAsFlip ? FLIP : rotation * motorDirection > 0 ? BACKFLIP : FRONTFLIP] += flips;
            if (flips > 1) {
                stats[DOUBLE_FLIP]++;
            }
        }
        // After at least 10 ticks of air, both wheels down scores PERFECT and the front alone
        // NOSE; the rear alone earns neither.
        if (airTime >= 10) {
            if (frontHit) {
                stats[rearHit ? PERFECT : NOSE]++;
            }
        }
        if (airTime >= 20) {
            stats[airTime >= 40 ? HUGE_AIR : BIG_AIR]++;
        }
        if (ringRide) {
            stats[RING]++;
        }
        // Any nonzero entry counts toward COMBO, including counts left from before this landing.
        int kinds = 0;
        for (int i = 0; i < 18; i++) {
            if (stats[i] > 0) {
                kinds++;
            }
        }
        if (kinds >= 3) {
            stats[COMBO] = 1;
        }
        ringRide = false;
        rotation = 0;
        state = -1;
        // trickCount and flipCount are zeroed only after bank, so they are still set while
        // scoreTricks runs.
        bank();
        trickCount = flipCount = 0;
        return false;
    }

    private void wheelie(boolean on, boolean back) {
        int count = back ? backWheelieCount : frontWheelieCount;
        if (on && !paused) {
            count++;
        } else if (count > 0) {
            // A wheelie ends when its wheel is no longer the only one down, or on a pause. 30
            // rear-only ticks score WHEELIE, 90 score LONG_WHEELIE unless scoring is 5, 35
            // front-only ticks score STOPPIE, and shorter ones score nothing.
            if (count >= (back ? 30 : 35)) {
                stats[!back ? STOPPIE : scoring != 5 && count >= 90 ? LONG_WHEELIE : WHEELIE]++;
                bank();
            }
            count = 0;
        }
        if (back) {
            backWheelieCount = count;
        } else {
            frontWheelieCount = count;
        }
    }

    /**
     * Calls scoreTricks only when some trick is counted and the bike isn't paused; the stats are
     * not cleared here.
     */
    private void bank() {
        int sum = 0;
        for (int i = 0; i < 18; i++) {
            sum += stats[i];
        }
        if (sum > 0 && !paused) {
            lastBankTotal = sum;
            GameController.scoreTricks(this);
        }
    }

    /** Throws the rider off: the bike and the rider fall apart and the pending tricks are lost. */
    private void crash(int why) {
        riding = false;
        turning = false;
        turnAngle = 0;
        trick = 0;
        crashTime = 0;
        state = why;
        crashed = true;
        for (int i = 0; i < 18; i++) {
            stats[i] = 0;
        }
        frontWheelieCount = backWheelieCount = 0;
        if (stageMode != 1 && !holdMode) {
            spinCount = -15;
        }
        // Rider links take their current lengths, so the thrown rider keeps his pose as he
        // tumbles.
        for (int k = FRAME_LINKS; k < rest.length; k++) {
            int[] a = points[LINKS[2 * k]];
            int[] b = points[LINKS[2 * k + 1]];
            rest[k] = root((long) (b[0] - a[0]) * (b[0] - a[0]) + (long) (b[1] - a[1]) * (b[1] - a[1]));
        }
        // Head emitter row 2 for a crash, 1 for a bail.
        mark(5, why == CRASH ? 2 : 1);
        GameController.getBoard().onCrash(this);
    }

    /**
     * Off the bike: the rider lies still, then gets back on at the last safe spot; past the line of
     * a fast event he gets up where the bike lies (which ends the run), in a held event he stays down.
     */
    private void lie(Renderer board) {
        // A held event that isn't fast leaves the rider down, and nothing advances while paused.
        if (holdMode && !fast || paused) {
            return;
        }
        crashTime++;
        if (stageMode != 1) {
            // Climbs from -15 by one every three ticks and reaches 0 at tick 45, the respawn tick.
            spinCount = Math.min(-15 + crashTime / 3, 0);
        }
        if (crashTime >= RESPAWN_TICKS) {
            // In a held event he gets up where the bike lies, facing its way; otherwise he returns
            // to the last safe spot.
            standUp(holdMode ? points[2][0] + points[3][0] >> 1 : safeX, holdMode ? motorDirection : safeDir);
            board.onRespawn(this);
        }
    }

    /** Builds the bike at rest on the ground at x, facing dir, with the rider on. */
    private void standUp(int at, int dir) {
        Renderer board = GameController.getBoard();
        if (boundRight > boundLeft) {
            // Keeps the centre 16 px inside the limits, past the wheels 12 px either side.
            at = GameCore.clamp(at, boundLeft + 16 * PX, boundRight - 16 * PX);
        }
        motorDirection = dir;
        int yr = 0, yf = 0;
        if (board != null) {
            // Track heights under the rear and front wheel positions; without a board the ground
            // is taken as 0.
            yr = board.sampleTrack(at - 12 * PX * dir);
            yf = board.sampleTrack(at + 12 * PX * dir);
        }
        // The axle midpoint goes one radius plus a pixel above the mean height, tilted by the
        // height difference.
        place(at, (yr + yf >> 1) + RADIUS + PX, dir, yf - yr);
        riding = true;
        turning = false;
        trick = 0;
        state = -1;
        crashed = false;
        turnAngle = 0;
        caughtRings = 0;
        airTime = 0;
        rotation = 0;
        ringRide = false;
        frontHit = rearHit = false;
        frontWheelieCount = backWheelieCount = 0;
        if (stageMode != 1) {
            spinCount = 0;
        }
        for (int i = 0; i < COUNT; i++) {
            markers[i] = 0;
        }
    }

    private void place(int cx, int cy, int dir) {
        // Places the axle midpoint one radius above cy, level.
        place(cx, cy + RADIUS, dir, 0);
    }

    /** Lays the shape out about (cx, cy), rising by rise over the wheelbase, every point at rest. */
    private void place(int cx, int cy, int dir, int rise) {
        // Axle length over a 24 px wheelbase rising by rise. Level gives 24576 and dir (1024*dir,
        // 0); a rise of 24576 gives 34755 and dir (724*dir, 724).
        int len = root((long) 24 * PX * 24 * PX + (long) rise * rise);
        dirX = dir * 24 * PX * 1024 / len;
        dirY = (int) ((long) rise * 1024 / len);
        motorDirection = dir;
        for (int i = 0; i < 8; i += 4) {
            // Both wheels get the same ground: a normal perpendicular to the axle pointing up, and
            // a tangent pointing toward +x whichever way the bike faces.
            ground[i] = -dirY * dir;
            ground[i + 1] = dirX * dir;
            ground[i + 2] = dirX * dir;
            ground[i + 3] = dirY * dir;
        }
        for (int i = 0; i < WHEELS; i++) {
            int[] p = points[i];
            int lx = SHAPE[2 * i] * PX;
            int ly = SHAPE[2 * i + 1] * PX;
            // Each point starts at rest, its previous position equal to its position.
            p[0] = p[2] = cx + (lx * dirX - ly * dirY * dir >> 10);
            p[1] = p[3] = cy + (lx * dirY + ly * dirX * dir >> 10);
        }
        for (int k = 0; k < FRAME_LINKS; k++) {
            int a = LINKS[2 * k], b = LINKS[2 * k + 1];
            // Frame rest lengths come from the same shape, so the links start unstretched.
            long dx = (SHAPE[2 * b] - SHAPE[2 * a]) * PX;
            long dy = (SHAPE[2 * b + 1] - SHAPE[2 * a + 1]) * PX;
            rest[k] = root(dx * dx + dy * dy);
        }
        measure();
        seatRider(true);
        lastMidX = x;
        lastMidY = y;
    }

    /** Mirrors the bike about its upright axis and faces it the other way, keeping its motion. */
    private void turnRound() {
        int[] f = points[2];
        int[] r = points[3];
        int cx = f[0] + r[0] >> 1;
        int cy = f[1] + r[1] >> 1;
        for (int i = 0; i < COUNT; i++) {
            int[] p = points[i];
            int vx = p[0] - p[2];
            int vy = p[1] - p[3];
            // The point's distance along the axle from its midpoint; subtracting twice that
            // mirrors it across the normal there, so the front and rear wheels change places.
            int along = (p[0] - cx) * dirX + (p[1] - cy) * dirY >> 10;
            p[0] -= 2 * along * dirX >> 10;
            p[1] -= 2 * along * dirY >> 10;
            // Velocity survives the mirror.
            p[2] = p[0] - vx;
            p[3] = p[1] - vy;
        }
        // Ground data swaps with the wheels, so each keeps the normal under it.
        for (int i = 0; i < 4; i++) {
            int g = ground[i];
            ground[i] = ground[i + 4];
            ground[i + 4] = g;
        }
        motorDirection = -motorDirection;
        turning = false;
        turnAngle = turn = 0;
        measure();
    }

    /** The fields the camera, the renderer and the HUD read, from the points. */
    private void measure() {
        int[] a = points[0];
        int[] b = points[1];
        x = a[0] + b[0] >> 1;
        y = a[1] + b[1] >> 1;
        midX = centerX = x;
        centerY = y;
        long dx = points[2][0] - points[3][0];
        long dy = points[2][1] - points[3][1];
        int len = root(dx * dx + dy * dy);
        // A zero-length axle keeps the previous direction.
        if (len > 0) {
            dirX = (int) (dx * 1024 / len);
            dirY = (int) (dy * 1024 / len);
        }
        int minX = Integer.MAX_VALUE, minY = minX, maxX = Integer.MIN_VALUE, maxY = maxX;
        for (int i = 0; i < WHEELS; i++) {
            int[] p = points[i];
            // Wheel points extend down by RADIUS to their tyre bottoms, and frame points count as
            // they are.
            int low = i >= 2 ? p[1] - RADIUS : p[1];
            minX = Math.min(minX, p[0]);
            maxX = Math.max(maxX, p[0]);
            minY = Math.min(minY, low);
            maxY = Math.max(maxY, p[1]);
        }
        bounds[0] = minX;
        bounds[1] = minY;
        bounds[2] = maxX;
        bounds[3] = maxY;
    }

    /**
     * Floor of the square root of a non-negative long, found one result bit at a time from the
     * highest power of four not above v: root(1048576) is 1024 and root(10) is 3.
     */
    private static int root(long v) {
        long r = 0;
        long bit = 1L << 62;
        while (bit > v) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (v >= r + bit) {
                v -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
            bit >>= 2;
        }
        return (int) r;
    }
}

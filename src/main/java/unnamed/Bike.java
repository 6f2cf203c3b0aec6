package unnamed;

/** The rider and bike: a point-mass bike on the track, its tricks, powerups and recordings. */
public final class Bike {

    public static int[][] powerupTable;
    public static int boundLeft;
    public static int boundRight;

    public int[][] points;
    public byte[] markers;
    public int x, y, lastMidX, lastMidY, midX, centerX, centerY, dirX, dirY;
    public int motorDirection = 1;
    public int suspension;
    public boolean playerTip;
    public int frames;
    public int[] boundsDelta;
    public int airTime;
    public long elapsed;
    public int ticks;
    public boolean grounded, visible, ghost, paused, holdMode, replayEnabled, powerupActive;
    public int[] params;
    public int bikeType, startX, state, spinCount, frontWheelieCount, backWheelieCount;
    public int jumpCount, prevJumpCount, lastJumpCount;
    public int score, distance, wheelieTime, boost;
    public int[] stats, prevStats;

    public void initTables() {
    }

    public void setSavedScore(int selection) {
    }

    public void begin(int stage) {
    }

    public void resetSession() {
    }

    public void loadState(byte[] data) {
    }

    public void startPlayback() {
    }

    public void beginRecording() {
    }

    public boolean isRecording() {
        return false;
    }

    public void stopRecording(boolean flag) {
    }

    public byte[] saveState() {
        return null;
    }

    public void setInput(int code) {
    }

    public void queueInput(int bits) {
    }

    public void pause() {
        paused = true;
    }

    public void triggerPowerup(int index) {
    }

    public int getPowerupTime(int index) {
        return 0;
    }

    public boolean isCrashedState() {
        return false;
    }

    public boolean isRiding() {
        return true;
    }

    public boolean isGrounded() {
        return false;
    }

    public boolean isAirborne() {
        return false;
    }

    public void tickTimer() {
    }

    public void update() {
    }

    public void shiftPoints(int dx, int dy) {
    }

    public int getPointX(int i) {
        return points[i][0];
    }

    public int getPointY(int i) {
        return points[i][1];
    }
}

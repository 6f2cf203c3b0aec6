/*
 * Runs a fixed pool of 64 particles kept in parallel arrays. spawn writes a burst from one 12-int
 * emitter row into slots taken round-robin by writeIndex, overwriting older particles when the
 * ring wraps. update advances each live particle with a Verlet step using damping and gravity, and
 * draw renders it with a frame chosen from its remaining life. A slot is live while its life is
 * above 0, and clearAll frees every slot with -1.
 */
package unnamed;

public final class ParticlePool {
    /**
     * targetX and targetY hold the position that is drawn and advanced; currentX and currentY hold
     * the position one step earlier.
     */
    private int[] targetX = new int[64];
    private int[] currentX = new int[64];
    private int[] targetY = new int[64];
    private int[] currentY = new int[64];
    private byte[] types = new byte[64];
    private int[] gravity = new int[64];
    private int[] life = new int[64];
    /**
     * Velocity keep factor in 1/1024 units.
     */
    private int[] damping = new int[64];
    private int writeIndex;
    public int activeCount;
    public int[] emitterData;

    public ParticlePool() {
        // Each emitter uses 12 ints: 0 sprite row, 1 burst count, 3 gravity, 4 starting life, 8
        // and 9 damping range, 10 and 11 speed range.
        emitterData = ClipUtil.getIntArray(199);
        clearAll();
    }

    public final void clearAll() {
        int[] lifeLocal = life;
        
        for (int i = 0; i < 64; i++) {
            lifeLocal[i] = -1;
        }
    }

    public final void spawn(int emitterIdx, int x, int y, int velX, int velY) {
        int emitterBase = emitterIdx * 12;
        int count = emitterData[emitterBase + 1];
        
        for (int i = 0; i < count; i++) {
            // Slots are reused without checking life, so a large burst replaces live particles.
            int idx = writeIndex++;
            
            if (writeIndex >= 64) {
                writeIndex = 0;
            }
            
            types[idx] = (byte) emitterIdx;
            gravity[idx] = emitterData[emitterBase + 3];
            life[idx] = emitterData[emitterBase + 4];
            int dampMin = emitterData[emitterBase + 8];
            int dampMax = emitterData[emitterBase + 9];
            damping[idx] = GameCore.randomInRange(dampMin, dampMax);
            int speedMin = emitterData[emitterBase + 10];
            int speedMax = emitterData[emitterBase + 11];
            int speed = GameCore.randomInRange(speedMin, speedMax);
            
            int vx = velX;
            int vy = velY;
            // spread several particles evenly around a circle
            if (count > 1) {
                // Angles step by 1024 / count, so with count 4 they are 0, 256, 512 and 768.
                int angle = 1024 / count * i;
                int sin = GameCore.sin(angle);
                int cos = GameCore.cos(angle);
                vx += cos * speed >> 10;
                vy += sin * speed >> 10;
            }
            
            targetX[idx] = x;
            targetY[idx] = y;
            // Verlet style: the previous position is set one velocity behind, so the first update
            // moves by vx and vy.
            currentX[idx] = x - vx;
            currentY[idx] = y - vy;
        }
    }

    public final void update() {
        // Counts particles live at the start of this update, including ones whose life reaches 0
        // here.
        activeCount = 0;
        int[] lifeLocal = life;
        
        for (int i = 0; i < 64; i++) {
            int l;
            if ((l = lifeLocal[i]) > 0) {
                lifeLocal[i] = l - 1;

                int tx = targetX[i];
                int ty = targetY[i];
                int cx = currentX[i];
                int cy = currentY[i];
                currentX[i] = tx;
                currentY[i] = ty;

                int damp = damping[i];
                // Velocity is the last step scaled by damp / 1024, plus gravity on y. Example: x
                // 100, previous 90, damp 512 gives dx = 5 and a new x of 105.
                int dx = (tx - cx) * damp >> 10;
                int dy = (ty - cy) * damp >> 10;
                dy += gravity[i];
                targetX[i] += dx;
                targetY[i] += dy;
                activeCount++;
            }
        }
    }

    public final void draw(Renderer renderer) {
        int[] lifeLocal = life;
        
        for (int i = 0; i < 64; i++) {
            int l;
            if ((l = lifeLocal[i]) > 0) {
                int typeIdx = types[i];
                int emitterBase = typeIdx * 12;
                int headSprite = emitterData[emitterBase + 0];
                int startLife = emitterData[emitterBase + 4];
                int sprite;
                sprite = ClipUtil.getTableValue(197, headSprite, 0);
                int w = GameCore.getItemFrameCount(sprite);
                // The frame steps down linearly with remaining life. For example, with life 5 of 10
                // and 4 frames, the frame is 2.
                int scale = (l << 10) / startLife * w >> 10;
                Renderer.drawWorldSprite(sprite, targetX[i], targetY[i], scale);
            }
        }
    }
}

/*
 * Computes per-frame 3D pose data for the bike in a given GameController slot. update builds a
 * view matrix from the bike's direction, mirrors it when motorDirection is negative and adds a
 * turn rotation. It then derives the front and rear wheel offsets and the positions and
 * orientations of five wheels. All results live in static Vec3 and Transform3 fields that the
 * getters return directly, so every Vehicle shares them and they change on the next update.
 * initWheels must run first.
 */
package unnamed;

public final class Vehicle
{
    public static final int MBOOSTER_MAX_INSTANCES = 1;
    
    public Vehicle()
    {
    }

    
    private static final Vec3 v0 = new Vec3();

    private static final Vec3 v1 = new Vec3();

    private static final Transform3 t0 = new Transform3();

    private static final Transform3 t1 = new Transform3();

    private static final Transform3 t2 = new Transform3();

    private static final Vec3 v2 = new Vec3();

    private static final Vec3 v3 = new Vec3();

    private static final Transform3 t3 = new Transform3();

    private static final Vec3 v4 = new Vec3();

    private static final Vec3 v5 = new Vec3();

    private static final Vec3[] v6;

    private static final Transform3[] t4;

    private static final int[] i0;

    public Transform3 getVelocity(boolean isMirrored)
    {
        // t1 holds only the mirror and turn rotations, while t0 also holds the heading rotation.
        return isMirrored ? t1 : t0;
    }

    public Vec3 center()
    {
        return v1;
    }

    public Vec3 getWheelPosition(int i)
    {
        return v6[i];
    }

    public Transform3 getWheelVelocity(int which)
    {
        return t4[which];
    }

    public Vec3 getHeading()
    {
        return v2;
    }

    public Vec3 getPivot()
    {
        return v5;
    }

    public Vec3 getWheelOffset(boolean isRear)
    {
        return isRear ? v4 : v3;
    }

    public Transform3 getAcceleration()
    {
        return t3;
    }

    /**
     * This must run before update, since update writes into these five slots without creating
     * them.
     */
    public void initWheels()
    {
        for(int i = 0; i < 5; i++)
        {
            v6[i] = new Vec3();
            t4[i] = new Transform3();
        }
    }

    public void update(int slot)
    {
        Bike bike = GameController.getActor(slot);
        int x = bike.x;
        int y = bike.y;
        int dir = bike.motorDirection;
        int vy = dir * bike.dirY;
        int vx = dir * bike.dirX;
        Transform3 mtxView = t0;
        mtxView.setRotationY(vx, vy);
        Vec3 mid = v1;
        mid.set(x, y, 0);
        Transform3 rotView = t1;
        // Starts from identity each frame so the mirror and turn rotations do not pile up
        // across calls.
        rotView.copyFrom(Transform3.IDENTITY);
        if(bike.motorDirection < 0)
        {
            // facing the negative direction: mirror the view
            Transform3 mirror = t2;
            mirror.setAxes(Vec3.NEG_X, Vec3.UNIT_Y, Vec3.NEG_Z);
            rotView.multiply(mirror);
            mtxView.multiply(mirror);
        }
        Vec3 wheelFront = v3;
        // Bike points 2 and 3 are taken relative to the bike position and rotated before the turn
        // rotation is added.
        wheelFront.set(bike.getPointX(2) - x, bike.getPointY(2) - y, 0);
        mtxView.rotate(wheelFront);
        Vec3 wheelRear = v4;
        wheelRear.set(bike.getPointX(3) - x, bike.getPointY(3) - y, 0);
        mtxView.rotate(wheelRear);
        // This runs while t0 holds only the heading and mirror, so the wheel directions leave out
        // the turn.
        updateWheels(bike, x, y);
        int turn = bike.turnAngle;
        if(turn > 0)
        {
            int sx = GameCore.cos(turn);
            int sy = GameCore.sin(turn);
            Transform3 mtxTurn = t2;
            mtxTurn.setRotationX(sx, sy);
            rotView.multiply(mtxTurn);
            mtxView.multiply(mtxTurn);
        }
        mtxView.transformWithOffset(wheelFront, mid);
        mtxView.transformWithOffset(wheelRear, mid);
        int ang = wheelFront.x;
        // Shifting by 5 divides by 32, rounding down; a front-wheel x of 640 gives an angle of 20.
        ang >>= 5;
        int cy = GameCore.sin(ang);
        int cx = GameCore.cos(ang);
        Transform3 tvi = t3;
        // The sine sign follows motorDirection, so this rotation reverses when the bike faces the
        // negative direction.
        tvi.setRotationY(cx, -cy * bike.motorDirection);
        tvi.preMultiply(mtxView);
        advanceWheels(mid, mtxView);
        // The order matters: the pivot keeps the previous heading before the heading takes wheel
        // 0's new position.
        v5.copyFrom(v2);
        v2.copyFrom(v6[0]);
    }

    public Vec3 getOrigin()
    {
        return v1;
    }

    private static void updateWheels(Bike bike, int px, int py)
    {
        // Each wheel reads a 3-byte record from this table, and the record's first two bytes pick
        // the bike points that define that wheel.
        byte wheelSlots[] = ClipUtil.getByteArray(425);
        int bikePoints[][] = bike.points;
        int tableOffset = 0;
        for(int i = 0; i < 5; i++)
        {
            int si0 = wheelSlots[0 + tableOffset];
            int si1 = wheelSlots[1 + tableOffset];
            int pos0[] = bikePoints[si0];
            int pos1[] = bikePoints[si1];
            Vec3 wa = v6[i];
            Vec3 wb = v0;
            wa.set(pos0[0] - px, pos0[1] - py, 0);
            wb.set(pos1[0] - px, pos1[1] - py, 0);
            t0.rotate(wa);
            t0.rotate(wb);
            int wx = wb.x - wa.x;
            int wy = wb.y - wa.y;
            int dist = GameCore.distance(wy, wx);
            if(dist > 0)
            {
                // This scales the direction to length 1024; for example, wx 300 with dist 500
                // gives 614. When dist is 0, the raw direction is used and i0 keeps its old value.
                wy = (wy << 10) / dist;
                wx = (wx << 10) / dist;
                i0[i] = dist;
            }
            t4[i].setRotationY(wx, wy);
            tableOffset += 3;
        }

    }

    private static void advanceWheels(Vec3 orig, Transform3 mtxVelocity)
    {
        for(int i = 0; i < 5; i++)
        {
            // Each wheel position is moved by the view matrix plus the bike origin, then that
            // matrix is put in front of the wheel's own rotation.
            mtxVelocity.transformWithOffset(v6[i], orig);
            t4[i].preMultiply(mtxVelocity);
        }

    }

    public void draw(Renderer gdi, int slot)
    {
        Bike self = GameController.getActor(slot);
        gdi.applyHits(self.markers, self.points);
    }

    public void tick(int slot)
    {
        GameController.getActor(slot).update();
    }

    static 
    {
        // The size of 5 matches the wheel loops in initWheels, updateWheels and advanceWheels.
        v6 = new Vec3[5];
        t4 = new Transform3[5];
        i0 = new int[5];
    }
}

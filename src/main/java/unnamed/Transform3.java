package unnamed;

/**
 * Rotation basis stored as three columns, with 1024 standing for 1.0; each product of two fixed
 * values is shifted right by 10 to stay at that scale.
 */
public final class Transform3 {
    /** Basis axes, 10-bit fixed point. */
    public Vec3 axisX = new Vec3(Vec3.UNIT_X);
    public Vec3 axisY = new Vec3(Vec3.UNIT_Y);
    public Vec3 axisZ = new Vec3(Vec3.UNIT_Z);
    public static final Transform3 IDENTITY = new Transform3();

    /**
     * Shared working copy for multiply, so multiply also works when other is this; the class is
     * not safe for concurrent multiply calls.
     */
    private static final Transform3 scratch;

    static {
        new Transform3();
        scratch = new Transform3();
    }

    public final String toString() {
        return null;
    }

    public final void setAxes(Vec3 x, Vec3 y, Vec3 z) {
        axisX.copyFrom(x);
        axisY.copyFrom(y);
        axisZ.copyFrom(z);
    }

    public final void copyFrom(Transform3 t) {
        axisX.copyFrom(t.axisX);
        axisY.copyFrom(t.axisY);
        axisZ.copyFrom(t.axisZ);
    }

    /** Build a rotation in the X-Z plane from a cos/sin pair (10-bit fixed). */
    public final void setRotationX(int cos, int sin) {
        axisX.x = cos; axisX.y = 0; axisX.z = -sin;
        axisY.copyFrom(Vec3.UNIT_Y);
        axisZ.x = sin; axisZ.y = 0; axisZ.z = cos;
    }

    /** Build a rotation in the X-Y plane from a cos/sin pair (10-bit fixed). */
    public final void setRotationY(int cos, int sin) {
        axisX.x = cos; axisX.y = sin; axisX.z = 0;
        axisY.x = -sin; axisY.y = cos; axisY.z = 0;
        axisZ.copyFrom(Vec3.UNIT_Z);
    }

    /**
     * Transform `count` point-triplets from src to dst. Stride is the number
     * of ints per point; offset is added after the transform.
     */
    public final void transformPoints(int[] src, int si, int[] dst, int di,
                                      int count, int stride, Vec3 offset) {
        // The ints after the first three of each point are skipped in src and left untouched in
        // dst, so stride must be at least 3.
        int step = stride - 3;
        int ax = axisX.x, ay = axisX.y, az = axisX.z;
        int bx = axisY.x, by = axisY.y, bz = axisY.z;
        int cx = axisZ.x, cy = axisZ.y, cz = axisZ.z;
        for (int i = 0; i < count; i++) {
            int x = src[si++];
            int y = src[si++];
            int z = src[si++];
            si += step;
            // Column form, the same as rotateVector: the result is x times axisX plus y times
            // axisY plus z times axisZ.
            dst[di++] = (ax * x + bx * y + cx * z >> 10) + offset.x;
            dst[di++] = (ay * x + by * y + cy * z >> 10) + offset.y;
            dst[di++] = (az * x + bz * y + cz * z >> 10) + offset.z;
            di += step;
        }
    }

    /** Apply this transform's rotation to a vector, in place. */
    private void rotateVector(Vec3 v) {
        int x = v.x, y = v.y, z = v.z;
        v.x = x * axisX.x + y * axisY.x + z * axisZ.x >> 10;
        v.y = x * axisX.y + y * axisY.y + z * axisZ.y >> 10;
        v.z = x * axisX.z + y * axisY.z + z * axisZ.z >> 10;
    }

    /** In-place vector rotation using dot products with each axis. */
    public final void rotate(Vec3 v) {
        int x = v.x, y = v.y, z = v.z;
        v.x = x * axisX.x + y * axisX.y + z * axisX.z >> 10;
        v.y = x * axisY.x + y * axisY.y + z * axisY.z >> 10;
        v.z = x * axisZ.x + y * axisZ.y + z * axisZ.z >> 10;
    }

    /**
     * Rotate then offset, using the same basis order as rotateVector;
     * this differs from {@link #rotate}.
     */
    public final void transformWithOffset(Vec3 v, Vec3 offset) {
        int x = v.x, y = v.y, z = v.z;
        v.x = (x * axisX.x + y * axisY.x + z * axisZ.x >> 10) + offset.x;
        v.y = (x * axisX.y + y * axisY.y + z * axisZ.y >> 10) + offset.y;
        v.z = (x * axisX.z + y * axisY.z + z * axisZ.z >> 10) + offset.z;
    }

    /** Multiply this rotation by another in place — this = other · this. */
    public final void preMultiply(Transform3 other) {
        other.rotateVector(axisX);
        other.rotateVector(axisY);
        other.rotateVector(axisZ);
    }

    /** Multiply this rotation by another in place — this = this · other. */
    public final void multiply(Transform3 other) {
        // Copy first, because preMultiply changes its own axes and this may alias other.
        scratch.copyFrom(other);
        scratch.preMultiply(this);
        copyFrom(scratch);
    }
}

/*
 * An integer 3D vector whose parts are read as fixed point, with 1024 as 1.0; it has in-place set,
 * copy, add and scale, plus shared unit and negated-axis constants.
 */
package unnamed;

public final class Vec3
{
    public Vec3() { }
    public Vec3( Vec3 v ) { copyFrom( v ); }
    public Vec3( int x, int y, int z ) { set( x, y, z ); }
    
    public final void set( int x, int y, int z ) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
    
    public final void copyFrom( Vec3 v ) { x = v.x; y = v.y; z = v.z; }
    
    public final void add( Vec3 v ) { x += v.x; y += v.y; z += v.z; }
    
    // fixed-point scale, 1024 == 1.0
    public final void scale( int a )
    {
        if( a == 1024 ) {
            return;
        } else if( a == 512 ) {
            // This gives the same result as the general path for a half, without the multiply.
            x >>= 1;
            y >>= 1;
            z >>= 1;
        } else {
            // The multiply is done in long so large parts do not overflow before the shift divides
            // by 1024; for example, x 300 scaled by 1536 gives 460800 >> 10 = 450.
            long mx = (long) x * a;
            long my = (long) y * a;
            long mz = (long) z * a;
            x = (int) ( mx >> 10 );
            y = (int) ( my >> 10 );
            z = (int) ( mz >> 10 );
        }
    }
    
    public final String toString() {
        return null;
    }

    private static final Vec3 ZERO   = new Vec3( 0, 0, 0 );
    /**
     * These are shared instances with public mutable parts, so a change to one is seen by every
     * user.
     */
    public static final Vec3 UNIT_X  = new Vec3( 1024, 0, 0 );
    public static final Vec3 UNIT_Y  = new Vec3( 0, 1024, 0 );
    public static final Vec3 UNIT_Z  = new Vec3( 0, 0, 1024 );
    public static final Vec3 NEG_X   = new Vec3( -1024, 0, 0 );
    private static final Vec3 NEG_Y  = new Vec3( 0, -1024, 0 );
    public static final Vec3 NEG_Z   = new Vec3( 0, 0, -1024 );

    public int x, y, z;

    private static final Vec3 v0 = new Vec3();
    private static final Vec3 v1 = new Vec3();
    private static final Vec3 v2 = new Vec3();
    private static final Vec3 v3 = new Vec3();
    private static final Vec3 v4 = new Vec3();
    private static final Vec3 v5 = new Vec3();
}

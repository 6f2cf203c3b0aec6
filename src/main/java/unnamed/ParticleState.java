package unnamed;

/**
 * Plain data holder with no behaviour of its own.
 */
public final class ParticleState {
    public int offsetX;
    public int offsetY;
    public int duration;
    public byte level;
    public byte kind;
}

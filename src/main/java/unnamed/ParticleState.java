/*
 * Plain holder of a sort key, vertex range, colour and kind.
 */
package unnamed;

public final class ParticleState {
    public int sortKey;
    public int vertexStart;
    public int color;
    public byte vertexCount;
    public byte kind;
}

package unnamed;

public final class TileType {
    public byte flags;
    public short id;
    /**
     * Four shorts per step record; the first may be remapped at load.
     */
    public short[] steps;
}

package unnamed;

public final class TileType {
    public byte flags;
    public short typeId;
    /**
     * Four shorts per hitbox record; the first may be remapped at load.
     */
    public short[] hitboxes;
}

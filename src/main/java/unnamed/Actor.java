package unnamed;

public final class Actor {
    public byte type,
         dirX,
         dirY,
         hitCount,
         pressed,
         stuck,
         direction;
    public short frame, kind;
    /**
     * xPos and yPos carry 8 fractional bits; callers shift by 8.
     */
    public int xPos, yPos, homeX, homeY;
    public Geometry animation;
    public byte layer;
    public TileType shape;
}

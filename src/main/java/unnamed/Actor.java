/*
 * Holds one sprite's mutable state (position, velocity, animation frame, kind, flags), read and
 * written directly by scene code.
 */
package unnamed;

public final class Actor {
    public byte state,
         step,
         tick,
         hitCount,
         pressed,
         flags,
         direction;
    public short frame, kind;
    public int xPos, yPos, velocityX, velocityY;
    public Geometry frameSet;
    public byte ticksPerStep;
    public TileType animation;
}

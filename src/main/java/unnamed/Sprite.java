/*
 * Holds a sprite image, frame size, flags, start and end points and a cell table.
 */
package unnamed;

public final class Sprite {
	public javax.microedition.lcdui.Image image;
	public short frameWidth;
	public short frameHeight;
	public short flags;
	public short startX;
	public short startY;
	public short endX;
	public short endY;
	public short[][] cells;
}

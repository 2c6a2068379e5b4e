package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame set read from a `.s` resource: frames in ascending id order, each with its image,
 * drawing offsets and boxes.
 */
public final class Geometry {
    public Sprite[] frames;
    /** The id of each frame, parallel to frames. */
    private short[] ids;

    public final void load(String fileName) throws IOException {
        load(fileName, Short.MIN_VALUE, Short.MAX_VALUE);
    }

    /**
     * Format: a big-endian short count, then per frame a short id, short flags, shorts startX,
     * startY, endX, endY, a cell count byte, per cell a short length and that many shorts, and an
     * int PNG length followed by the PNG, frames in ascending id order. Only frames with ids
     * from..to are kept.
     */
    public final void load(String fileName, int from, int to) throws IOException {
        DataInputStream file = open(fileName);
        int count = file.readShort();
        Sprite[] kept = new Sprite[count];
        short[] keptIds = new short[count];
        int n = 0;

        for (int index = 0; index < count; index++) {
            Sprite sprite = new Sprite();
            short id = file.readShort();
            sprite.flags = file.readShort();
            sprite.startX = file.readShort();
            sprite.startY = file.readShort();
            sprite.endX = file.readShort();
            sprite.endY = file.readShort();

            int cellCount = file.readUnsignedByte();
            sprite.cells = new short[Math.max(2, cellCount)][];
            for (int c = 0; c < cellCount; c++) {
                int length = file.readShort();
                if (length > 0) {
                    sprite.cells[c] = new short[length];
                    for (int k = 0; k < length; k++) sprite.cells[c][k] = file.readShort();
                }
            }

            byte[] png = new byte[file.readInt()];
            file.readFully(png);
            if (id < from || id > to) continue;
            if (png.length > 0) {
                sprite.image = Image.createImage(png, 0, png.length);
                sprite.frameWidth = (short) sprite.image.getWidth();
                sprite.frameHeight = (short) sprite.image.getHeight();
            }

            keptIds[n] = id;
            kept[n++] = sprite;
        }
        file.close();

        frames = new Sprite[n];
        ids = new short[n];
        System.arraycopy(kept, 0, frames, 0, n);
        System.arraycopy(keptIds, 0, ids, 0, n);
    }

    /**
     * Returns the index of the frame with this id, or -1.
     */
    public final int indexOf(int id) {
        if (ids == null) return -1;
        for (int index = 0; index < ids.length; index++) {
            if (ids[index] == id) return index;
        }
        return -1;
    }

    /**
     * Draws frame index with its anchor point at x, y; flags bit 0 mirrors it left-right about x.
     */
    public final void draw(Graphics g, int index, int x, int y, int flags) {
        if (index < 0 || frames == null || index >= frames.length) return;
        Sprite sprite = frames[index];
        if (sprite.image == null) return;
        if ((flags & 1) != 0) {
            g.drawMirrored(sprite.image, x - sprite.startX - sprite.frameWidth, y + sprite.startY);
        } else {
            g.drawImage(sprite.image, x + sprite.startX, y + sprite.startY, 0);
        }
    }

    public final void release() {
        frames = null;
        ids = null;
    }

    /**
     * Image from a `.i` resource (short width, short height, then one palette index byte a
     * pixel, row by row) coloured by a palette resource (short count, then count ARGB ints).
     */
    public final Image loadImage(String image, String palette) throws IOException {
        DataInputStream file = open(palette);
        int[] colours = new int[file.readShort()];
        for (int index = 0; index < colours.length; index++) colours[index] = file.readInt();
        file.close();

        file = open(image);
        int width = file.readShort();
        int height = file.readShort();
        byte[] pixels = new byte[width * height];
        file.readFully(pixels);
        file.close();

        int[] argb = new int[pixels.length];
        for (int index = 0; index < pixels.length; index++) argb[index] = colours[pixels[index] & 0xff];
        return Image.createRGBImage(argb, width, height);
    }

    /**
     * out = left, top, right, bottom of the box at box[off..off+3] placed at x, y; mirrored about
     * x when direction bit 0 is set.
     */
    public static void computeBounds(short[] box, int off, int x, int y, int direction, short[] out) {
        out[0] = (short) (x + box[off]);
        out[1] = (short) (y + box[off + 1]);
        out[2] = (short) (x + box[off + 2]);
        out[3] = (short) (y + box[off + 3]);
        if ((direction & 1) != 0) {
            out[0] = (short) (x - box[off + 2]);
            out[2] = (short) (x - box[off]);
        }
    }

    private DataInputStream open(String name) throws IOException {
        InputStream is = getClass().getResourceAsStream(name);
        if (is == null) throw new IOException("missing resource " + name);
        return new DataInputStream(is);
    }
}

/*
 * Checks Geometry's loading of frames from /g.s, lookup by id, drawing plain and mirrored,
 * computeBounds and palette-indexed image loading, mostly by reading the BufferedImage behind an
 * emulator Image through reflection and measuring its non-white pixels.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.Test;

class GeometryTest {
    /**
     * Reads the private field behind an emulator Image so pixels can be checked with AWT calls.
     */
    static BufferedImage image(Image img) throws Exception {
        Field field = Image.class.getDeclaredField("image");
        field.setAccessible(true);
        return (BufferedImage) field.get(img);
    }

    /** Left, top, right, bottom of the pixels that are not white, or null. */
    static int[] box(Image img) throws Exception {
        BufferedImage b = image(img);
        int[] r = null;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if ((b.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) {
                    if (r == null) r = new int[] {x, y, x, y};
                    r[0] = Math.min(r[0], x);
                    r[2] = Math.max(r[2], x);
                    r[3] = y;
                }
        return r;
    }

    /**
     * Counts pixels whose RGB is not white, ignoring alpha.
     */
    static int count(Image img) throws Exception {
        BufferedImage b = image(img);
        int n = 0;
        for (int rgb : b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth()))
            if ((rgb & 0xFFFFFF) != 0xFFFFFF) n++;
        return n;
    }

    @Test
    void loadKeepsTheIdsOrderAndTheRangeUntilReleased() throws Exception {
        Geometry g = new Geometry();
        g.load("/g.s");
        assertEquals(61, g.frames.length);
        assertEquals(60, g.indexOf(1503));
        // Loading ids 101 to 115 keeps 11 frames in file order; 108 lies in the range yet has no
        // frame, so indexOf gives -1.
        g.load("/g.s", 101, 115);
        assertEquals(11, g.frames.length);
        assertEquals(0, g.indexOf(101));
        assertEquals(10, g.indexOf(115));
        assertEquals(-1, g.indexOf(100));
        assertEquals(-1, g.indexOf(108));
        assertEquals(-1, g.indexOf(120));
        Sprite s = g.frames[0];
        assertArrayEquals(new int[] {-54, -1, 54, 54, 5, 2}, new int[] {s.startX, s.startY, s.endY, s.frameWidth, s.frameHeight, s.cells.length});
        assertNull(s.cells[0]);
        assertArrayEquals(new short[] {-7, -7, 7, 7}, g.frames[10].cells[0]);
        // After release no id is found.
        g.release();
        assertEquals(-1, g.indexOf(101));
        assertThrows(IOException.class, () -> g.load("/none.s"));
    }

    @Test
    void drawPlacesTheFramePlainOrMirroredAboutX() throws Exception {
        Geometry g = new Geometry();
        g.load("/g.s", 109, 109); // start (-10, 2), 36 x 20
        Image img = Image.createImage(64, 32);
        g.draw(img.getGraphics(), 0, 30, 0, 0);
        // Drawn at x 30: left 30 - 10 = 20, right 20 + 36 - 1 = 55, top 2, bottom 2 + 20 - 1 = 21.
        assertArrayEquals(new int[] {20, 2, 55, 21}, box(img));
        img = Image.createImage(64, 32);
        g.draw(img.getGraphics(), 0, 30, 0, 1);
        // Mirrored about x 30: left 30 + 10 - 36 = 4, right 30 + 10 - 1 = 39.
        assertArrayEquals(new int[] {4, 2, 39, 21}, box(img));
        img = Image.createImage(64, 32);
        g.draw(img.getGraphics(), -1, 30, 0, 0);
        g.draw(img.getGraphics(), 1, 30, 0, 0);
        // Only one frame is loaded, so indices -1 and 1 draw nothing.
        assertNull(box(img));
    }

    @Test
    void computeBoundsPlainAndMirrored() {
        short[] box = {9, 9, 9, 9, -2, -3, 5, 7}, out = new short[4];
        // The four values at offset 4 are left -2, top -3, right 5, bottom 7 around (10, 20),
        // giving 8, 17, 15, 27.
        Geometry.computeBounds(box, 4, 10, 20, 0, out);
        assertArrayEquals(new short[] {8, 17, 15, 27}, out);
        Geometry.computeBounds(box, 4, 10, 20, 1, out);
        // Mirroring swaps and negates the x edges, 10 - 5 = 5 and 10 + 2 = 12, and leaves y alone.
        assertArrayEquals(new short[] {5, 17, 12, 27}, out);
    }

    @Test
    void loadImageColoursThroughThePaletteWithTransparency() throws Throwable {
        // Palette resource: an entry count, then one ARGB int per entry.
        String palette = MapLoaderTest.resource("gt.1", o -> {
            o.writeShort(2);
            o.writeInt(0x00FF0000);
            o.writeInt(0xFF00FF00);
        });
        // Pixel resource: width 3, height 2, then one palette index per pixel in row order.
        String pixels = MapLoaderTest.resource("gt.i", o -> {
            o.writeShort(3);
            o.writeShort(2);
            o.write(new byte[] {1, 0, 1, 0, 1, 1});
        });
        Image img = new Geometry().loadImage(pixels, palette);
        int[] argb = image(img).getRGB(0, 0, 3, 2, null, 0, 3);
        int a = 0xFF00FF00, t = 0x00FF0000;
        // Each index takes its palette entry as is, so entry 0 with alpha 0 gives transparent
        // pixels.
        assertArrayEquals(new int[] {a, t, a, t, a, a}, argb);
        assertThrows(IOException.class, () -> new Geometry().loadImage(pixels, "/none.1"));
    }
}

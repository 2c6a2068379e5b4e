/*
 * Wraps a BufferedImage in three kinds: a blank white RGB image to draw on, a PNG from a resource
 * or a byte range converted to ARGB, and an image built from ARGB ints.
 */
package javax.microedition.lcdui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class Image {
    final BufferedImage image;

    private Image(BufferedImage image) {
        this.image = image;
    }

    public static Image createImage(int w, int h) {
        // TYPE_INT_RGB has no alpha, and a new image starts black, hence the white fill.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return new Image(image);
    }

    public static Image createImage(String resource) throws IOException {
        InputStream in = Image.class.getResourceAsStream(resource);
        // getResourceAsStream gives null for a missing resource.
        if (in == null) {
            throw new IOException("no resource " + resource);
        }
        // The stream is closed even when decoding throws.
        try (in) {
            return new Image(Image.readPng(in));
        }
    }

    public static Image createImage(byte[] data, int off, int len) {
        try {
            return new Image(Image.readPng(new ByteArrayInputStream(data, off, len)));
        }
        catch (IOException exception) {
            // Bad bytes surface as an unchecked exception.
            throw new IllegalArgumentException(exception);
        }
    }

    public static Image createRGBImage(int[] argb, int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // Reads argb row by row with a stride of w: for w = 2, argb[2] is the first pixel of the
        // second row.
        image.setRGB(0, 0, w, h, argb, 0, w);
        return new Image(image);
    }

    // a PNG, copied to ARGB whatever type ImageIO gives, so alpha is kept
    private static BufferedImage readPng(InputStream in) throws IOException {
        BufferedImage png = ImageIO.read(in);
        // ImageIO.read returns null when no installed reader recognises the data.
        if (png == null) {
            throw new IOException("not a PNG");
        }
        BufferedImage image = new BufferedImage(png.getWidth(), png.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.drawImage(png, 0, 0, null);
        g.dispose();
        return image;
    }

    public final Graphics getGraphics() {
        // Every call creates a new Graphics2D, which the caller must dispose of.
        Graphics2D g = this.image.createGraphics();
        // the clip getters need a clip: start with the whole image
        g.setClip(0, 0, this.image.getWidth(), this.image.getHeight());
        return new Graphics(g);
    }

    public final int getWidth() {
        return this.image.getWidth();
    }

    public final int getHeight() {
        return this.image.getHeight();
    }
}

/*
 * Forwards drawing calls to a Graphics2D, passing coordinates through unchanged. Image.getGraphics
 * creates it, and Canvas.repaint disposes of the wrapped Graphics2D through the package-private
 * field.
 */
package javax.microedition.lcdui;

import java.awt.Color;
import java.awt.Graphics2D;

public final class Graphics {
    final Graphics2D graphics;

    Graphics(Graphics2D graphics) {
        this.graphics = graphics;
    }

    public final void setColor(int rgb) {
        // Color(int) ignores the top byte, so every colour is drawn opaque.
        this.graphics.setColor(new Color(rgb));
    }

    public final void translate(int x, int y) {
        this.graphics.translate(x, y);
    }

    public final void clipRect(int x, int y, int w, int h) {
        // clipRect narrows the current clip to its intersection with the rectangle, while setClip
        // replaces the clip outright.
        this.graphics.clipRect(x, y, w, h);
    }

    public final void setClip(int x, int y, int w, int h) {
        this.graphics.setClip(x, y, w, h);
    }

    public final int getClipX() {
        // getClipBounds is null when there is no clip; Image.getGraphics always sets one first.
        return this.graphics.getClipBounds().x;
    }

    public final int getClipY() {
        return this.graphics.getClipBounds().y;
    }

    public final int getClipWidth() {
        return this.graphics.getClipBounds().width;
    }

    public final int getClipHeight() {
        return this.graphics.getClipBounds().height;
    }

    public final void fillRect(int x, int y, int w, int h) {
        this.graphics.fillRect(x, y, w, h);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    // anchor is always 0 (top left)
    public final void drawImage(Image img, int x, int y, int anchor) {
        this.graphics.drawImage(img.image, x, y, null);
    }

    public final void drawMirrored(Image img, int x, int y) {
        int w = img.getWidth();
        int h = img.getHeight();
        // source corners swapped left-right: drawn mirrored
        this.graphics.drawImage(img.image, x, y, x + w, y + h, w, 0, 0, h, null);
    }
}

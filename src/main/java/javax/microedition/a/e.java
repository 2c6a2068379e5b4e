package javax.microedition.a;

import java.awt.Color;
import java.awt.Graphics2D;

public final class e {
    final Graphics2D graphics;

    e(Graphics2D graphics) {
        this.graphics = graphics;
    }

    public final void a(int rgb) {
        this.graphics.setColor(new Color(rgb));
    }

    public final void a(int x, int y) {
        this.graphics.translate(x, y);
    }

    public final void a(int x, int y, int w, int h) {
        this.graphics.clipRect(x, y, w, h);
    }

    public final void e(int x, int y, int w, int h) {
        this.graphics.setClip(x, y, w, h);
    }

    public final int c() {
        return this.graphics.getClipBounds().x;
    }

    public final int d() {
        return this.graphics.getClipBounds().y;
    }

    public final int b() {
        return this.graphics.getClipBounds().width;
    }

    public final int a() {
        return this.graphics.getClipBounds().height;
    }

    public final void d(int x, int y, int w, int h) {
        this.graphics.fillRect(x, y, w, h);
    }

    public final void b(int x1, int y1, int x2, int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    // anchor is always 0 (top left)
    public final void a(f img, int x, int y, int anchor) {
        this.graphics.drawImage(img.image, x, y, null);
    }

    public final void c(f img, int x, int y) {
        int w = img.c();
        int h = img.b();
        // source corners swapped left-right: drawn mirrored
        this.graphics.drawImage(img.image, x, y, x + w, y + h, w, 0, 0, h, null);
    }
}

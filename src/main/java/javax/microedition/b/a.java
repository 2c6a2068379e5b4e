package javax.microedition.b;

import com.ses.j2em.Emulator;

/**
 * Subclasses supply c() and d(); h() and a(boolean) are final and only forward to them.
 */
public abstract class a {
    public javax.microedition.a.b s = new javax.microedition.a.b();

    public static void g() {
        Emulator.getInstance().releaseResources();
    }

    protected abstract void c();

    protected abstract void d();

    public final void h() {
        this.c();
    }

    /**
     * d() runs before s is cleared, so d() can still use s.
     */
    public final void a(boolean force) {
        this.d();
        this.s = null;
    }
}

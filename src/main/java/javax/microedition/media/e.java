package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

public final class e
        implements d {
    private AudioInputStream a;
    private Clip b;
    // 0 = closed, 100/200 = not ready, 300 = ready, 400 = playing
    private int c;
    private int d;

    public e(InputStream inputStream) {
        try {
            // getAudioInputStream needs mark/reset support, which BufferedInputStream provides; an
            // existing buffered stream is used as is.
            this.a = AudioSystem.getAudioInputStream(inputStream instanceof BufferedInputStream ? (BufferedInputStream) inputStream : new BufferedInputStream(inputStream));
            this.a.getFormat();
            this.b = AudioSystem.getClip();
            this.b.open(this.a);
            // End point -1 means the last frame, so the whole clip is the loop region.
            this.b.setLoopPoints(0, -1);
            // Loop count passed to Clip.loop; 0 plays once to the end without repeating.
            this.d = 0;
            this.c = 300;
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Stops playback and marks it not ready; calling it again while already not ready does
     * nothing.
     */
    @Override
    public final void a() {
        if (this.c == 0) {
            throw new IllegalStateException();
        }
        if (this.c == 100 || this.c == 200) {
            return;
        }
        if (this.b.isRunning()) {
            this.b.stop();
        }
        this.c = 100;
    }

    @Override
    public final void b() throws MediaException {
        // While playing this returns without rewinding; otherwise it stops and rewinds to frame 0.
        if (this.c == 400) {
            return;
        }
        if (this.c == 0) {
            throw new IllegalStateException();
        }
        try {
            if (this.b.isRunning()) {
                this.b.stop();
            }
            this.b.setFramePosition(0);
            this.c = 300;
        }
        catch (Exception exception) {
            throw new MediaException(exception.getMessage());
        }
    }

    // always loops forever, whatever count is given
    @Override
    public final void a(int count) {
        // -1 is Clip.LOOP_CONTINUOUSLY; it only takes effect on the next c(), not on a clip
        // already running.
        this.d = -1;
    }

    @Override
    public final void c() throws MediaException {
        // From 100/200, b() rewinds and sets 300, then falls through to loop, so a() followed by
        // c() replays from frame 0.
        switch (this.c) {
            case 0: {
                throw new IllegalStateException();
            }
            case 100:
            case 200: {
                this.b();
            }
            case 300: {
                break;
            }
            case 400: {
                return;
            }
        }
        // Clip.loop starts from the current frame, so after d() playback resumes where it stopped.
        this.b.loop(this.d);
        this.c = 400;
    }

    @Override
    public final void d() {
        if (this.c == 0) {
            throw new IllegalStateException();
        }
        // Pauses at the current frame; unlike a(), it leaves the state ready.
        this.b.stop();
        this.c = 300;
    }
}

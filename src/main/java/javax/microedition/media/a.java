package javax.microedition.media;

import java.io.InputStream;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

public final class a
        implements d {
    private Sequence a;
    private Sequencer b;
    // 0 = closed, 100/200 = not ready, 300 = ready, 400 = playing
    private int c;

    /**
     * If any step throws, the trace is printed and c stays 0, so the state methods then throw
     * IllegalStateException.
     */
    public a(InputStream inputStream) {
        try {
            this.a = MidiSystem.getSequence(inputStream);
            this.b = MidiSystem.getSequencer();
            this.b.open();
            this.b.setSequence(this.a);
            this.c = 300;
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public final void a() {
        // Stops playback and marks it not ready; calling it again while already not ready does
        // nothing.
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
        // While playing this returns without rewinding; otherwise it stops and rewinds to the
        // start.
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
            this.b.setMicrosecondPosition(0L);
            this.c = 300;
        }
        catch (Exception exception) {
            throw new MediaException(exception.getMessage());
        }
    }

    // always loops forever, whatever count is given
    @Override
    public final void a(int count) {
        // -1 is Sequencer.LOOP_CONTINUOUSLY.
        this.b.setLoopCount(-1);
    }

    @Override
    public final void c() throws MediaException {
        // From 100/200, b() rewinds and sets 300, then falls through to start, so a() followed by
        // c() replays from the beginning.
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
        // From 300 no rewind happens, so after d() playback resumes where it stopped.
        this.b.start();
        this.c = 400;
    }

    @Override
    public final void d() {
        if (this.c == 0) {
            throw new IllegalStateException();
        }
        // Pauses at the current position; unlike a(), it leaves the state ready.
        this.b.stop();
        this.c = 300;
    }
}

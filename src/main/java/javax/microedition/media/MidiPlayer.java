package javax.microedition.media;

import java.io.InputStream;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

public final class MidiPlayer
        implements Player {
    private Sequence sequence;
    private Sequencer sequencer;
    // 0 = closed, 100/200 = not ready, 300 = ready, 400 = playing
    private int state;

    /**
     * If any step throws, the trace is printed and state stays 0, so the state methods then throw
     * IllegalStateException.
     */
    public MidiPlayer(InputStream inputStream) {
        try {
            this.sequence = MidiSystem.getSequence(inputStream);
            this.sequencer = MidiSystem.getSequencer();
            this.sequencer.open();
            this.sequencer.setSequence(this.sequence);
            this.state = 300;
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public final void deallocate() {
        // Stops playback and marks it not ready; calling it again while already not ready does
        // nothing.
        if (this.state == 0) {
            throw new IllegalStateException();
        }
        if (this.state == 100 || this.state == 200) {
            return;
        }
        if (this.sequencer.isRunning()) {
            this.sequencer.stop();
        }
        this.state = 100;
    }

    @Override
    public final void prefetch() throws MediaException {
        // While playing this returns without rewinding; otherwise it stops and rewinds to the
        // start.
        if (this.state == 400) {
            return;
        }
        if (this.state == 0) {
            throw new IllegalStateException();
        }
        try {
            if (this.sequencer.isRunning()) {
                this.sequencer.stop();
            }
            this.sequencer.setMicrosecondPosition(0L);
            this.state = 300;
        }
        catch (Exception exception) {
            throw new MediaException(exception.getMessage());
        }
    }

    // always loops forever, whatever count is given
    @Override
    public final void setLoopCount(int count) {
        // -1 is Sequencer.LOOP_CONTINUOUSLY.
        this.sequencer.setLoopCount(-1);
    }

    @Override
    public final void start() throws MediaException {
        // From 100/200, prefetch() rewinds and sets 300, then falls through to start, so
        // deallocate() followed by start() replays from the beginning.
        switch (this.state) {
            case 0: {
                throw new IllegalStateException();
            }
            case 100:
            case 200: {
                this.prefetch();
            }
            case 300: {
                break;
            }
            case 400: {
                return;
            }
        }
        // From 300 no rewind happens, so after stop() playback resumes where it stopped.
        this.sequencer.start();
        this.state = 400;
    }

    @Override
    public final void stop() {
        if (this.state == 0) {
            throw new IllegalStateException();
        }
        // Pauses at the current position; unlike deallocate(), it leaves the state ready.
        this.sequencer.stop();
        this.state = 300;
    }
}

package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

public final class WavPlayer
        implements Player {
    private AudioInputStream stream;
    private Clip clip;
    // 0 = closed, 100/200 = not ready, 300 = ready, 400 = playing
    private int state;
    private int loopCount;

    public WavPlayer(InputStream inputStream) {
        try {
            // getAudioInputStream needs mark/reset support, which BufferedInputStream provides; an
            // existing buffered stream is used as is.
            this.stream = AudioSystem.getAudioInputStream(inputStream instanceof BufferedInputStream ? (BufferedInputStream) inputStream : new BufferedInputStream(inputStream));
            this.stream.getFormat();
            this.clip = AudioSystem.getClip();
            this.clip.open(this.stream);
            // End point -1 means the last frame, so the whole clip is the loop region.
            this.clip.setLoopPoints(0, -1);
            // Loop count passed to Clip.loop; 0 plays once to the end without repeating.
            this.loopCount = 0;
            this.state = 300;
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
    public final void deallocate() {
        if (this.state == 0) {
            throw new IllegalStateException();
        }
        if (this.state == 100 || this.state == 200) {
            return;
        }
        if (this.clip.isRunning()) {
            this.clip.stop();
        }
        this.state = 100;
    }

    @Override
    public final void prefetch() throws MediaException {
        // While playing this returns without rewinding; otherwise it stops and rewinds to frame 0.
        if (this.state == 400) {
            return;
        }
        if (this.state == 0) {
            throw new IllegalStateException();
        }
        try {
            if (this.clip.isRunning()) {
                this.clip.stop();
            }
            this.clip.setFramePosition(0);
            this.state = 300;
        }
        catch (Exception exception) {
            throw new MediaException(exception.getMessage());
        }
    }

    // always loops forever, whatever count is given
    @Override
    public final void setLoopCount(int count) {
        // -1 is Clip.LOOP_CONTINUOUSLY; it only takes effect on the next start(), not on a clip
        // already running.
        this.loopCount = -1;
    }

    @Override
    public final void start() throws MediaException {
        // From 100/200, prefetch() rewinds and sets 300, then falls through to loop, so
        // deallocate() followed by start() replays from frame 0.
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
        // Clip.loop starts from the current frame, so after stop() playback resumes where it
        // stopped.
        this.clip.loop(this.loopCount);
        this.state = 400;
    }

    @Override
    public final void stop() {
        if (this.state == 0) {
            throw new IllegalStateException();
        }
        // Pauses at the current frame; unlike deallocate(), it leaves the state ready.
        this.clip.stop();
        this.state = 300;
    }
}

/*
 * Playback controls the MIDI and WAV players share; deallocate() then start() replays from the
 * beginning.
 */
package javax.microedition.media;

public interface Player {
    void deallocate();

    void prefetch() throws MediaException;

    void setLoopCount(int count);

    void start() throws MediaException;

    void stop();
}

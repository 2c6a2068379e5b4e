package javax.microedition.media;

/**
 * Implemented by the MIDI and sampled-audio players below, which share one set of state codes.
 */
public interface d {
    void a();

    void b() throws MediaException;

    void a(int count);

    void c() throws MediaException;

    void d();
}

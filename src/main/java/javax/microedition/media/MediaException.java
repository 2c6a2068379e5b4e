/*
 * Checked exception the players throw when prefetch fails.
 */
package javax.microedition.media;

public final class MediaException
        extends Exception {
    public MediaException(String message) {
        super(message);
    }
}

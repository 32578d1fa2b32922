/*
 * Stand-in for the player engine of the SRG media player library (ch.srg.mediaplayer), which no
 * registry serves: the error the engine reports. Written from its callers in this project.
 */
package ch.srg.mediaplayer;

/**
 * An error of the player engine or of the media loading around it.
 */
public class SRGMediaPlayerException extends Exception {

    public SRGMediaPlayerException(String message) {
        super(message);
    }

    public SRGMediaPlayerException(Throwable cause) {
        super(cause);
    }

    public SRGMediaPlayerException(String message, Throwable cause) {
        super(message, cause);
    }
}

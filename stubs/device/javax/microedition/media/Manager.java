/*
 * Stand-in for the device API that MicroEmulator 2.0.4 lacks (the JSR-135 video player): its own
 * Manager makes no player for a video file. Only the members the MIDlet calls; it stands before
 * MicroEmulator's Manager on the class path (target/classes comes first), and tones still go to
 * MicroEmulator's tone generator.
 */
package javax.microedition.media;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import org.microemu.midp.media.audio.PCTone;

/**
 * Makes players and plays tones.
 */
public final class Manager {
    private static final PCTone tone = new PCTone();

    /**
     * Gives a stand-in video player for the file:/// URL of a file of the phone.
     *
     * @throws MediaException if there is no such file.
     */
    public static Player createPlayer(final String locator) throws IOException, MediaException {
        FileConnection file = (FileConnection) Connector.open(locator, Connector.READ);
        try {
            if (!file.exists()) {
                throw new MediaException("No such file: " + locator);
            }
        } finally {
            file.close();
        }
        return new VideoPlayer();
    }

    /**
     * Plays a note (60 is middle C) for a duration in milliseconds at a volume from 0 to 100.
     */
    public static synchronized void playTone(final int note, final int duration, final int volume)
            throws MediaException {
        tone.play(note, duration, volume);
    }
}

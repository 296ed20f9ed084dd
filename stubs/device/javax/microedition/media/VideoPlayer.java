/*
 * Stand-in for the device API that MicroEmulator 2.0.4 lacks (the JSR-135 video player), made by
 * Manager.createPlayer. It decodes and shows nothing: it moves through the player's states, and a
 * start plays for a fixed time and then reaches the end of the media. MicroEmulator's BasicPlayer
 * keeps the state and the listeners; this adds only what the MIDlet calls.
 */
package javax.microedition.media;

import java.util.Enumeration;

import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

/**
 * A video player that sends STARTED, END_OF_MEDIA and CLOSED to its listeners.
 */
final class VideoPlayer extends BasicPlayer {
    /** How long a start plays, in milliseconds. */
    static final long PLAYING_TIME = 1000;

    /** Counts the starts, so that the end of an earlier start does not end a later one. */
    private int starts;

    private final VideoControl videoControl = new VideoControl() {
        public Object initDisplayMode(final int mode, final Object arg) {
            return null;
        }

        public void setVisible(final boolean visible) {
        }
    };

    public synchronized void realize() {
        if (getState() == UNREALIZED) {
            setState(REALIZED);
        }
    }

    public synchronized void prefetch() {
        realize();
        if (getState() == REALIZED) {
            setState(PREFETCHED);
        }
    }

    /**
     * Starts playing from the beginning; the end of the media follows PLAYING_TIME later.
     */
    public synchronized void start() {
        prefetch();
        if (getState() == STARTED) {
            return;
        }
        setState(STARTED);
        final int start = ++starts;
        send(PlayerListener.STARTED, Long.valueOf(0));
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(PLAYING_TIME);
                } catch (InterruptedException e) {
                }
                end(start);
            }
        }.start();
    }

    private synchronized void end(final int start) {
        if (start == starts && getState() == STARTED) {
            setState(PREFETCHED);
            send(PlayerListener.END_OF_MEDIA, Long.valueOf(PLAYING_TIME * 1000));
        }
    }

    public synchronized void stop() {
        if (getState() == STARTED) {
            setState(PREFETCHED);
        }
    }

    public synchronized void close() {
        if (getState() != CLOSED) {
            setState(CLOSED);
            send(PlayerListener.CLOSED, null);
        }
    }

    /**
     * Answers the VideoControl for "VideoControl", and null for any other control.
     */
    public Control getControl(final String controlType) {
        return "VideoControl".equals(controlType) ? videoControl : null;
    }

    public Control[] getControls() {
        return new Control[] {videoControl};
    }

    public String getContentType() {
        return "video/3gpp";
    }

    private void send(final String event, final Object data) {
        for (Enumeration listeners = getListenersVector().elements(); listeners.hasMoreElements();) {
            ((PlayerListener) listeners.nextElement()).playerUpdate(this, event, data);
        }
    }
}

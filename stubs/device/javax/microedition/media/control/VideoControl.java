/*
 * Stand-in for the device API that MicroEmulator lacks (JSR-135 VideoControl): only the members
 * the MIDlet calls. The stand-in video player (javax.microedition.media.VideoPlayer) gives one.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Shows a player's video.
 */
public interface VideoControl extends Control {
    /**
     * Display mode that draws the video straight onto a Canvas given to initDisplayMode.
     */
    int USE_DIRECT_VIDEO = 1;

    /**
     * Chooses how the video is shown; for USE_DIRECT_VIDEO the argument is the Canvas.
     *
     * @return null for USE_DIRECT_VIDEO.
     */
    Object initDisplayMode(int mode, Object arg);

    void setVisible(boolean visible);
}

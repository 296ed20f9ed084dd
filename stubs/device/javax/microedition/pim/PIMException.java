/*
 * Stand-in for the device API that MicroEmulator lacks (JSR-75 PIM): only the members the MIDlet
 * calls.
 */
package javax.microedition.pim;

/**
 * Thrown when the contacts cannot be listed, opened or read.
 */
public class PIMException extends Exception {
    public PIMException(final String message) {
        super(message);
    }
}

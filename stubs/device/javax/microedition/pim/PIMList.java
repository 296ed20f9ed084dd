/*
 * Stand-in for the device API that MicroEmulator lacks (JSR-75 PIM): only the members the MIDlet
 * calls.
 */
package javax.microedition.pim;

import java.util.Enumeration;

/**
 * An open list of PIM items, as PIM.openPIMList returns it.
 */
public interface PIMList {
    /**
     * Returns every item of the list.
     *
     * @throws PIMException if the list is closed.
     */
    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    /**
     * Tells whether one element of a string array field, e.g. Contact.NAME, is kept.
     */
    boolean isSupportedArrayElement(int stringArrayField, int arrayElement);

    void close() throws PIMException;
}

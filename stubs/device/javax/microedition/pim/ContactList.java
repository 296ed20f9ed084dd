/*
 * Stand-in for the device API that MicroEmulator lacks (JSR-75 PIM): only the members the MIDlet
 * calls.
 */
package javax.microedition.pim;

/**
 * A list whose items are Contacts.
 */
public interface ContactList extends PIMList {
}

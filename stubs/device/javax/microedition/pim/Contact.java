/*
 * Stand-in for the device API that MicroEmulator lacks (JSR-75 PIM): only the members the MIDlet
 * calls.
 */
package javax.microedition.pim;

/**
 * One contact of the phone. Fields are numbered as in JSR-75.
 */
public interface Contact {
    /** Field: the whole name as one string. */
    int FORMATTED_NAME = 105;
    /** Field: the name as a string array, see NAME_FAMILY and NAME_GIVEN. */
    int NAME = 106;
    /** Field: telephone numbers, one string per value. */
    int TEL = 115;

    /** Index of the family name in the NAME array. */
    int NAME_FAMILY = 0;
    /** Index of the given name in the NAME array. */
    int NAME_GIVEN = 1;

    /**
     * Returns how many values the field has; 0 when it has none.
     */
    int countValues(int field);

    /**
     * Returns one value of a string field.
     *
     * @throws IllegalArgumentException if the field is not a string field.
     * @throws IndexOutOfBoundsException if the field has no value at that index.
     */
    String getString(int field, int index);

    /**
     * Returns one value of a string array field; an element without a value is null.
     *
     * @throws IllegalArgumentException if the field is not a string array field.
     * @throws IndexOutOfBoundsException if the field has no value at that index.
     */
    String[] getStringArray(int field, int index);
}

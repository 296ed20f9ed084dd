/*
 * Stand-in for the device API that MicroEmulator lacks (JSR-75 PIM): only the members the MIDlet
 * calls. The phone's contacts come from a plain text file named by the system property
 * scf.contacts (e.g. -Dscf.contacts=stubs/contacts.txt), read in UTF-8 each time the list is
 * opened. One contact per line: family name, given name and the numbers separated by commas,
 * joined by semicolons, e.g. "Family;Given;+358401234567,+358501112233". Empty lines and lines
 * starting with '#' are left out.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Entry point to the phone's PIM lists. There is one contact list, read only.
 */
public class PIM {
    /** List type of contact lists. */
    public static final int CONTACT_LIST = 1;
    /** Open mode for reading only. */
    public static final int READ_ONLY = 1;

    private static final String PROPERTY = "scf.contacts";
    private static final String LIST_NAME = "Contacts";
    private static final PIM instance = new PIM();

    private PIM() {
    }

    public static PIM getInstance() {
        return instance;
    }

    /**
     * Returns the names of the lists of a type: one contact list, none of other types.
     *
     * @throws PIMException if the contacts file is not set or does not exist.
     */
    public String[] listPIMLists(final int pimListType) throws PIMException {
        if (pimListType != CONTACT_LIST) {
            return new String[0];
        }
        contactsFile();
        return new String[] {LIST_NAME};
    }

    /**
     * Opens the named contact list and reads the contacts file into it; every mode reads only.
     *
     * @throws PIMException if there is no such list or the file cannot be read.
     */
    public PIMList openPIMList(final int pimListType, final int mode, final String name)
            throws PIMException {
        if (pimListType != CONTACT_LIST || !LIST_NAME.equals(name)) {
            throw new PIMException("No such PIM list: " + name);
        }
        String file = contactsFile();
        Vector contacts = new Vector();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    contacts.addElement(new FileContact(line));
                }
            }
        } catch (IOException e) {
            throw new PIMException("Cannot read contacts from " + file + ": " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // already read
                }
            }
        }
        return new FileContactList(contacts);
    }

    private static String contactsFile() throws PIMException {
        String file = System.getProperty(PROPERTY);
        if (file == null) {
            throw new PIMException("No contacts: system property " + PROPERTY + " is not set");
        }
        if (!new java.io.File(file).isFile()) {
            throw new PIMException("No contacts: file " + file + " does not exist");
        }
        return file;
    }

    /**
     * Splits at every separator; empty parts become null.
     */
    private static String[] split(final String s, final char separator) {
        Vector parts = new Vector();
        int start = 0;
        while (true) {
            int end = s.indexOf(separator, start);
            String part = s.substring(start, (end < 0) ? s.length() : end).trim();
            parts.addElement((part.length() > 0) ? part : null);
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * The contacts read from the file; it supports NAME (family and given name), FORMATTED_NAME
     * and TEL.
     */
    private static final class FileContactList implements ContactList {
        private final Vector contacts;
        private boolean closed = false;

        FileContactList(final Vector contacts) {
            this.contacts = contacts;
        }

        public Enumeration items() throws PIMException {
            if (closed) {
                throw new PIMException("List is closed");
            }
            return contacts.elements();
        }

        public boolean isSupportedField(final int field) {
            return field == Contact.NAME || field == Contact.FORMATTED_NAME || field == Contact.TEL;
        }

        public boolean isSupportedArrayElement(final int stringArrayField, final int arrayElement) {
            return stringArrayField == Contact.NAME
                    && (arrayElement == Contact.NAME_FAMILY || arrayElement == Contact.NAME_GIVEN);
        }

        public void close() {
            closed = true;
        }
    }

    /**
     * One line of the file. The formatted name is the given name and the family name with a
     * space between them.
     */
    private static final class FileContact implements Contact {
        private final String family;
        private final String given;
        private final String formatted;
        private final String[] numbers;

        FileContact(final String line) {
            String[] parts = split(line, ';');
            family = parts[0];
            given = (parts.length > 1) ? parts[1] : null;
            String name = (((given == null) ? "" : given) + " " + ((family == null) ? "" : family)).trim();
            formatted = (name.length() > 0) ? name : null;
            Vector tel = new Vector();
            if (parts.length > 2 && parts[2] != null) {
                String[] all = split(parts[2], ',');
                for (int i = 0; i < all.length; i++) {
                    if (all[i] != null) {
                        tel.addElement(all[i]);
                    }
                }
            }
            numbers = new String[tel.size()];
            tel.copyInto(numbers);
        }

        public int countValues(final int field) {
            if (field == TEL) {
                return numbers.length;
            } else if (field == NAME) {
                return (family != null || given != null) ? 1 : 0;
            } else if (field == FORMATTED_NAME) {
                return (formatted != null) ? 1 : 0;
            }
            return 0;
        }

        public String getString(final int field, final int index) {
            if (field == TEL) {
                return numbers[index];
            } else if (field == FORMATTED_NAME) {
                if (index != 0 || formatted == null) {
                    throw new IndexOutOfBoundsException("No FORMATTED_NAME value " + index);
                }
                return formatted;
            }
            throw new IllegalArgumentException("Not a string field: " + field);
        }

        /**
         * The NAME array holds only the family and the given name.
         */
        public String[] getStringArray(final int field, final int index) {
            if (field != NAME) {
                throw new IllegalArgumentException("Not a string array field: " + field);
            }
            if (index != 0 || countValues(NAME) == 0) {
                throw new IndexOutOfBoundsException("No NAME value " + index);
            }
            String[] name = new String[2];
            name[NAME_FAMILY] = family;
            name[NAME_GIVEN] = given;
            return name;
        }
    }
}

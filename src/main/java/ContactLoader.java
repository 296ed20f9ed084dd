/*
 * Loads the PIM contacts that have a phone number and a usable name into a shared, sorted list on
 * a background thread, then serves them to a selection screen. A static state tracks progress: 0
 * nothing held, 1 loading, 2 loaded, 3 failed or due for release. run reads every contact list
 * through loadList and shows screen 8 when done; populateList then fills a List, optionally
 * filtered by name prefix. Screen rows reach contacts through filtered while a filter is active,
 * so the marks in checked stay tied to contacts.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.List;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

public final class ContactLoader implements Runnable {

	/**
	 * Shared by every instance. checked holds one mark per entry of contacts at the same index,
	 * and filtered maps a visible row to an index in contacts, or is null when rows and indices
	 * coincide.
	 */
	private static ObjectList contacts;
	private static int[] filtered;
	private static boolean[] checked;

	private static int state = 0;

	public final void startLoading() {
		// Only the nothing-held state starts a thread; while loading, a call does nothing, because
		// run shows the screen itself when it finishes.
		if (state == 0) {
			state = 1;
			new Thread(this).start();
		} else if (state == 2 || state == 3) {
			// Resets 3 to 2 so the data still held counts as loaded again.
			if (state == 3) {
				state = 2;
			}
			SCFMidlet.getInstance().showScreen(8);
		}
	}

	private static void release() {
		// Frees the data only once loading has ended; during loading it just marks 3, so the end
		// of run frees it instead.
		if (state == 2 || state == 3) {
			contacts.clear();
			contacts = null;
			checked = null;
			filtered = null;
			state = 0;
			System.gc();
		} else if (state == 1) {
			state = 3;
		}
	}

	public final void run() {
		try {
			contacts = new ObjectList();

			String[] names = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);

			for (int i = 0; i < names.length; i++) {
				loadList(names[i]);
			}

		} catch (PIMException e) {
			// A failure sets 3 so that release below drops the partial list and returns to 0,
			// letting the next startLoading try again.
			state = 3;
			SCFMidlet.getInstance().showAlert(-17);
		} catch (SecurityException e) {
			state = 3;
			SCFMidlet.getInstance().showAlert(-20);
		}

		if (state == 3) {
			release();
		} else {
			state = 2;
			SCFMidlet.getInstance().showScreen(8);
		}
	}

	private static void loadList(final String name) throws PIMException, SecurityException {
		ContactList list = null;

		try {
			list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, name);
			Enumeration enumeration = list.items();

			boolean getFormattedName = list.isSupportedField(Contact.FORMATTED_NAME);
			// In JSR 75, NAME elements 0 and 1 are the family and given name, and both must be
			// supported for this path.
			boolean getName = list.isSupportedArrayElement(Contact.NAME, 0) && list.isSupportedArrayElement(Contact.NAME, 1);

			// The loop is chosen by which name fields the list supports; each loop skips contacts
			// lacking a number or the name it needs, and copies all of a contact's numbers.
			if ((getFormattedName) && (getName)) {
				while (enumeration.hasMoreElements()) {
					Contact contact = (Contact) enumeration.nextElement();

					if (contact.countValues(Contact.TEL) <= 0 || contact.countValues(Contact.NAME) <= 0) {
						continue;
					}

					String[] temp = contact.getStringArray(Contact.NAME, 0);
					// a contact without a formatted name is shown by its name, as when that field is not supported
					ContactEntry entry = contact.countValues(Contact.FORMATTED_NAME) > 0 ? new ContactEntry(temp[1], temp[0], contact.getString(Contact.FORMATTED_NAME, 0), contact.countValues(Contact.TEL))
							: new ContactEntry(temp[1], temp[0], contact.countValues(Contact.TEL));

					for (int i = 0; i < contact.countValues(Contact.TEL); i++) {
						entry.addNumber(contact.getString(Contact.TEL, i));
					}
					contacts.add(entry);
				}

			} else if (getFormattedName) {
				while (enumeration.hasMoreElements()) {
					Contact contact = (Contact) enumeration.nextElement();

					if (contact.countValues(Contact.TEL) <= 0 || contact.countValues(Contact.FORMATTED_NAME) <= 0) {
						continue;
					}

					ContactEntry entry = new ContactEntry(contact.getString(Contact.FORMATTED_NAME, 0), contact.countValues(Contact.TEL));


					for (int i = 0; i < contact.countValues(Contact.TEL); i++) {
						entry.addNumber(contact.getString(Contact.TEL, i));
					}
					contacts.add(entry);
				}

			} else if (getName) {
				while (enumeration.hasMoreElements()) {
					Contact contact = (Contact) enumeration.nextElement();

					if (contact.countValues(Contact.TEL) <= 0 || contact.countValues(Contact.NAME) <= 0) {
						continue;
					}

					String[] temp = contact.getStringArray(Contact.NAME, 0);
					ContactEntry entry = new ContactEntry(temp[1], temp[0], contact.countValues(Contact.TEL));

					for (int i = 0; i < contact.countValues(Contact.TEL); i++) {
						entry.addNumber(contact.getString(Contact.TEL, i));
					}
					contacts.add(entry);
				}

			} else {
				// With neither name field supported nothing can be shown; run handles this like
				// any other PIMException.
				throw new PIMException("ContactList does not support needed attributes");
			}

			// Runs after each list, so the contacts gathered so far are re-sorted and checked is
			// re-sized to the running total; after the last list it has one slot per contact.
			if (contacts.size > 0) {
				sortContacts(contacts);
				checked = new boolean[contacts.size];
			}


		} finally {
			if (list != null) {
				list.close();
			}
		}
	}

	/**
	 * Appends without clearing, so list must be emptied first to avoid duplicate rows; the filter
	 * is lower-cased once for a case-insensitive match.
	 */
	public static void populateList(final List list, final String filter) {
		if (filter != null) {
			filterList(list, filter.toLowerCase());
		} else {
			filtered = null;
			for (int i = 0; i < contacts.size; i++) {
				list.append(((ContactEntry) contacts.get(i)).displayName, checked[i] ? SCFMidlet.checkedIcon : SCFMidlet.uncheckedIcon);
			}
		}
	}

	private static void filterList(final List list, final String filter) {
		int n = 0;
		// Sized so every contact could match; only the first n slots are used. With sorted
		// contacts Alex, Anna, Bob and filter "b", Bob becomes row 0 and filtered[0] is 2.
		filtered = new int[contacts.size];
		for (int i = 0; i < contacts.size; i++) {
			ContactEntry entry = (ContactEntry) contacts.get(i);
			if (entry.getFirstName().toLowerCase().startsWith(filter) || entry.getLastName().toLowerCase().startsWith(filter)) {
				list.append(entry.displayName, checked[i] ? SCFMidlet.checkedIcon : SCFMidlet.uncheckedIcon);
				filtered[n++] = i;
			}
		}
	}

	// Comb sort by display name, ignoring case
	private static void sortContacts(ObjectList list) {
		int gap = list.size;
		boolean swapped;

		// Passes repeat until a pass at gap 1 makes no swap, which means the list is in order; a
		// list of 0 or 1 entries ends after one empty pass.
		do {
			// The gap shrinks by 10/13 per pass in integer steps: for 20 entries it runs 15, 11,
			// 8, 6, 4, 3, 2, then 1.
			gap = gap * 10 / 13;
			if (gap < 1) {
				gap = 1;
			}
			if (gap == 9 || gap == 10) {
				gap = 11;
			}

			swapped = false;

			for (int i = 0; i < list.size - gap; i++) {
				if (((ContactEntry) contacts.get(i)).displayName.toLowerCase().compareTo(((ContactEntry) list.get(i + gap)).displayName.toLowerCase()) > 0) {
					list.swap(i, i + gap);
					swapped = true;
				}
			}
		} while (gap != 1 || swapped);
	}

	// info methods
	public static String getName(final int index) {
		// index is a screen row; while a filter is active it is translated to a position in
		// contacts.
		if (filtered != null) {
			return ((ContactEntry) contacts.get(filtered[index])).displayName;
		} else {
			return ((ContactEntry) contacts.get(index)).displayName;
		}
	}

	public static String getNumber(final int index, final int number) {
		if (filtered != null) {
			return ((ContactEntry) contacts.get(filtered[index])).getNumber(number);
		} else {
			return ((ContactEntry) contacts.get(index)).getNumber(number);
		}
	}

	public static boolean hasMultipleNumbers(final int index) {
		if (filtered != null) {
			return ((ContactEntry) contacts.get(filtered[index])).hasMultipleNumbers();
		} else {
			return ((ContactEntry) contacts.get(index)).hasMultipleNumbers();
		}
	}

	public static void showDetails(final int index, final List list, final String temp) {
		ContactEntry entry;
		if (filtered != null) {
			entry = (ContactEntry) contacts.get(filtered[index]);
		} else {
			entry = (ContactEntry) contacts.get(index);
		}

		list.deleteAll();
		list.setTitle(entry.displayName + " (" + temp + ")");

		for (int i = 0; i < entry.numberCount(); i++) {
			list.append(entry.getNumber(i), null);
		}
	}

	public static final void clearChecks() {
		// The null check lets this run before any contacts have been loaded.
		for (int i = 0; checked != null && i < checked.length; i++) {
			checked[i] = false;
		}
		filtered = null;
	}

	public static final boolean isChecked(final int index) {
		if (filtered != null) {
			return (checked[filtered[index]]);
		} else {
			return checked[index];
		}
	}

	/**
	 * The mark is flipped on the contact itself, so it survives a change of filter.
	 */
	public static final void toggleChecked(final int index) {
		if (filtered != null) {
			checked[filtered[index]] = !(checked[filtered[index]]);
		} else {
			checked[index] = !(checked[index]);
		}
	}
}

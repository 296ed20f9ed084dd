/*
 * Checks the recipient picker of the New message form in one scenario: a failed first read of the
 * contacts, the list of contacts with a number in name order, toggled check icons, a choice
 * between the numbers of a contact who has several, a filter by typed text, and the picked names
 * handed back to the form.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * The contacts picker of the compose form (the phone's contacts come from stubs/contacts.txt
 * through the PIM stand-in). Its own class, so that the contacts are first loaded here.
 */
public class ContactsTest {
    @Test
    public void pickerListsSortedContactsFiltersTogglesAndPicksOneOfSeveralNumbers() throws Exception {
        Phone.wipe();
        Phone.server(null);
        Phone.start();
        Phone.login("demo", "demo123");
        Phone.mainMenu();
        Phone.select("New message");
        Phone.screen("New message");

        // no contacts to read: alert -17, and the next try reads them
        String contacts = System.clearProperty("scf.contacts");
        Phone.press("Recipients");
        assertEquals("Contacts could not be read", Phone.alert());
        Phone.screen("New message");
        // Puts the saved value back, so the second Recipients press can read the contacts.
        System.setProperty("scf.contacts", contacts);
        Phone.press("Recipients");

        List list = (List) Phone.screen("Recipients");
        assertArrayEquals(new String[] {"Anna Korhonen", "John Smith", "Jussi Mäkinen", "Laura Nieminen",
            "Matti Virtanen", "Sanna Järvinen"}, Phone.entries()); // Pekka Lehtonen has no number
        assertSame(SCFMidlet.uncheckedIcon, list.getImage(1));
        Phone.select("John");
        // Selecting toggles the icon in place; the order stays, so index 1 is still John.
        assertSame(SCFMidlet.checkedIcon, list.getImage(1));

        Phone.select("Matti");
        Phone.screen("Matti Virtanen (pick a number)");
        assertArrayEquals(new String[] {"+358401234567", "+358501112233"}, Phone.entries());
        // Picking one of the numbers returns to the picker with Matti checked at index 4.
        Phone.select("+358501112233");
        list = (List) Phone.screen("Recipients");
        assertSame(SCFMidlet.checkedIcon, list.getImage(4));

        Phone.press("Filter");
        Phone.waitUntil(() -> Phone.current() instanceof TextBox);
        ((TextBox) Phone.current()).setString("j"); // given or family name
        Phone.press("OK");
        list = (List) Phone.screen("Recipients");
        assertArrayEquals(new String[] {"John Smith", "Jussi Mäkinen", "Sanna Järvinen"}, Phone.entries());
        // Checks survive filtering: John, checked earlier, is first in the filtered list, and
        // selecting him again unchecks him.
        assertSame(SCFMidlet.checkedIcon, list.getImage(0));
        Phone.select("John");
        assertSame(SCFMidlet.uncheckedIcon, list.getImage(0));
        Phone.select("Sanna");
        Phone.press("OK");

        Form compose = (Form) Phone.screen("New message");
        String recipients = ((StringItem) compose.get(2)).getText(); // in no particular order
        // John was unchecked, leaving Matti and Sanna; each name ends in "; ", so "Matti Virtanen;
        // Sanna Järvinen; " splits into two parts, the trailing empty part being dropped.
        assertEquals(2, recipients.split("; ").length);
        assertTrue(recipients.contains("Matti Virtanen; ") && recipients.contains("Sanna Järvinen; "));
    }
}

/*
 * Runs two scenarios that span a restart of the MIDlet, using SendTest's helpers to start,
 * compose, post and check what the server received. The first saves a draft to John, shows a new
 * message starts with nobody checked, restarts and sends the draft from Drafts, after which Drafts
 * is empty and Sent holds the message until it is deleted. The second downloads a channel message,
 * restarts, forwards it from the Inbox with its picture and deletes it, which also removes the
 * downloaded file and empties the thumbnail cache.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * Inbox, Sent and Drafts; a draft sent after a restart, and a received message forwarded
 * with its files and deleted with them.
 */
public class FolderTest {
    /**
     * The cast is unchecked: an item at that index that isn't a StringItem fails the test with a
     * ClassCastException.
     */
    static String text(Form form, int index) {
        return ((StringItem) form.get(index)).getText();
    }

    @Test
    public void draftSurvivesARestartAndIsSentFromDrafts() throws Exception {
        SendTest.begin();
        SendTest.compose("Plan", "harbour.jpg");
        Phone.press("Recipients");
        Phone.screen("Recipients");
        Phone.select("John");
        Phone.press("OK");
        Phone.screen("New message");
        Phone.press("Save draft");
        SendTest.waitAlert("Draft saved");
        SendTest.menu("New message"); // starts with no recipient, none checked
        Phone.screen("New message");
        Phone.press("Recipients");
        // Index 1 is John, checked in the saved draft: the new message must not carry that check
        // over.
        assertSame(SCFMidlet.uncheckedIcon, ((List) Phone.screen("Recipients")).getImage(1));
        Phone.select("Laura");
        Phone.press("OK");
        assertEquals("Laura Nieminen; ", text((Form) Phone.screen("New message"), 2));
        Phone.press("Back");
        SendTest.menu("Drafts");
        Phone.screen("Drafts");
        Phone.press("Back");
        Phone.mainMenu();
        // Exit and start without a wipe, so the draft must come back from the record stores on
        // disk.
        Phone.exit();

        Phone.start();
        Phone.login("demo", "demo123");
        SendTest.menu("Drafts");
        Phone.screen("Drafts");
        assertArrayEquals(new String[] {"Plan"}, Phone.entries());
        Phone.press("Send");
        Form compose = (Form) Phone.screen("New message");
        assertEquals("Text of Plan", ((TextField) compose.get(1)).getString());
        // The draft keeps John only; Laura was picked in the unsaved message that was left with
        // Back.
        assertEquals("John Smith; ", text(compose, 2));
        assertEquals("harbour.jpg; ", text(compose, 3));
        Phone.press("Send");
        SendTest.waitAlert("Message sent");
        SendTest.assertReceived("Plan", SendTest.HARBOUR);

        SendTest.menu("Drafts");
        Phone.screen("Drafts");
        assertEquals(0, Phone.entries().length);
        Phone.press("Back");
        SendTest.menu("Sent");
        Phone.screen("Sent");
        Phone.select("Plan");
        Form sent = (Form) Phone.screen("Plan");
        assertEquals("demo", text(sent, 0));
        // Sent shows the recipient with the number the message went to.
        assertEquals("John Smith +447700900123", text(sent, 1));
        Phone.press("Back");
        Phone.screen("Sent");
        Phone.press("Delete");
        Phone.waitUntil(() -> Phone.entries().length == 0);
    }

    @Test
    public void receivedMessageIsForwardedWithItsFilesAndDeletedWithThem() throws Exception {
        SendTest.begin();
        SendTest.menu("Channels");
        Phone.screen("Channels");
        Phone.select("News");
        Phone.screen("News");
        Phone.select("Harbour at dusk");
        Phone.screen("Harbour at dusk");
        Phone.waitUntil(Phone::idle); // else the worker waits 15 s for the connection the engine holds
        Phone.press("Download");
        SendTest.waitAlert("Download complete");
        File downloaded = new File(Phone.DISK, "images/harbour.jpg");
        assertArrayEquals(Files.readAllBytes(SendTest.HARBOUR.toPath()), Files.readAllBytes(downloaded.toPath()));
        Phone.screen("Harbour at dusk");
        Phone.press("Back");
        Phone.screen("News");
        Phone.press("Back");
        Phone.screen("Channels");
        Phone.press("Back");
        Phone.mainMenu();
        Phone.exit();
        // Restarting before opening the inbox shows the message and its thumbnail are read back
        // from disk.
        Phone.start();
        Phone.login("demo", "demo123");

        SendTest.menu("Inbox");
        Phone.screen("Inbox");
        Phone.select("Harbour at dusk");
        Form message = (Form) Phone.screen("Harbour at dusk");
        assertEquals("alice", text(message, 0));
        // The attachment sits at item 2, labelled with its name and size.
        assertEquals("harbour.jpg (2 kB)", message.get(2).getLabel());
        assertNotNull(((ImageItem) message.get(2)).getImage()); // the thumbnail cached before the restart
        Phone.press("Back");
        Phone.screen("Inbox");
        Phone.press("Forward");
        Form compose = (Form) Phone.screen("New message");
        // Forward prefills the title from the message; it is replaced before posting.
        assertEquals("Harbour at dusk", ((TextField) compose.get(0)).getString());
        Phone.type("Title", "Fwd: harbour");
        SendTest.post("Friends");
        SendTest.waitAlert("Message sent");
        SendTest.assertReceived("Fwd: harbour", SendTest.HARBOUR);

        SendTest.menu("Inbox");
        Phone.screen("Inbox");
        Phone.press("Delete");
        Phone.waitUntil(() -> Phone.entries().length == 0);
        // Deleting the received message also removes its downloaded file and every entry of
        // .scfcache.
        assertFalse(downloaded.exists());
        assertEquals(0, new File(Phone.DISK, ".scfcache").list().length);
    }
}

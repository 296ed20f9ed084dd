import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/**
 * A message with files from the phone, and one without, sent to a picked number, posted to a channel,
 * and an interrupted upload resumed.
 */
public class SendTest {
    static final File HARBOUR = new File("stubs/data/channels/1-News/2-Harbour at dusk/harbour.jpg");

    /** A fresh phone, logged in as demo, with harbour.jpg and a 40000-byte big.jpg (3 chunks) in c/photos/ */
    static File[] begin() throws Exception {
        Phone.wipe();
        File[] files = {writeBig(40000), new File(Phone.DISK, "photos/harbour.jpg")};
        Files.copy(HARBOUR.toPath(), files[1].toPath());
        Phone.server(null);
        Phone.start();
        Phone.login("demo", "demo123");
        return files;
    }

    /** Writes c/photos/big.jpg of this many random bytes */
    static File writeBig(int size) throws java.io.IOException {
        byte[] bytes = new byte[size];
        new Random(1).nextBytes(bytes);
        File big = new File(Phone.DISK, "photos/big.jpg");
        Files.write(big.toPath(), bytes);
        return big;
    }

    /** Waits for the server to create the message with this title; it spins, for its first chunk may follow at once */
    static ServiceStub.Msg created(String title) {
        ServiceStub.Msg message;
        while ((message = onServer(title).stream().findAny().orElse(null)) == null) {
            Thread.onSpinWait();
        }
        return message;
    }

    /** Waits for the main menu and an idle engine, and chooses an entry of the menu */
    static void menu(String entry) {
        Phone.mainMenu();
        Phone.select(entry);
    }

    static void compose(String title, String... files) {
        menu("New message");
        Phone.screen("New message");
        Phone.type("Title", title);
        Phone.type("Text", "Text of " + title);
        for (String name : files) {
            Phone.press("Add file");
            Phone.screen("Add file");
            Phone.select("c/");
            Phone.screen("file:///c/");
            Phone.select("photos/");
            Phone.screen("file:///c/photos/");
            Phone.select(name);
            Phone.screen("New message");
        }
    }

    static void post(String channel) {
        Phone.press("Post to channel");
        Phone.screen("Post to channel");
        Phone.select(channel);
    }

    static void waitAlert(String text) {
        Phone.waitUntil(() -> Phone.current() instanceof Alert && text.equals(((Alert) Phone.current()).getString()));
    }

    static List<ServiceStub.Msg> onServer(String title) {
        return Phone.server.msgs.values().stream().filter(m -> m.title.equals(title)).toList();
    }

    /** Asserts that the server holds one message with this title, with these files as its attachments */
    static ServiceStub.Msg assertReceived(String title, File... files) throws Exception {
        assertEquals(1, onServer(title).size());
        ServiceStub.Msg message = onServer(title).get(0);
        for (int i = 0; i < files.length; i++) {
            assertArrayEquals(Files.readAllBytes(files[i].toPath()), Files.readAllBytes(message.atts.get(i).file.toPath()));
        }
        return message;
    }

    @Test
    public void messageWithTwoFilesIsSentToAPickedNumber() throws Exception {
        File[] files = begin();
        compose("Harbour photos", "big.jpg", "harbour.jpg");
        Phone.press("Recipients");
        Phone.screen("Recipients");
        Phone.select("Matti");
        Phone.screen("Matti Virtanen (pick a number)");
        Phone.select("+358501112233");
        Phone.screen("Recipients");
        Phone.press("OK");
        Form compose = (Form) Phone.screen("New message");
        assertEquals("big.jpg; harbour.jpg; ", ((StringItem) compose.get(3)).getText());
        Phone.press("Send");
        waitAlert("Message sent");
        assertNull(assertReceived("Harbour photos", files).ch);

        AccountTest.sendToAnna("Just words"); // no attachments: sent once the server has created it
        waitAlert("Message sent");

        menu("Sent");
        Phone.screen("Sent");
        assertArrayEquals(new String[] {"Harbour photos", "Just words"}, Phone.entries());
        Phone.select("Harbour photos");
        Form message = (Form) Phone.screen("Harbour photos");
        assertEquals("Matti Virtanen +358501112233", ((StringItem) message.get(1)).getText());
        assertEquals("Text of Harbour photos", ((StringItem) message.get(2)).getText());
    }

    @Test
    public void messagePostedToAChannelIsListedThereButNotAFileOfATypeThatCannotBeSent() throws Exception {
        File[] files = begin();
        compose("Evening", "big.jpg", "harbour.jpg");
        post("Friends");
        waitAlert("Message sent");
        assertEquals("Friends", assertReceived("Evening", files).ch.title);
        menu("Channels");
        Phone.screen("Channels");
        Phone.select("Friends");
        Phone.screen("Friends");
        assertArrayEquals(new String[] {"Hello", "Shopping list", "Evening"}, Phone.entries());
        Phone.press("Back");
        Phone.screen("Channels");
        Phone.press("Back");

        Files.copy(new File("stubs/data/channels/2-Friends/2-Shopping list/list.txt").toPath(),
                new File(Phone.DISK, "photos/list.txt").toPath());
        compose("List", "list.txt");
        post("News");
        assertEquals("This file type can't be sent", Phone.alert());
        Phone.screen("New message");
        assertEquals(0, onServer("List").size());
    }

    /** Posts big.jpg to Music and stops the upload in Transfers once the server has its first chunk */
    static void interrupt(String title) throws Exception {
        compose(title, "big.jpg");
        java.lang.reflect.Field field = SCFMidlet.class.getDeclaredField("engine");
        field.setAccessible(true);
        Engine engine = (Engine) field.get(Phone.midlet);
        Phone.press("Post to channel");
        Phone.screen("Post to channel");
        engine.busy = true; // the worker pauses after a chunk while the engine is busy
        Phone.select("Music");
        waitAlert("Queued");
        Phone.waitUntil(() -> onServer(title).size() == 1 && onServer(title).get(0).atts.get(0).parts.size() == 1);

        menu("Transfers");
        Phone.waitUntil(() -> "Transfers".equals(Phone.current().getTitle())); // it has a Cancel command
        Phone.press("Stop");
        engine.busy = false;
        Phone.waitUntil(() -> Phone.entries().length == 1 && Phone.entries()[0].contains("Interrupted"), 20000);
        assertEquals(title + " 33%", Phone.entries()[0].split("\n")[0]);
    }

    @Test
    public void interruptedUploadResumesWithTheChunksNotYetDone() throws Exception {
        File big = begin()[0];
        interrupt("Resumed");
        Phone.press("Resume");
        waitAlert("Message sent");
        assertReceived("Resumed", big); // the message kept its id and each chunk came once

        Phone.waitUntil(() -> !(Phone.current() instanceof Alert) && "Transfers".equals(Phone.current().getTitle()));
        Phone.press("Back");
        interrupt("Shrunk");
        Files.write(big.toPath(), new byte[10000]); // shorter now than the chunk already sent
        Phone.press("Resume");
        Phone.waitUntil(() -> Phone.entries().length == 1
                && Phone.entries()[0].contains("Upload: The file could not be opened"));
    }
}

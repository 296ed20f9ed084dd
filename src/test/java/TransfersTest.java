import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Transfers list with its commands and the retry rules, and the alert tones.
 */
public class TransfersTest {
    static final String[] TITLES = {"Welcome", "Harbour at dusk", "Two pictures", "Weekend"};
    static final String RETRYING = " 0%\nDownload: Connection to the server failed, retrying after: 1 min \\d+ sec - ";

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.wipe();
        Phone.server(null);
        Phone.start();
    }

    /** Answers whether the list with this title shows now with this many entries, one starting with this text */
    static boolean shows(String title, int size, String entry) {
        Displayable d = Phone.current();
        boolean shown = d instanceof List && title.equals(d.getTitle()) && ((List) d).size() == size;
        for (int i = 0; shown && i < size; i++) {
            if (((List) d).getString(i).startsWith(entry)) {
                return true;
            }
        }
        return shown && size == 0;
    }

    /** The row of the Transfers list that shows this message */
    static String row(String title) {
        for (String entry : Phone.entries()) {
            if (entry.startsWith(title + " ")) {
                return entry;
            }
        }
        return "no row " + title;
    }

    /** Opens a News message and downloads it while the server is down, then brings the server back */
    static void downloadWithoutServer(String title) throws Exception {
        Phone.select(title);
        Phone.screen(title);
        Phone.waitUntil(Phone::idle); // else the worker waits 15 s for the connection the details used
        Phone.server.stop();
        Phone.press("Download");
        Phone.waitUntil(() -> {
            Displayable d = Phone.current();
            return d instanceof Alert && "Transfer failed".equals(((Alert) d).getString());
        });
        Phone.server(null);
        Phone.screen(title);
        Phone.press("Back");
        Phone.screen("News");
    }

    /**
     * Posts a message with a file of one chunk to Music and stops the server while that chunk waits
     * in it: the server stores the chunk but its answer is lost; the server comes back with the message
     */
    static File uploadLosingTheServer() throws Exception {
        File big = SendTest.writeBig(10000);
        SendTest.compose("Big", "big.jpg");
        SendTest.post("Music");
        ServiceStub.Msg message = SendTest.created("Big");
        ServiceStub before = Phone.server;
        synchronized (message) { // the server's upload of the chunk waits for this lock
            Phone.waitForHeldChunk();
            ServiceStub.close(Phone.server.plain); // it may still take a connection for a moment
            Phone.waitUntil(() -> {
                try (Socket probe = new Socket("127.0.0.1", 80)) {
                    return false;
                } catch (IOException e) {
                    return true;
                }
            });
            Phone.server.stop();
        }
        SendTest.waitAlert("Transfer failed");
        Phone.server(null);
        Phone.server.channels.clear();
        Phone.server.channels.addAll(before.channels);
        Phone.server.msgs.putAll(before.msgs);
        return big;
    }

    @Test
    public void failedDownloadsAreListedCancelledRetriedAndRetriedAgainAfter90Seconds() throws Exception {
        Phone.login("demo", "demo123");
        Phone.mainMenu();
        Phone.select("Channels");
        Phone.screen("Channels");
        Phone.waitUntil(Phone::idle); // else News is asked for while the channels still are, and lost
        Phone.select("News");
        Phone.screen("News");
        for (String title : TITLES) {
            downloadWithoutServer(title);
        }
        Phone.press("Back");
        Phone.screen("Channels");
        Phone.press("Back");
        File big = uploadLosingTheServer();
        Phone.mainMenu();
        Phone.select("Transfers");
        Phone.waitUntil(() -> shows("Transfers", 5, "Welcome"));
        for (String title : TITLES) {
            assertTrue(row(title), row(title).matches(title + RETRYING + ".*"));
        }
        assertTrue(row("Big"), row("Big").matches("Big \\d+%\nUpload: .*, retrying after: 1 min \\d+ sec - .*"));

        Phone.select("Weekend");
        Phone.press("Cancel");
        assertEquals(4, Phone.entries().length);
        Phone.select("Two pictures");
        Phone.press("Retry");
        String queued = row("Two pictures");
        assertTrue(queued, queued.matches("Two pictures \\d+%\nDownload: (Queued|Transferring) - .*"));
        assertEquals("Download complete", Phone.alert());
        assertEquals(3, Phone.entries().length);

        // Welcome failed first: the worker wakes by itself 90 s later and downloads it again
        Phone.press("Back");
        Phone.mainMenu();
        Phone.select("Inbox");
        Phone.waitUntil(() -> shows("Inbox", 2, "Welcome"), 100000);
        // Harbour at dusk failed later: its retry starts as the Transfers list counts down to it
        Phone.press("Back");
        Phone.mainMenu();
        Phone.select("Transfers");
        Phone.waitUntil(() -> shows("Transfers", 0, ""), 30000);
        Phone.press("Back");
        Phone.mainMenu();
        Phone.select("Inbox");
        Phone.waitUntil(() -> shows("Inbox", 3, "Harbour at dusk"));
        SendTest.assertReceived("Big", big); // each chunk came once

        File images = new File(Phone.DISK, "images");
        for (String name : new String[] {"1-Welcome/photo.png", "2-Harbour at dusk/harbour.jpg", "4-Two pictures/a.png",
                "4-Two pictures/b.jpg"}) {
            File sent = new File("stubs/data/channels/1-News", name);
            assertArrayEquals(name, Files.readAllBytes(sent.toPath()),
                    Files.readAllBytes(new File(images, sent.getName()).toPath()));
        }
        assertFalse(new File(images, "map.png").exists());
    }

    static long millis(Runnable r) {
        long start = System.nanoTime();
        r.run();
        return (System.nanoTime() - start) / 1000000;
    }

    @Test
    public void alertTonesPlayOnlyWithAlertsOn() {
        Engine engine = new Engine(Phone.midlet);
        SCFMidlet.alertsEnabled = 1;
        assertTrue(millis(() -> engine.playAlert(0)) >= 60); // three tones, 30 ms apart
        assertTrue(millis(() -> engine.playAlert(1)) >= 30); // two tones
        SCFMidlet.alertsEnabled = 0;
        assertTrue(millis(() -> engine.playAlert(0)) < 30);
        SCFMidlet.alertsEnabled = 1;
    }
}

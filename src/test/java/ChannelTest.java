/*
 * Drives the MIDlet through the Phone harness in three end-to-end scenarios: browsing channels
 * page by page, downloading messages and opening their attachments from the inbox, and the
 * refusals and failures of downloads. Each test starts from a wiped phone with a fresh server,
 * default settings and a logged-in, idle main menu, and each ends by backing out to the menu and
 * exiting, so the next test can start the MIDlet again. The static helpers wrap the harness's
 * waits so that a step runs only once the expected screen shows or the engine is idle. RestartTest
 * reuses NEWS, menu, open, press, alert and quit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Channels, their messages page by page, a message's details, downloading
 * messages to the phone and viewing their attachments from the inbox; and the rules of a download.
 */
public class ChannelTest {
    /**
     * Server-side folder of the News channel: each message is a numbered subfolder, and downloaded
     * files must match its files byte for byte.
     */
    static final File NEWS = new File("stubs/data/channels/1-News");

    @Before
    public void logIn() throws Exception {
        // Wiping also stops any server a previous test left running, so server(null) then binds a
        // new one with no newer version announced.
        Phone.wipe();
        Phone.server(null);
        SCFMidlet.imageQuality = 1; // what a fresh VM holds: the first run keeps these defaults
        // These static settings outlive a test in the same VM, so resetting them keeps the high
        // image quality chosen in the first test from reaching later ones.
        SCFMidlet.autoDownload = 1;
        Phone.start();
        Phone.login("demo", "demo123");
        Phone.mainMenu();
    }

    @After
    public void exit() {
        // Runs after a failing test as well, so the MIDlet is exited before the next test starts
        // it again.
        quit();
    }

    /** Goes back to the main menu, which has Exit, and exits */
    static void quit() {
        // Each round presses Back if the screen has it and gives the screen 300 ms to change; the
        // loop ends once a screen offers Exit, or fails after the harness's 15 s timeout.
        Phone.waitUntil(() -> {
            if (Phone.find(Phone.current(), "Back") != null) {
                Phone.press("Back");
            }
            Phone.pause(300);
            return Phone.find(Phone.current(), "Exit") != null;
        });
        Phone.exit();
    }

    /** Waits for the main menu and chooses an entry of it */
    static void menu(String entry) {
        Phone.mainMenu();
        Phone.select(entry);
    }

    /** Selects an entry of the list shown once the engine is idle */
    static void open(String entry) {
        // Idle means the engine's pendingAction field reads -1, which Phone checks by reflection.
        Phone.waitUntil(Phone::idle);
        Phone.select(entry);
    }

    /**
     * Chooses a command once the engine is idle: it has let the connection go, else the transfer
     * worker waits 15 s for it
     */
    static void press(String label) {
        Phone.waitUntil(Phone::idle);
        Phone.press(label);
    }

    /** Waits until an alert with this text shows */
    static void alert(String text) {
        // Both the kind and the exact text must match, so an earlier alert with another text
        // doesn't end the wait; if only such an alert shows, the wait times out.
        Phone.waitUntil(() -> Phone.current() instanceof Alert && text.equals(((Alert) Phone.current()).getString()));
    }

    /** Waits for a screen of this kind with this title: an attachment list has its message's title */
    static void shown(Class<?> kind, String title) {
        // Needed where a title is shared: a message's form and its attachment list both carry the
        // message title, so only the kind tells them apart.
        Phone.waitUntil(() -> kind.isInstance(Phone.current()) && title.equals(Phone.current().getTitle()));
    }

    static void assertSameBytes(File expected, File actual) throws Exception {
        // The actual file's path is the failure message, so a mismatch names the download that
        // differs.
        assertArrayEquals(actual.getPath(), Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    @Test
    public void channelsListMessagesPageByPageAndDetailsWithThumbnails() {
        // Settings are changed first because the page size and the thumbnail size checked below
        // follow the image quality.
        menu("Settings");
        Form settings = (Form) Phone.screen("Settings");
        ((ChoiceGroup) settings.get(3)).setSelectedIndex(2, true); // high image quality: pages of 4, thumbnails of 96
        Phone.press("OK");
        menu("Channels");
        Phone.screen("Channels");
        assertArrayEquals(new String[] {"News", "Friends", "Music"}, Phone.entries());
        open("News");
        Phone.screen("News");
        // With pages of 4, News's six messages split as 4 + 2, so the first page ends at Two
        // pictures.
        assertArrayEquals(new String[] {"Welcome", "Harbour at dusk", "Short clip", "Two pictures"}, Phone.entries());
        press("More");
        // More replaces the list without blocking, so the wait is on the entry count dropping to
        // 2.
        Phone.waitUntil(() -> Phone.current() instanceof List && Phone.entries().length == 2);
        assertArrayEquals(new String[] {"Text only", "Weekend"}, Phone.entries());
        // The last page has no More command.
        assertNull(Phone.find(Phone.current(), "More"));

        open("Weekend");
        Form details = (Form) Phone.screen("Weekend");
        assertEquals("alice", ((StringItem) details.get(0)).getText());
        assertEquals("2026-01-10 16:45", ((StringItem) details.get(1)).getText());
        assertEquals("Map for the weekend trip.", ((StringItem) details.get(2)).getText());
        ImageItem map = (ImageItem) details.get(3);
        assertEquals("map.png (1 kB)", map.getLabel());
        assertNotNull(map.getImage());
        // The longer side of the thumbnail is 96 px whatever the map's aspect ratio.
        assertEquals(96, Math.max(map.getImage().getWidth(), map.getImage().getHeight()));
    }

    @Test
    public void downloadsLandInTheirFoldersAndOpenFromTheInbox() throws Exception {
        menu("Channels");
        Phone.screen("Channels");
        open("News");
        Phone.screen("News");
        // Each message is downloaded twice: the first press ends in Download complete, the second
        // is refused with Already downloaded and leaves the message screen up.
        for (String title : new String[] {"Short clip", "Welcome"}) {
            open(title);
            Phone.screen(title);
            press("Download");
            alert("Download complete");
            Phone.screen(title);
            press("Download");
            alert("Already downloaded");
            Phone.screen(title);
            Phone.press("Back");
            Phone.screen("News");
        }
        // Files go by kind: the video into videos/, pictures into images/, each under its
        // attachment name.
        assertSameBytes(new File(NEWS, "3-Short clip/clip.3gp"), new File(Phone.DISK, "videos/clip.3gp"));
        assertSameBytes(new File(NEWS, "1-Welcome/photo.png"), new File(Phone.DISK, "images/photo.png"));
        String[] images = new File(Phone.DISK, "images").list();
        java.util.Arrays.sort(images);
        // images/ holds two files although only Welcome's photo is a picture asked for: Short clip
        // also carries still.png, so a download saves every attachment of its message.
        assertArrayEquals(new String[] {"photo.png", "still.png"}, images);

        Phone.press("Back");
        Phone.screen("Channels");
        Phone.press("Back");
        menu("Inbox");
        Phone.screen("Inbox");
        // Only the two downloaded messages reach the inbox; the other four News messages don't
        // show.
        assertArrayEquals(new String[] {"Short clip", "Welcome"}, Phone.entries());
        open("Welcome");
        Phone.screen("Welcome");
        // The attachment list takes the message's title, so shown checks for a List here and for a
        // Form after the Back below.
        Phone.press("Attachments");
        shown(List.class, "Welcome");
        Phone.select("photo.png");
        Form photo = (Form) Phone.screen("photo.png");
        assertNotNull(((ImageItem) photo.get(0)).getImage());

        Phone.press("Back");
        shown(List.class, "Welcome");
        Phone.press("Back");
        shown(Form.class, "Welcome");
        Phone.press("Back");
        Phone.screen("Inbox");
        open("Short clip");
        Phone.screen("Short clip");
        Phone.press("Attachments");
        shown(List.class, "Short clip");
        Phone.select("clip.3gp");
        // A video opens on a VideoCanvas instead of a form.
        Phone.waitUntil(() -> Phone.current() instanceof VideoCanvas);
        Phone.waitUntil(() -> Phone.find(Phone.current(), "Play") != null); // offered at the end of the media
        Phone.press("Play");
        Phone.waitUntil(() -> Phone.find(Phone.current(), "Play") == null); // withdrawn while it plays
        // Next moves on to the message's following attachment, still.png, which opens as an image
        // form.
        Phone.press("Next");
        Form still = (Form) Phone.screen("still.png");
        assertNotNull(((ImageItem) still.get(0)).getImage());
        Phone.press("Back");
        shown(List.class, "Short clip");
        Phone.select("clip.3gp");
        // Opening the clip again and pressing Back without waiting for the media shows that Back
        // leaves the canvas for the attachment list.
        Phone.waitUntil(() -> Phone.current() instanceof VideoCanvas);
        Phone.press("Back");
        shown(List.class, "Short clip");

        // With its file deleted, the clip can't be opened: an alert shows and the attachment list
        // comes back.
        new File(Phone.DISK, "videos/clip.3gp").delete();
        Phone.select("clip.3gp");
        alert("This video can't be played");
        shown(List.class, "Short clip");
        // Threads are matched by class name, so this check only holds while the player thread
        // keeps that nested class name.
        Phone.waitUntil(() -> Thread.getAllStackTraces().keySet().stream() // every player thread has ended
                .noneMatch(t -> t.getClass().getName().equals("VideoCanvas$PlayerThread")));
        Phone.press("Back");
        shown(Form.class, "Short clip");
    }

    @Test
    public void channelsNeedTheServerAndDownloadsFollowTheirRules() throws Exception {
        // With the server down, the channel fetch fails; server(null) then brings it back with the
        // same logins, so the session still holds.
        Phone.server.stop();
        menu("Channels");
        alert("Channels could not be fetched");
        Phone.server(null);
        menu("Channels");
        Phone.screen("Channels");
        open("News");
        Phone.screen("News");
        // The server goes down only after the list is shown, so just the message fetch fails and
        // the News list stays.
        Phone.server.stop();
        open("Welcome");
        alert("The message could not be fetched");
        Phone.server(null);
        Phone.screen("News");
        open("Text only");
        Phone.screen("Text only");
        // A message without attachments isn't queued for transfer but goes straight to the inbox,
        // as the final check shows.
        press("Download");
        alert("No attachments: kept in the inbox");

        Phone.screen("Text only");
        Phone.press("Back");
        // downloads that fail while the server is down stay queued for a retry
        String[] titles = {"Welcome", "Harbour at dusk", "Short clip", "Two pictures", "Weekend"};
        // Five titles, five failed transfers: the queue is then full, so the Download pressed
        // again on Weekend after the loop gets the limit alert, not Already in the transfers,
        // which means the limit is checked first.
        for (int i = 0; i < titles.length; i++) {
            Phone.screen("News");
            open(titles[i]);
            Phone.screen(titles[i]);
            Phone.server.stop();
            press("Download");
            alert("Transfer failed");
            // Only the first title tries again at once: a transfer that failed and is queued is
            // recognised, not queued twice.
            if (i == 0) {
                Phone.screen(titles[i]);
                press("Download");
                alert("Already in the transfers");
            }
            Phone.server(null);
            Phone.screen(titles[i]);
            // The last title keeps its screen so the extra Download below hits Weekend again.
            if (i < titles.length - 1) {
                Phone.press("Back");
            }
        }
        press("Download");
        alert("At most 5 transfers can be queued");

        Phone.screen("Weekend");
        Phone.press("Back");
        Phone.screen("News");
        Phone.press("Back");
        Phone.screen("Channels");
        Phone.press("Back");
        menu("Inbox");
        Phone.screen("Inbox");
        // None of the failed transfers reached the inbox; only the attachment-less Text only did.
        assertArrayEquals(new String[] {"Text only"}, Phone.entries());
    }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A download cut off by a lost server comes back interrupted after a restart, and once the
 * user resumes it, it goes on from the bytes already on the phone; a file already there in full
 * is kept as it is.
 */
public class RestartTest {
    static final StringBuffer log = new StringBuffer(); // the stand-in's request lines
    static byte[] photo;

    @BeforeClass
    public static void keepTheLogAndReadThePhoto() throws Exception {
        photo = Files.readAllBytes(new File(ChannelTest.NEWS, "1-Welcome/photo.png").toPath());
        System.setOut(new PrintStream(System.out, true) {
            public void println(String line) {
                log.append(line).append('\n');
                super.println(line);
            }
        });
    }

    @Test
    public void anInterruptedDownloadResumesFromTheBytesOnDiskAfterARestart() throws Exception {
        String partial = resumeWithBytesOnDisk(photo.length / 2);
        assertTrue(log.toString(), log.toString().contains(partial + ".png -> 206 (" + (photo.length - photo.length / 2) + " bytes)"));
    }

    @Test
    public void aDownloadWrittenInFullBeforeThePhoneDiedEndsWithoutAnotherRequest() throws Exception {
        resumeWithBytesOnDisk(photo.length);
        assertFalse(log.toString(), log.toString().contains("-> 416"));
    }

    /**
     * Cuts the download of Welcome's photo off, leaves its first bytes in the file under the href's
     * base name, restarts, resumes and expects the whole photo in the inbox; answers the base name
     */
    static String resumeWithBytesOnDisk(int bytes) throws Exception {
        log.setLength(0);
        Phone.wipe();
        Phone.server(null);
        Phone.start();
        Phone.login("demo", "demo123");
        ChannelTest.menu("Channels");
        Phone.screen("Channels");
        ChannelTest.open("News");
        Phone.screen("News");
        ChannelTest.open("Welcome");
        Phone.screen("Welcome");
        Phone.server.stop();
        ChannelTest.press("Download");
        ChannelTest.alert("Transfer failed");
        ChannelTest.quit();

        File[] partials = new File(Phone.DISK, "images").listFiles(); // saved under the href's base name
        assertEquals(1, partials.length);
        File partial = partials[0];
        Files.write(partial.toPath(), Arrays.copyOf(photo, bytes));
        Phone.server(null);
        HttpClient.authHeader = null; // as on a phone, the restart starts without the last login's authorization
        Phone.start();
        Phone.login("demo", "demo123");
        Phone.waitUntil(() -> Phone.find(Phone.current(), "Yes") != null);
        Form question = (Form) Phone.current();
        assertEquals("Resume the interrupted transfers?", ((StringItem) question.get(0)).getText());
        ChannelTest.press("Yes");
        ChannelTest.alert("Download complete");
        assertArrayEquals(photo, Files.readAllBytes(new File(Phone.DISK, "images/photo.png").toPath()));

        ChannelTest.menu("Inbox");
        Phone.screen("Inbox");
        assertArrayEquals(new String[] {"Welcome"}, Phone.entries());
        ChannelTest.quit();
        return partial.getName();
    }
}

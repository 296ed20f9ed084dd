/*
 * Exercises the XML parser and the transfer line's rules directly, without the user interface.
 * Each test builds its XML as a string, wraps it as a UTF-8 stream, and checks the boolean the
 * parser returns or the objects it fills. The first test needs the Engine's record stores, so it
 * wipes and starts the phone before making an Engine. The other tests work on bare ContactLine
 * objects: error codes go through handleError, and progress through getProgressPermille, checked
 * against hand-worked fractions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The rules that transfers rest on: the parser on the XML shapes the servers send, and a
 * transfer line's errors, retries and completion.
 */
public class RulesTest {
    /**
     * ID has 32 hex digits; MSG is a message path under channel 1 built from it, used as an href
     * and as the base of attachment paths.
     */
    static final String ID = "0123456789abcdef0123456789abcdef", MSG = "/channels/1/messages/" + ID;

    /**
     * Encodes as UTF-8, so the é in a channel title reaches the parser as two bytes and must come
     * back as one character.
     */
    static ByteArrayInputStream xml(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void channelsAndMessagesSkipIncompleteOnesAndReuseKnownOnes() throws Exception {
        ObjectList channels = new ObjectList();
        assertTrue(XmlResponseParser.parseChannels(channels, xml("<?xml version='1.0'?><channels count='2'>"
                + "<channel title='News' href='/channels/1/' created='2026-01-01 10:00'/>\n"
                + "<channel title='Caf\u00e9 &amp; bar' href='/channels/2/' created='2026-01-02 10:00'/></channels>")));
        ContactGroup news = (ContactGroup) channels.get(0);
        // The &amp; entity comes back as a plain ampersand; the name and url of the first channel
        // and the name of the second are checked in one string.
        assertEquals("News /channels/1/ Caf\u00e9 & bar", news.name + " " + news.url + " "
                + ((ContactGroup) channels.get(1)).name);

        Phone.wipe();
        System.clearProperty("microedition.locale"); // a phone that names no locale
        Phone.start(); // the Engine's record stores
        Engine engine = new Engine(Phone.midlet);
        ContactLine known = new ContactLine("Welcome", MSG);
        // Queued first so that the line the parser lists under the same href can be checked with
        // assertSame to be this very object.
        assertEquals(-25, engine.queueUpload(known)); // no attachments: kept in the inbox
        assertTrue(XmlResponseParser.parseMessages(engine, news, xml("<messages count='3' start='7' more='True'>"
                + "<message title='Welcome' href='" + MSG + "' created='2026-01-05' complete='True'/>"
                + "<message title='Half' href='/channels/1/messages/x' created='2026-01-06' complete='False'/>"
                + "<message title='Dusk' href='/channels/1/messages/" + ID.replace('0', 'f')
                + "' created='2026-01-07' complete='True'/></messages>")));
        // Three messages are listed, but the one marked complete='False' is skipped, leaving
        // Welcome and Dusk.
        assertEquals(2, news.messageCount());
        assertSame(known, news.getMessage(0));
        assertEquals("Dusk", news.getMessage(1).getListTitle());
        // start='7' is copied as the number 7, and more='True' as the boolean true.
        assertEquals(7, news.start);
        assertTrue(news.more);
    }

    @Test
    public void messageDetailsCutTheTextSkipLocationAndTagsAndListAttachments() {
        ContactLine message = new ContactLine("Welcome", MSG);
        assertTrue(XmlResponseParser.parseMessageDetails(message, xml("<message creator='alice'"
                + " created='2026-01-05 08:15' downloaded='3'>"
                + "<location><country>FI</country><city/><gps>60.1,24.9</gps></location>"
                + "<content>Sea &amp; sky " + "x".repeat(1100) + "</content>"
                + "<tags><tag name='sea'/><tag name='dusk'/></tags>"
                + "<attachments><attachment filename='photo.png' href='" + MSG + "/0.png' size='2118'/>"
                + "<attachment filename='clip.3gp' href='" + MSG + "/1.3gp' size='3080'/></attachments></message>")));
        assertEquals("alice 2026-01-05 08:15 3", message.getCreator() + " " + message.created + " " + message.downloaded);
        // The content is cut to 1024 characters: the 10 of "Sea & sky " plus 1014 of the 1100 x's.
        assertEquals("Sea & sky " + "x".repeat(1014), message.getContent());
        assertEquals(2, message.getItemCount());
        Attachment clip = message.getItem(1);
        // For "clip.3gp" at ".../1.3gp" the base name is "1", the type code is 2, and the size
        // attribute becomes totalSize.
        assertEquals("clip.3gp " + MSG + "/1.3gp 1 2 3080", clip.getFileName() + " " + clip.getPath() + " "
                + clip.getBaseName() + " " + clip.typeCode + " " + clip.totalSize);

        ContactLine photoOnly = new ContactLine("Photo only", MSG); // posted without text, by nobody named
        assertTrue(XmlResponseParser.parseMessageDetails(photoOnly, xml("<message created='2026-01-08'"
                + " downloaded='0'><content></content><attachments></attachments></message>")));
        // Without a creator and with an empty content element the details still parse, and the
        // content is the empty string.
        assertEquals("", photoOnly.getContent());
    }

    @Test
    public void uploadStateMatchesAttachmentsByClientId() {
        ContactLine note = new ContactLine("demo", "", "Hello", "Holiday");
        note.direction = ContactLine.UPLOAD;
        note.addItem(1, "file:///c/photos/", "a.jpg", 40000, null);
        note.addItem(1, "file:///c/photos/", "b.jpg", 9000, null);
        String smms = "/smms/" + ID + "/";
        // The server lists client_id 1 before client_id 0, so attachments must be matched by
        // client_id, not by their order.
        assertTrue(XmlResponseParser.parseAttachments(note, xml("<attachments message='" + smms + "'>"
                + "<attachment href='" + smms + "1.jpg' chunk_size='16384' chunks='1' chunks_done='0' client_id='1'/>"
                + "<attachment href='" + smms + "0.jpg' chunk_size='16384' chunks='3' chunks_done='2' client_id='0'/>"
                + "</attachments>")));
        // The attachments' message attribute becomes the line's url.
        assertEquals(smms, note.getUrl());
        Attachment a = note.getItem(0);
        assertEquals(smms + "0.jpg 16384 3 2", a.getPath() + " " + a.chunkSize + " " + a.totalChunks + " "
                + a.currentChunk);
        assertEquals(smms + "1.jpg", note.getItem(1).getPath());
        // Item 0 has 2 of 3 chunks done and item 1 has 0 of 1, so 2 of 4 gives 500.
        assertEquals(500, note.getProgressPermille()); // 2 of 4 chunks
    }

    @Test
    public void malformedAnswersAreRejected() {
        ContactLine line = new ContactLine("Welcome", MSG);
        assertFalse(XmlResponseParser.parseChannels(new ObjectList(), xml("<channels count='1'>"
                + "<channel title='News' created='2026-01-01'/></channels>"))); // no href
        assertFalse(XmlResponseParser.parseChannels(new ObjectList(), xml("<channels count='1'>"
                + "<channel title='News' href='/channels/1/'/></channels>"))); // no created
        // count='2' with only one channel element makes the whole answer fail.
        assertFalse(XmlResponseParser.parseChannels(new ObjectList(), xml("<channels count='2'>"
                + "<channel title='News' href='/channels/1/' created='2026-01-01'/></channels>")));
        // A count that is not a number fails the parse.
        assertFalse(XmlResponseParser.parseMessages(null, new ContactGroup("News", "", "/channels/1/"),
                xml("<messages count='many'></messages>")));
        // An unclosed message element fails the parse.
        assertFalse(XmlResponseParser.parseMessageDetails(line, xml("<message creator='a'><content>Hi</content>")));
        // A plain-text answer that is not XML fails too.
        assertFalse(XmlResponseParser.parseMessageDetails(line, xml("Not Found")));
        // chunks='two' can't be read as a number, so the attachments answer is rejected.
        assertFalse(XmlResponseParser.parseAttachments(line, xml("<attachments message='/smms/1/'>"
                + "<attachment href='/smms/1/0.png' chunks='two' client_id='0'/></attachments>")));
    }

    @Test
    public void errorsRetryIn90SecondsUntilTheSecondCountedFailure() {
        ContactLine download = new ContactLine("Welcome", MSG);
        download.handleError(-2); // the server can't be reached: retried, not counted
        download.handleError(-2);
        // The regex accepts 29 or 30 leftover seconds of the 90-second wait, because a moment may
        // pass before the text is built.
        assertTrue(download.getStatusText(), download.getStatusText()
                .matches("Download: Connection to the server failed, retrying after: 1 min (29|30) sec - Welcome, .*"));
        // The wait is in milliseconds and must fall within the last two seconds of the 90-second
        // window.
        long wait = ContactLine.nextWaitTime();
        assertTrue(wait > 88000 && wait <= 90000);
        download.handleError(-11); // counted once: retried
        assertEquals(ContactLine.STATUS_ERROR, download.status);
        download.handleError(-11); // counted twice: failed for good
        assertEquals(ContactLine.STATUS_FAILED, download.status);
        assertTrue(download.getStatusText().startsWith("Download: The server's answer could not be read - "));

        ContactLine upload = new ContactLine("demo", "", "Hello", "Holiday");
        upload.direction = ContactLine.UPLOAD;
        upload.url = "/smms/" + ID + "/";
        upload.handleError(-24); // the server lost the message: sent again as a new one
        // Besides the error status, the url is emptied.
        assertEquals(ContactLine.STATUS_ERROR + " ''", upload.status + " '" + upload.getUrl() + "'");
        // A second -24 is the second counted failure and ends the upload.
        upload.handleError(-24);
        assertEquals(ContactLine.STATUS_FAILED, upload.status);
        ContactLine unopened = new ContactLine("Welcome", MSG);
        unopened.handleError(-23); // the phone's file can't be opened: failed at once
        assertEquals(ContactLine.STATUS_FAILED, unopened.status);
    }

    @Test
    public void aDownloadCompletesOnlyWhenAllItsFilesAreHere() {
        ContactLine download = new ContactLine("Two pictures", MSG);
        download.addLinkItem("a.png", MSG + "/0.png", 1583);
        download.addLinkItem("b.jpg", MSG + "/1.jpg", 1305);
        download.getItem(0).addBytesDone(1583);
        // Completion is refused while b.jpg has no bytes: the status stays transmitting, and
        // progress is 1583 of 2888 bytes, which is 548 per mille.
        download.setStatus(ContactLine.STATUS_COMPLETED);
        assertEquals(ContactLine.STATUS_TRANSMITTING, download.status);
        assertEquals(548, download.getProgressPermille());
        download.getItem(1).addBytesDone(1305);
        // Now that every byte of both files is here, the same call completes the line.
        download.setStatus(ContactLine.STATUS_COMPLETED);
        assertEquals(ContactLine.STATUS_COMPLETED, download.status);

        ContactLine video = new ContactLine("Long clip", MSG);
        video.addLinkItem("long.3gp", MSG + "/0.3gp", 5000000);
        video.getItem(0).addBytesDone(3000000);
        // 3000000 of 5000000 bytes is 600 per mille, even though 3000000 × 1000 is already beyond
        // the int range.
        assertEquals(600, video.getProgressPermille());
    }
}

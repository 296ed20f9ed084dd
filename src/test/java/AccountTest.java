/*
 * Runs the app end to end through the Phone helpers against a server started by the tests,
 * covering registration, password recovery, login, the update notice and renewing a login the
 * messages server has dropped. recordServerLines copies every line printed with println(String)
 * into LOG, and waitForLog polls LOG for request lines the server prints, so a test can wait for a
 * given request and status. Each test calls start, which wipes the phone, starts the server,
 * optionally announcing a newer version, launches the app and waits for the login screen; exit
 * closes the app after each test. register, recover and sendToAnna fill forms by their English
 * label text. Assertions read alerts, screens, the server's sessions map and LOG.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Register, recover the password, log in, the update notice, and the re-authentication
 * when the messages server has forgotten the login.
 */
public class AccountTest {
    /** The stand-in's request lines ("host METHOD target -> status") */
    static final StringBuffer LOG = new StringBuffer();

    @BeforeClass
    public static void recordServerLines() {
        // The original System.out is wrapped with autoflush on and stays in place after this class
        // runs; only println(String) is captured, so lines printed through other overloads never
        // reach LOG.
        System.setOut(new PrintStream(System.out, true) {
            public void println(String line) {
                LOG.append(line).append('\n');
                // Still prints to the console so the server lines stay visible in the test output.
                super.println(line);
            }
        });
    }

    @After
    public void exit() {
        Phone.exit();
    }

    /**
     * A null newerVersion starts the server without announcing a newer version; only the update
     * test passes one.
     */
    static void start(String newerVersion) throws Exception {
        Phone.wipe();
        Phone.server(newerVersion);
        Phone.start();
        Phone.screen("SCF");
    }

    static void register(String phone, String user) {
        Phone.screen("SCF");
        Phone.press("Register");
        Phone.screen("Register");
        // The ten values line up one to one with the rows of Texts.registerLabels; the phone and
        // username come from the arguments so accountErrors can make each of them invalid.
        String[] values = {"Bob", "Builder", "00100", phone, "bob@example.com", "M", "1990-01-02", "yes", user, "bob123"};
        for (int i = 0; i < values.length; i++) {
            Phone.type(Texts.registerLabels[i][0], values[i]);
        }
        Phone.press("Send");
    }

    static void recover(String user) {
        Phone.screen("SCF");
        Phone.press("Forgot password");
        Phone.screen("Forgot password");
        Phone.type("Username", user);
        Phone.type("First name", "Demo");
        Phone.type("Last name", "User");
        Phone.press("Send");
    }

    /** Sends a new message with these files from c/photos/ to Anna */
    static void sendToAnna(String title, String... files) {
        SendTest.compose(title, files);
        Phone.press("Recipients");
        Phone.screen("Recipients");
        Phone.select("Anna Korhonen");
        Phone.press("OK");
        Phone.screen("New message");
        Phone.press("Send");
    }

    static void waitForLog(String line) {
        waitForLog(line, 1);
    }

    static void waitForLog(String line, int times) {
        // Splitting with limit -1 keeps empty trailing pieces, so the piece count is occurrences
        // plus one; for example a LOG containing the line twice splits into 3 pieces, and 3 > 1
        // ends the wait for times 1. Pattern.quote makes characters such as '.' and '?' match
        // literally.
        Phone.waitUntil(() -> LOG.toString().split(Pattern.quote(line), -1).length > times);
    }

    @Test
    public void registerGivesTheLoginFormWithTheNewUsernameThatLogsIn() throws Exception {
        start(null);
        register("+358401112222", "bob");
        assertEquals(Texts.registeredText[0], Phone.alert());
        Form login = (Form) Phone.screen("SCF");
        // The login form's first item is the username field, filled in with the name just
        // registered.
        assertEquals("bob", ((TextField) login.get(0)).getString());
        Phone.type("Password", "bob123");
        Phone.press("Log in");
        Phone.mainMenu();
        waitForLog("messages.example POST /login/ -> 200");
        // The server keys sessions by username, so this shows the app's login reached the messages
        // server as bob.
        assertTrue(Phone.server.sessions.containsKey("bob"));
    }

    @Test
    public void recoverShowsANoticeThenTheLoginForm() throws Exception {
        start(null);
        recover("demo");
        assertEquals(Texts.recoverySentText[0], Phone.alert());
        assertEquals("Username", ((Form) Phone.screen("SCF")).get(0).getLabel());
        waitForLog("auth.example POST /reset/ -> 200");
    }

    @Test
    public void newerVersionShowsTheUpdateNoticeInsteadOfLoggingIn() throws Exception {
        start("v0.4.0");
        Phone.login("demo", "demo123");
        Phone.waitUntil(() -> Phone.current() instanceof Form
                && Texts.updateText[0].equals(((Form) Phone.current()).get(0).getLabel()));
        assertEquals("http://download.example/scf-v0.4.0.jad", Engine.serverUrl);
        assertEquals(Engine.serverUrl, ((StringItem) ((Form) Phone.current()).get(0)).getText());
        // No session for demo means the update notice replaced the login before it reached the
        // messages server.
        assertFalse(Phone.server.sessions.containsKey("demo"));
    }

    @Test
    public void forgottenLoginIsRenewedByDigestAndTheMessageIsSent() throws Exception {
        start(null);
        byte[] photo = Files.readAllBytes(new File(ChannelTest.NEWS, "1-Welcome/photo.png").toPath());
        Files.write(new File(Phone.DISK, "photos/pic.png").toPath(), photo);
        Phone.login("demo", "demo123");
        Phone.mainMenu();
        // Sessions are dropped only after the main menu appears, so the login has already
        // succeeded and the next create request is refused with 401.
        Phone.server.forgetSessions();

        sendToAnna("Hi", "pic.png");

        // Awaited in this order: the refused create, an auth request answered 401 and then 200,
        // and a second successful messages login, the first having come from Phone.login.
        waitForLog("messages.example POST /smms?method=create -> 401");
        waitForLog("auth.example GET /login/ -> 401");
        waitForLog("auth.example GET /login/ -> 200");
        waitForLog("messages.example POST /login/ -> 200", 2);
        Phone.mainMenu();
        Phone.select("Transfers");
        // The transfer is not resent on its own; the test waits for its entry to show the retry
        // notice, then selects it and presses Retry.
        Phone.waitUntil(() -> "Transfers".equals(Phone.current().getTitle())
                && Phone.entries()[0].contains("Server authorization expired, retrying after"));
        ((List) Phone.current()).setSelectedIndex(0, true);
        Phone.press("Retry");
        waitForLog("messages.example POST /smms?method=create -> 201");
        assertEquals(Texts.sentText[0], Phone.alert());
        Phone.press("Back");
        Phone.mainMenu();
        Phone.select("Sent");
        Phone.screen("Sent");
        assertArrayEquals(new String[] {"Hi"}, Phone.entries());
        Phone.press("Back");
        // group(1) captures the message id the server logged on creation, which names the folder
        // under Phone.RECEIVED holding the delivered attachment.
        Matcher created = Pattern.compile("demo created /smms/(\\w+) to \\[\\+358407654321\\]").matcher(LOG);
        assertTrue(created.find());
        assertArrayEquals(photo, Files.readAllBytes(new File(Phone.RECEIVED, created.group(1) + "/pic.png").toPath()));

        // forgotten again while the server holds the first of three chunks: the next chunk is refused,
        // no later one is sent, and once the login is back a retry sends the rest
        File big = SendTest.writeBig(40000);
        sendToAnna("Big", "big.jpg");
        ServiceStub.Msg message = SendTest.created("Big");
        String[] login = Phone.server.sessions.get("demo");
        // The sessions are dropped inside the same synchronized block as the wait for the held
        // chunk.
        synchronized (message) {
            Phone.waitForHeldChunk();
            Phone.server.forgetSessions();
        }
        Phone.mainMenu();
        Phone.select("Transfers");
        Phone.waitUntil(() -> "Transfers".equals(Phone.current().getTitle())
                && Phone.entries()[0].contains("Server authorization expired, retrying after"));
        // Putting the saved session back lets the retry go through without another login.
        Phone.server.sessions.put("demo", login);
        ((List) Phone.current()).setSelectedIndex(0, true);
        Phone.press("Retry");
        assertEquals(Texts.sentText[0], Phone.alert());
        assertEquals(1, LOG.toString().split(Pattern.quote("?method=upload -> 401"), -1).length - 1);
        // Identical bytes show that the chunks sent after the retry complete the file the server
        // had started receiving.
        assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(message.atts.get(0).file.toPath()));
        Phone.press("Back");
    }

    @Test
    public void accountErrorsShowTheirAlerts() throws Exception {
        start(null);
        // Each case returns with Back before the next: a phone number without the international
        // prefix gives error30, a username with a space and '!' gives error31, the existing name
        // demo gives error21, an unknown user in recovery gives error28, and a wrong password
        // gives error1.
        register("0401112222", "bob");
        assertEquals(Texts.error30Text[0], Phone.alert());
        Phone.press("Back");
        register("+358401112222", "bob smith!");
        assertEquals(Texts.error31Text[0], Phone.alert());
        Phone.press("Back");
        register("+358401112222", "demo");
        assertEquals(Texts.error21Text[0], Phone.alert());
        Phone.press("Back");
        recover("nobody");
        assertEquals(Texts.error28Text[0], Phone.alert());
        Phone.press("Back");
        Phone.login("demo", "wrong");
        assertEquals(Texts.error1Text[0], Phone.alert());
        Phone.screen("SCF");
    }
}

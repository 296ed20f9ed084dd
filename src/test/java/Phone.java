import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

/**
 * Test harness: starts the stand-in servers in-process and the MIDlet headless in MicroEmulator, as
 * the README's start command does, and works the MIDlet's screens as a user would: by the labels of
 * their commands, fields and list entries.
 */
final class Phone {
    /** MicroEmulator's record stores and file system live under user.home (target/home in the tests) */
    static final File HOME = new File(System.getProperty("user.home"), ".microemulator");
    static final File DISK = new File(HOME, "filesystem/c");
    static final File RECEIVED = new File("target/received");
    static ServiceStub server;
    static SCFMidlet midlet;

    /** Empties the phone: no record stores, no files; and stops the stand-in with the logins it kept */
    static void wipe() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
        if (HOME.exists()) {
            try (Stream<java.nio.file.Path> paths = Files.walk(HOME.toPath())) {
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        new File(DISK, "photos").mkdirs();
        new File(HOME.getParentFile(), ".microemulator/filesystem/e").mkdirs();
    }

    /**
     * (Re)starts the stand-in servers, which keep the logins of the last run; newerVersion makes the
     * version server announce an update
     */
    static void server(String newerVersion) throws Exception {
        java.util.Map<String, String[]> logins = new java.util.HashMap<>();
        if (server != null) {
            server.stop();
            logins.putAll(server.sessions);
        }
        // a listening socket closed while its accept thread blocks is freed a moment after stop() returns
        waitUntil(() -> {
            try {
                server = ServiceStub.start(new File("stubs/data"), newerVersion, RECEIVED);
                server.sessions.putAll(logins);
                return true;
            } catch (java.net.BindException e) {
                return false;
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
    }

    /** Starts the MIDlet, or starts it again after it has exited, and waits for its first screen */
    static SCFMidlet start() {
        SCFMidlet before = SCFMidlet.getInstance();
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--impl",
            "org.microemu.cldc.file.FileSystem", "SCFMidlet"});
        waitUntil(() -> SCFMidlet.getInstance() != before && SCFMidlet.initialized);
        midlet = SCFMidlet.getInstance();
        waitUntil(() -> current() != null && !(current() instanceof SplashCanvas), 6000);
        return midlet;
    }

    /** Chooses Exit (again while the engine is still busy) until MicroEmulator has destroyed the MIDlet */
    static void exit() {
        String label = Texts.exitLabel[SCFMidlet.language];
        waitUntil(() -> {
            if (find(current(), label) != null) {
                press(label);
            }
            pause(300);
            return org.microemu.MIDletBridge.getMIDletContext(midlet) == null;
        });
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void waitUntil(BooleanSupplier condition) {
        waitUntil(condition, 15000);
    }

    static void waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + describe(current()));
            }
            pause(50);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static String describe(Displayable d) {
        return d == null ? "none" : d.getClass().getSimpleName() + " '" + d.getTitle() + "'"
                + (d instanceof Alert ? ": " + ((Alert) d).getString() : "");
    }

    /** Waits until the stand-in's upload of a chunk waits for the lock of its message, held by the test */
    static void waitForHeldChunk() {
        waitUntil(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getValue().length > 0
                && t.getKey().getState() == Thread.State.BLOCKED && t.getValue()[0].getMethodName().equals("upload")));
    }

    /** Waits for a screen (not an alert, not the wait screen) with this title */
    static Displayable screen(String title) {
        waitUntil(() -> !(current() instanceof Alert) && title.equals(current().getTitle())
                && find(current(), Texts.cancelLabel[SCFMidlet.language]) == null);
        return current();
    }

    /** Waits for an alert and answers its text */
    static String alert() {
        waitUntil(() -> current() instanceof Alert);
        String text = ((Alert) current()).getString();
        waitUntil(() -> !(current() instanceof Alert), 5000);
        return text;
    }

    static Command find(Displayable d, String label) {
        try {
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            for (Object c : (Vector<?>) commands.invoke(d)) {
                if (((Command) c).getLabel().equals(label)) {
                    return (Command) c;
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Chooses a command of the current screen by its label, through the screen's own listener */
    static void press(String label) {
        Displayable d = current();
        Command command = find(d, label);
        if (command == null) {
            throw new AssertionError("no command '" + label + "' on " + describe(d));
        }
        try {
            Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
            listener.setAccessible(true);
            ((CommandListener) listener.invoke(d)).commandAction(command, d);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Selects the entry of the current list that starts with this text */
    static void select(String text) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).startsWith(text)) {
                list.setSelectedIndex(i, true);
                midlet.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no entry '" + text + "' in " + describe(list));
    }

    static String[] entries() {
        List list = (List) current();
        String[] entries = new String[list.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = list.getString(i);
        }
        return entries;
    }

    /** Types a value into the text field of the current form with this label */
    static void type(String label, String value) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField && label.equals(form.get(i).getLabel())) {
                ((TextField) form.get(i)).setString(value);
                return;
            }
        }
        throw new AssertionError("no field '" + label + "' on " + describe(form));
    }

    /** Logs in with the demo account from stubs/data and waits for the main menu */
    static void login(String user, String password) {
        int language = SCFMidlet.language;
        screen(Texts.appTitle[language]);
        type(Texts.usernameLabel[language], user);
        type(Texts.passwordLabel[language], password);
        press(Texts.loginLabel[language]);
    }

    /**
     * Waits for the main menu and for the engine to end its action: after a login it posts the token
     * while the menu shows already, and an action chosen before it ends is lost
     */
    static void mainMenu() {
        waitUntil(() -> current() instanceof List && Texts.appTitle[0].equals(current().getTitle()) && idle());
    }

    static boolean idle() {
        try {
            java.lang.reflect.Field engine = SCFMidlet.class.getDeclaredField("engine");
            java.lang.reflect.Field pending = Engine.class.getDeclaredField("pendingAction");
            engine.setAccessible(true);
            pending.setAccessible(true);
            return pending.getInt(engine.get(midlet)) == -1;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}

/*
 * A MIDP MIDlet that drives every screen of the program. startApp shows a splash, then creates the
 * Engine, runs it on its own thread, starts the transfer worker and sets up a one-second timer
 * that redraws the transfer list while it is on screen. All user commands arrive in commandAction,
 * which picks a handler by which Displayable sent the command. The handlers call Engine methods,
 * and answers come back through showScreen and showAlert as numeric codes. The fields screen and
 * back link the two sides: the wait form records where to return, and alerts fall back to whatever
 * screen lies underneath.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the splash, the Engine and its transfer worker, holds the settings that
 * Engine saves and loads, and shows the screens for the codes Engine passes to showScreen and
 * showAlert.
 */
public final class SCFMidlet extends MIDlet implements CommandListener {
    // settings, saved and loaded by Engine
    public static int accountType = 0;
    /**
     * 1 when the login is remembered. Prefs.hasSavedCredentials reads it, and both the login
     * checkbox and the settings form set it.
     */
    public static int rememberMode = 0;
    /**
     * Selected index of the sound setting, turned into a volume by getAlertVolume.
     */
    public static int soundLevel = 1;
    /**
     * Index into every Texts array. Commands only get labels in the new language after
     * createCommands runs again.
     */
    public static int language = 0;
    /**
     * Selected index of the image quality setting. getThumbnailSize and getPageSize are both
     * derived from it.
     */
    public static int imageQuality = 1;
    public static int alertsEnabled = 1;
    /**
     * 1 makes isDownloadAll true.
     */
    public static int autoDownload = 1;
    public static int startupMode = 0;
    // 1 sends plain recipients, any other value marks them with sms_link
    public static int recipientMode = 0;
    /**
     * Taken from the microedition.platform property, or "" when the property is absent.
     */
    public static String phoneModel = "";
    /**
     * volatile so other threads see the change. It is set as the last step of startApp.
     */
    public static volatile boolean initialized = false;
    /**
     * Loaded from resources in startApp. It is null if loading fails, since loadImage returns null
     * on error.
     */
    public static Image checkedIcon;
    public static Image uncheckedIcon;

    /**
     * Set in startApp. The static helpers check it for null because they may run before startApp.
     */
    private static SCFMidlet instance;
    private Display display;
    private Engine engine;
    private Timer timer;

    // the screen shown now (never an alert), and the one a wait screen returns to
    private Displayable screen;
    /**
     * The screen a wait form goes back to. It is used by Cancel, by showScreen code 10, and by
     * showAlert when the wait form is current.
     */
    private Displayable back;

    /**
     * Rebuilt by createCommands whenever the language changes, and compared by identity in
     * commandAction.
     */
    private Command okCommand, backCommand, exitCommand, loginCommand, registerCommand, forgotCommand;
    private Command sendCommand, cancelCommand, moreCommand, downloadCommand, deleteCommand, forwardCommand;
    private Command viewCommand, recipientsCommand, attachCommand, postCommand, draftCommand, filterCommand;
    private Command stopCommand, resumeCommand, retryCommand, yesCommand, noCommand;

    /**
     * Most of these are created anew each time they are shown. commandAction compares identities,
     * so each field must hold the instance currently on screen.
     */
    private Form waitForm, loginForm, registerForm, recoverForm, settingsForm, messageForm, composeForm;
    private List mainMenu, channelList, messageList, folderList, attachmentList, contactList, numberList;
    private List fileList, transferList;
    private TextBox filterBox;
    private Form resumeForm, updateForm;

    private TextField userField, passwordField, titleField, textField;
    private ChoiceGroup rememberChoice;
    private ChoiceGroup[] settingChoices;
    private StringItem recipientsItem, attachmentsItem;

    /**
     * Index of the channel opened for browsing. The More command and message details reuse it.
     */
    private int channelIndex;
    private int messageIndex;
    /**
     * True while the channel list is shown to choose where to post the composed message, rather
     * than for browsing.
     */
    private boolean postMode;
    /**
     * Folder shown in folderList. Type 3 is menu item 1, and types 0 and 1 are menu items 2 and 3.
     */
    private int folderType;
    /**
     * The folder message being viewed. The attachment list and attachment views read their items
     * from it.
     */
    private ContactLine viewLine;
    /**
     * Where Back on messageForm leads: messageList for channel messages, folderList for folder
     * messages.
     */
    private Displayable messageBack;
    /**
     * Attachment index last opened, so onVideoClosed can step one forward or back from it.
     */
    private int viewIndex;
    /**
     * The message being edited. Recipients and attachments are added to it directly.
     */
    private ContactLine composed;
    /**
     * Index in the draft folder (type 1) that composed came from, or -1. applyCompose removes that
     * entry once.
     */
    private int draftIndex = -1;
    /**
     * Contact name to chosen number. Keys are unique, so picking the same name again replaces its
     * number.
     */
    private Hashtable picks = new Hashtable();
    private String contactFilter = "";
    /**
     * Row of the contact whose numbers are listed in numberList.
     */
    private int detailsIndex;
    /**
     * Folder URL listed in fileList, or null while the file-system roots are listed.
     */
    private String fileFolder;
    /**
     * Lines behind the rows of transferList, index for index, so transferAction can map a row to
     * its line.
     */
    private ContactLine[] transferLines = new ContactLine[0];

    /**
     * Returns null until startApp has run.
     */
    public static SCFMidlet getInstance() {
        return instance;
    }

    /**
     * startApp is called again when the MIDlet resumes from pause. The engine check makes later
     * calls return without building everything a second time.
     */
    public final void startApp() {
        if (engine != null) {
            return;
        }
        instance = this;
        display = Display.getDisplay(this);
        // The splash goes up first, so something is on screen while icons load and the engine is
        // built.
        display.setCurrent(new SplashCanvas());
        checkedIcon = Prefs.loadImage("/checked.png");
        uncheckedIcon = Prefs.loadImage("/unchecked.png");
        String platform = System.getProperty("microedition.platform");
        phoneModel = (platform != null) ? platform : "";
        engine = new Engine(this);
        // The commands and the wait form must exist before the engine thread starts, because
        // screen methods called with its answers use them.
        createCommands();
        new Thread(engine).start();
        // When the engine reports BUSY, the worker is not started here. showMainMenu asks the
        // resume question instead, and commandAction starts the worker with the answer.
        if (engine.state != Engine.BUSY) {
            engine.startWorker(false);
        }
        // Fires every second after a one-second delay, on the Timer thread. It redraws only while
        // transferList is the current screen.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public final void run() {
                if (screen == transferList && transferList != null) {
                    refreshTransferRows();
                }
            }
        }, 1000, 1000);
        // Set last, so seeing true means every field above is ready.
        initialized = true;
    }

    public final void pauseApp() {
    }

    /**
     * Stops the refresh timer. showScreen code 11 calls this before notifyDestroyed.
     */
    public final void destroyApp(boolean unconditional) {
        if (timer != null) {
            timer.cancel();
        }
    }

    /*
     * Derived settings
     */
    public static int getAlertVolume() {
        // Each step adds 35: level 0 gives 30, 1 gives 65, 2 gives 100.
        return 30 + soundLevel * 35;
    }

    /**
     * Each step adds 32: quality 0 gives 32, 1 gives 64, 2 gives 96.
     */
    public static int getThumbnailSize() {
        return 32 + imageQuality * 32;
    }

    public static boolean isDownloadAll() {
        return autoDownload == 1;
    }

    /**
     * Higher quality means fewer items per page: quality 0 gives 10, 1 gives 7, 2 gives 4.
     */
    public static int getPageSize() {
        return 10 - 3 * imageQuality;
    }

    /**
     * The same number as getPageSize.
     */
    public static int getRange() {
        return getPageSize();
    }

    /**
     * Wakes the engine thread waiting in beginRequest for the connection lock
     */
    public static void onLockReleased() {
        if (instance != null && instance.engine != null) {
            // notifyAll may only be called while holding the engine's monitor, so it is taken
            // here.
            synchronized (instance.engine) {
                instance.engine.notifyAll();
            }
        }
    }

    /**
     * Wakes the transfer worker from a thread of its own, so that no caller's lock is held
     */
    public static void resumeSending() {
        if (instance != null && instance.engine != null) {
            // A fresh thread calls wakeWorker, so the thread calling resumeSending keeps none of
            // its locks tied up in that call.
            new Thread(new Runnable() {
                public final void run() {
                    instance.engine.wakeWorker();
                }
            }).start();
        }
    }

    /**
     * Builds every command with labels in the current language. It runs at start and after
     * settings are saved. Within a command type, the priority numbers set the order on the
     * soft-key menu.
     */
    private void createCommands() {
        okCommand = new Command(Texts.okLabel[language], Command.OK, 1);
        backCommand = new Command(Texts.backLabel[language], Command.BACK, 2);
        exitCommand = new Command(Texts.exitLabel[language], Command.EXIT, 9);
        loginCommand = new Command(Texts.loginLabel[language], Command.OK, 1);
        registerCommand = new Command(Texts.registerLabel[language], Command.SCREEN, 2);
        forgotCommand = new Command(Texts.forgotLabel[language], Command.SCREEN, 3);
        sendCommand = new Command(Texts.sendLabel[language], Command.SCREEN, 1);
        cancelCommand = new Command(Texts.cancelLabel[language], Command.CANCEL, 2);
        moreCommand = new Command(Texts.moreLabel[language], Command.SCREEN, 1);
        downloadCommand = new Command(Texts.downloadLabel[language], Command.SCREEN, 1);
        deleteCommand = new Command(Texts.deleteLabel[language], Command.SCREEN, 3);
        forwardCommand = new Command(Texts.forwardLabel[language], Command.SCREEN, 2);
        viewCommand = new Command(Texts.attachmentsLabel[language], Command.SCREEN, 1);
        recipientsCommand = new Command(Texts.recipientsLabel[language], Command.SCREEN, 2);
        attachCommand = new Command(Texts.attachLabel[language], Command.SCREEN, 3);
        postCommand = new Command(Texts.postLabel[language], Command.SCREEN, 4);
        draftCommand = new Command(Texts.draftLabel[language], Command.SCREEN, 5);
        filterCommand = new Command(Texts.filterLabel[language], Command.SCREEN, 2);
        stopCommand = new Command(Texts.stopLabel[language], Command.SCREEN, 2);
        resumeCommand = new Command(Texts.resumeLabel[language], Command.SCREEN, 3);
        retryCommand = new Command(Texts.retryLabel[language], Command.SCREEN, 4);
        yesCommand = new Command(Texts.yesLabel[language], Command.OK, 1);
        noCommand = new Command(Texts.noLabel[language], Command.CANCEL, 2);
        // The wait form only offers Cancel, which commandAction turns into engine.cancel and a
        // return to back.
        waitForm = new Form(Texts.appTitle[language]);
        waitForm.append(Texts.waitText[language]);
        waitForm.addCommand(cancelCommand);
        waitForm.setCommandListener(this);
        // Cleared so showMainMenu rebuilds the menu with the current language.
        mainMenu = null;
    }

    /**
     * Every screen change goes through here except alerts. That way screen always holds the screen
     * lying under any alert.
     */
    private void show(Displayable displayable) {
        screen = displayable;
        display.setCurrent(displayable);
    }

    private void showWait(Displayable from) {
        // Remembered so Cancel, showScreen code 10 and error alerts can return to the screen that
        // started the wait.
        back = from;
        show(waitForm);
    }

    private void notice(String text, Displayable next) {
        alert(text, AlertType.INFO, next);
    }

    private void alert(String text, AlertType type, final Displayable next) {
        final Alert alert = new Alert(Texts.appTitle[language], text, null, type);
        // Information alerts stay two seconds; errors and any other type stay three.
        alert.setTimeout(type == AlertType.INFO ? 2000 : 3000);
        // next is shown first, for setCurrent(alert, next) hides no screen, and one left unhidden
        // keeps the keys; the alert goes after it, or that screen would replace the alert at once
        show(next);
        // callSerially runs after events already queued, so the alert is set over next once next
        // is current.
        display.callSerially(new Runnable() {
            public final void run() {
                display.setCurrent(alert, next);
            }
        });
    }

    /**
     * Adds each command, makes this MIDlet the listener, and returns the same object so calls can
     * be chained.
     */
    private Displayable prepare(Displayable displayable, Command[] commands) {
        for (int i = 0; i < commands.length; i++) {
            displayable.addCommand(commands[i]);
        }
        displayable.setCommandListener(this);
        return displayable;
    }

    /**
     * Shows the screen for a code that Engine, ContactLoader or the worker passes
     * @param code screen number
     */
    public final void showScreen(int code) {
        // Codes 0 and 15 reopen login with the engine's username and notice text over it. Codes 6,
        // 7 and 12 refresh a list first and then notify over it. Codes with no case here do
        // nothing.
        switch (code) {
            case 0:
                notice(Texts.registeredText[language], showLogin(engine.getUsername(), ""));
                break;
            case 1:
                showMainMenu();
                break;
            case 2:
                showChannels();
                break;
            case 3:
                showMessages();
                break;
            case 4:
                showMessageDetails();
                break;
            case 6:
                refreshScreen();
                // screen is read after refreshScreen, which may have replaced folderList, so the
                // notice goes over the new list.
                notice(Texts.downloadDoneText[language], screen);
                break;
            case 7:
                refreshScreen();
                notice(Texts.sentText[language], screen);
                break;
            case 8:
                showContacts();
                break;
            case 10:
                // Goes back to the screen that was current before showWait.
                show(back);
                break;
            case 11:
                destroyApp(true);
                notifyDestroyed();
                break;
            case 12:
                refreshScreen();
                notice(Texts.transferFailedText[language], screen);
                break;
            case 13:
                // Shows the server URL from Engine. Any command except Exit leads back to the
                // login form.
                updateForm = new Form(Texts.appTitle[language]);
                updateForm.append(new StringItem(Texts.updateText[language], Engine.serverUrl));
                show(prepare(updateForm, new Command[] {backCommand, exitCommand}));
                break;
            case 15:
                notice(Texts.recoverySentText[language], showLogin(engine.getUsername(), ""));
                break;
            default:
                break;
        }
    }

    /**
     * Shows the text of an error code over the screen it belongs to
     * @param code error code
     */
    public final void showAlert(int code) {
        // Passing null makes the alert pick its return screen from what is shown now.
        showAlert(errorText(code), null);
    }

    public final void showAlert(String text, Displayable next) {
        if (next == null) {
            // When the wait form is current, the alert returns to the screen that started the
            // wait, so the user is not left on Wait.
            next = (screen == waitForm) ? back : screen;
        }
        alert(text, AlertType.ERROR, next);
    }

    /**
     * Codes with a text of their own get it in the current language. Any other code gets the
     * generic text with the number appended, e.g. -7 gives errorText followed by "-7".
     */
    private static String errorText(int code) {
        String[] text;
        switch (code) {
            case -1: text = Texts.error1Text; break;
            case -2: text = Texts.error2Text; break;
            case -3: text = Texts.error3Text; break;
            case -4: text = Texts.error4Text; break;
            case -5: text = Texts.error5Text; break;
            case -6: text = Texts.error6Text; break;
            case -9: text = Texts.error9Text; break;
            case -12: text = Texts.error12Text; break;
            case -13: text = Texts.error13Text; break;
            case -14: text = Texts.error14Text; break;
            case -15: text = Texts.error15Text; break;
            case -17: text = Texts.error17Text; break;
            case -18: text = Texts.error18Text; break;
            case -19: text = Texts.error19Text; break;
            case -20: text = Texts.error20Text; break;
            case -21: text = Texts.error21Text; break;
            case -22: text = Texts.error22Text; break;
            case -23: text = Texts.error23Text; break;
            case -24: text = Texts.error24Text; break;
            case -25: text = Texts.error25Text; break;
            case -26: text = Texts.error26Text; break;
            case -27: text = Texts.error27Text; break;
            case -28: text = Texts.error28Text; break;
            case -29: text = Texts.error29Text; break;
            case -30: text = Texts.error30Text; break;
            case -31: text = Texts.error31Text; break;
            case -32: text = Texts.error32Text; break;
            default: return Texts.errorText[language] + code;
        }
        return text[language];
    }

    /**
     * The end of the splash: the login form
     */
    public final void showMainScreen() {
        // When the login is remembered, the form opens filled in; otherwise it opens empty.
        if (Prefs.hasSavedCredentials()) {
            showLogin(Prefs.getSavedUser(), Prefs.getSavedPassword());
        } else {
            showLogin("", "");
        }
    }

    /**
     * Builds a new form each time. It is returned so callers can pass it to notice as the screen
     * under the alert.
     */
    private Form showLogin(String user, String password) {
        loginForm = new Form(Texts.appTitle[language]);
        userField = new TextField(Texts.usernameLabel[language], user, 32, TextField.ANY);
        passwordField = new TextField(Texts.passwordLabel[language], password, 32, TextField.PASSWORD);
        rememberChoice = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {Texts.rememberLabel[language]}, null);
        rememberChoice.setSelectedIndex(0, rememberMode == 1);
        loginForm.append(userField);
        loginForm.append(passwordField);
        loginForm.append(rememberChoice);
        show(prepare(loginForm, new Command[] {loginCommand, registerCommand, forgotCommand, exitCommand}));
        return loginForm;
    }

    /**
     * Adds one 64-character field per label row, in the current language, with the constraint at
     * the same index. constraints must have at least as many entries as labels.
     */
    private Form newForm(String title, String[][] labels, int[] constraints) {
        Form form = new Form(title);
        for (int i = 0; i < labels.length; i++) {
            form.append(new TextField(labels[i][language], "", 64, constraints[i]));
        }
        return (Form) prepare(form, new Command[] {sendCommand, backCommand});
    }

    /**
     * The main menu; on the first login after a start with interrupted transfers, asks first
     * whether to resume them, so that the worker starts with the login's authorization
     */
    private void showMainMenu() {
        // While the engine is BUSY, the question replaces the menu. commandAction sets state to 0
        // before calling here again, so the second call shows the menu.
        if (engine.state == Engine.BUSY) {
            resumeForm = new Form(Texts.appTitle[language]);
            resumeForm.append(Texts.resumeQuestionText[language]);
            show(prepare(resumeForm, new Command[] {yesCommand, noCommand}));
            return;
        }
        // Built once and reused until createCommands clears it.
        if (mainMenu == null) {
            mainMenu = new List(Texts.appTitle[language], Choice.IMPLICIT, Texts.menuItems[language], null);
            prepare(mainMenu, new Command[] {exitCommand});
        }
        show(mainMenu);
    }

    private void showChannels() {
        // The same list serves browsing and posting; only the title shows which.
        channelList = new List(postMode ? Texts.postLabel[language] : Texts.channelsTitle[language], Choice.IMPLICIT,
                engine.getChannelNames(), null);
        show(prepare(channelList, new Command[] {backCommand}));
    }

    private void showMessages() {
        ContactGroup group = engine.getChannel(channelIndex);
        messageList = new List(group.name, Choice.IMPLICIT);
        for (int i = 0; i < group.messageCount(); i++) {
            messageList.append(titleOf(group.getMessage(i)), null);
        }
        prepare(messageList, new Command[] {backCommand});
        // More is offered only when the channel group reports it has more messages.
        if (group.more) {
            messageList.addCommand(moreCommand);
        }
        show(messageList);
    }

    private void showMessageDetails() {
        // Back from these details always returns to messageList.
        ContactLine message = engine.getMessage(channelIndex, messageIndex);
        messageForm = new Form(titleOf(message));
        messageForm.append(new StringItem(Texts.creatorLabel[language], message.getCreator()));
        messageForm.append(new StringItem(Texts.createdLabel[language], message.created));
        appendContent(messageForm, message);
        messageBack = messageList;
        show(prepare(messageForm, new Command[] {downloadCommand, backCommand}));
    }

    /**
     * Each attachment appears with its name and formatted size; its thumbnail may be null.
     */
    private void appendContent(Form form, ContactLine message) {
        form.append(new StringItem(null, message.getContent()));
        for (int i = 0; i < message.getItemCount(); i++) {
            Attachment attachment = message.getItem(i);
            form.append(new ImageItem(attachment.getFileName() + " (" + ContactLine.formatSize(attachment.totalSize) + ")",
                    attachment.thumbnail, ImageItem.LAYOUT_DEFAULT, attachment.getFileName()));
        }
    }

    private static String titleOf(ContactLine line) {
        // Falls back to the list title when the message title is empty.
        return (line.getTitle().length() != 0) ? line.getTitle() : line.getListTitle();
    }

    private void showFolder(int type) {
        folderType = type;
        // Type 3 is titled with menu item 1; types 0 and 1 with items 2 and 3, the same mapping
        // menuAction uses.
        folderList = new List(Texts.menuItems[language][type == 3 ? 1 : 2 + type], Choice.IMPLICIT);
        ObjectList folder = engine.getFolder(type);
        for (int i = 0; i < folder.size; i++) {
            folderList.append(titleOf((ContactLine) folder.get(i)), null);
        }
        show(prepare(folderList, new Command[] {backCommand, deleteCommand}));
        // Send applies to the draft folder (type 1) and Forward to type 3. Other types only get
        // Back and Delete.
        if (type == 1) {
            folderList.addCommand(sendCommand);
        } else if (type == 3) {
            folderList.addCommand(forwardCommand);
        }
    }

    private void openFolderMessage(int index) {
        viewLine = engine.getFolderItem(folderType, index);
        messageForm = new Form(titleOf(viewLine));
        messageForm.append(new StringItem(Texts.creatorLabel[language], viewLine.getCreator()));
        for (int i = 0; i < viewLine.recipientCount(); i++) {
            messageForm.append(new StringItem(Texts.recipientsLabel[language], viewLine.getRecipientLabel(i) + " " + viewLine.getRecipientNumber(i)));
        }
        appendContent(messageForm, viewLine);
        messageBack = folderList;
        show(prepare(messageForm, new Command[] {backCommand}));
        // The attachments command appears only when the message has items.
        if (viewLine.getItemCount() > 0) {
            messageForm.addCommand(viewCommand);
        }
    }

    private void showAttachments() {
        attachmentList = new List(titleOf(viewLine), Choice.IMPLICIT);
        for (int i = 0; i < viewLine.getItemCount(); i++) {
            attachmentList.append(viewLine.getItem(i).getFileName(), viewLine.getItem(i).thumbnail);
        }
        show(prepare(attachmentList, new Command[] {backCommand}));
    }

    /**
     * Shows an image attachment, or plays a video one on a VideoCanvas
     */
    private void viewAttachment(int index) {
        // Video opens on a VideoCanvas whatever the file state. Images load from folder path plus
        // file name. Any other type, or an image that fails to load, gives an error alert over
        // attachmentList.
        viewIndex = index;
        Attachment attachment = viewLine.getItem(index);
        String url = attachment.getFolderPath() + attachment.getFileName();
        if (attachment.typeCode == 2) {
            VideoCanvas canvas = new VideoCanvas(viewLine, index);
            show(canvas);
            canvas.startPlayback();
            return;
        }
        Image image = (attachment.typeCode == 1) ? Prefs.loadImage(url) : null;
        if (image == null) {
            showAlert(Texts.fileMissingText[language], attachmentList);
            return;
        }
        Form form = new Form(attachment.getFileName());
        form.append(new ImageItem(null, image, ImageItem.LAYOUT_CENTER, attachment.getFileName()));
        show(prepare(form, new Command[] {backCommand}));
    }

    /**
     * Called by VideoCanvas when it closes: 0 back, 1 next, 2 previous, 3 could not be played
     */
    public final void onVideoClosed(int direction) {
        // Next and previous reopen the neighbouring attachment through viewAttachment, which picks
        // the screen for its type again.
        switch (direction) {
            case 1:
                viewAttachment(viewIndex + 1);
                break;
            case 2:
                viewAttachment(viewIndex - 1);
                break;
            case 3:
                showAlert(Texts.cannotPlayText[language], attachmentList);
                break;
            default:
                show(attachmentList);
        }
    }

    private void showCompose(ContactLine line, String title, String text) {
        // Earlier contact picks and checkmarks are cleared so they don't carry over into a new
        // message.
        composed = line;
        picks.clear();
        ContactLoader.clearChecks();
        composeForm = new Form(Texts.composeTitle[language]);
        titleField = new TextField(Texts.titleLabel[language], title, 64, TextField.ANY);
        textField = new TextField(Texts.textLabel[language], text, 1024, TextField.ANY);
        recipientsItem = new StringItem(Texts.recipientsLabel[language], "");
        attachmentsItem = new StringItem(Texts.attachmentsLabel[language], "");
        composeForm.append(titleField);
        composeForm.append(textField);
        composeForm.append(recipientsItem);
        composeForm.append(attachmentsItem);
        showComposeForm();
        prepare(composeForm, new Command[] {sendCommand, recipientsCommand, attachCommand, postCommand, draftCommand, backCommand});
    }

    private void showComposeForm() {
        // Joins recipient labels and attachment names, each followed by "; ", e.g. "Ann; Bob; ".
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < composed.recipientCount(); i++) {
            names.append(composed.getRecipientLabel(i)).append("; ");
        }
        recipientsItem.setText(names.toString());
        names = new StringBuffer();
        for (int i = 0; i < composed.getItemCount(); i++) {
            names.append(composed.getItem(i).getFileName()).append("; ");
        }
        attachmentsItem.setText(names.toString());
        show(composeForm);
    }

    /**
     * Copies the typed title and text into composed. If the message came from a draft, the draft
     * is removed once and draftIndex reset, so sending, posting or saving again doesn't remove
     * another entry.
     */
    private void applyCompose() {
        composed.setTitle(titleField.getString());
        composed.content = textField.getString();
        if (draftIndex >= 0) {
            engine.removeFromFolder(1, draftIndex);
            draftIndex = -1;
        }
    }

    private void showTransferResult(int result) {
        // A queued transfer gives a notice over the main menu. Any other result gives an error
        // over the compose form, so the message can be changed and sent again.
        if (result == Engine.QUEUED) {
            notice(Texts.queuedText[language], mainMenu);
        } else {
            showAlert(errorText(result), composeForm);
        }
    }

    private void showContacts() {
        contactList = new List(Texts.recipientsLabel[language], Choice.IMPLICIT);
        // The current filter text limits which contacts ContactLoader puts in the list.
        ContactLoader.populateList(contactList, contactFilter);
        show(prepare(contactList, new Command[] {okCommand, filterCommand, backCommand}));
    }

    /**
     * Unchecking removes the name from picks. Checking a contact with one number stores number 0
     * at once. With several numbers, numberList opens without commands, and its selection is
     * handled in commandAction.
     */
    private void toggleContact(int index) {
        ContactLoader.toggleChecked(index);
        String name = ContactLoader.getName(index);
        boolean checked = ContactLoader.isChecked(index);
        contactList.set(index, name, checked ? checkedIcon : uncheckedIcon);
        if (!checked) {
            picks.remove(name);
        } else if (ContactLoader.hasMultipleNumbers(index)) {
            detailsIndex = index;
            numberList = new List("", Choice.IMPLICIT);
            ContactLoader.showDetails(index, numberList, Texts.pickNumberText[language]);
            show(prepare(numberList, new Command[] {}));
        } else {
            picks.put(name, ContactLoader.getNumber(index, 0));
        }
    }

    /**
     * Lists the folders and files of the phone's file system, from its roots down
     */
    private void showFiles(String folder) {
        // With null, the file-system roots are listed; otherwise the entries of that folder. On
        // any error an alert over the compose form is shown and no list appears.
        fileFolder = folder;
        fileList = new List(folder == null ? Texts.attachLabel[language] : folder, Choice.IMPLICIT);
        FileConnection connection = null;
        try {
            Enumeration names;
            if (folder == null) {
                names = FileSystemRegistry.listRoots();
            } else {
                connection = (FileConnection) Connector.open(folder, Connector.READ);
                names = connection.list();
            }
            while (names.hasMoreElements()) {
                fileList.append((String) names.nextElement(), null);
            }
        } catch (Exception e) {
            showAlert(Texts.fileMissingText[language], composeForm);
            return;
        } finally {
            // Runs on the early return too, and Prefs.close ignores a null connection for the root
            // listing.
            Prefs.close(connection);
        }
        show(prepare(fileList, new Command[] {backCommand}));
    }

    private void pickFile(String name) {
        String folder = (fileFolder == null) ? "file:///" : fileFolder;
        if (name.endsWith("/")) {
            showFiles(folder + name);
            return;
        }
        composed.addItem(Prefs.typeCodeOf(name), folder, name, Prefs.sizeOf(folder + name), null);
        showComposeForm();
    }

    private void showTransfers() {
        transferList = new List(Texts.menuItems[language][4], Choice.IMPLICIT);
        // Emptied so the first refresh always rebuilds the rows.
        transferLines = new ContactLine[0];
        prepare(transferList, new Command[] {backCommand, cancelCommand, stopCommand, resumeCommand, retryCommand});
        refreshTransferRows();
        show(transferList);
    }

    /**
     * Shows each visible transfer with its status text and progress
     */
    private synchronized void refreshTransferRows() {
        // synchronized because the timer thread and the UI thread both call it.
        ObjectList lines = engine.refreshTransfers();
        ObjectList visible = new ObjectList();
        ContactLine line;
        // a cancelled line is skipped: the next visible one stands for it
        for (int i = 0; i < lines.size && (line = engine.getVisibleTransfer(i)) != null; i++) {
            if (!visible.contains(line)) {
                visible.add(line);
            }
        }
        // When the row count changes, all rows are cleared and appended again; with the same
        // count, rows are overwritten in place so the selection stays.
        if (visible.size != transferLines.length) {
            transferList.deleteAll();
        }
        transferLines = new ContactLine[visible.size];
        for (int i = 0; i < visible.size; i++) {
            line = transferLines[i] = (ContactLine) visible.get(i);
            // Progress is in permille and shown as a whole percent, e.g. 457 becomes "45%".
            String text = titleOf(line) + " " + (line.getProgressPermille() / 10) + "%\n" + line.getStatusText();
            if (i < transferList.size()) {
                transferList.set(i, text, null);
            } else {
                transferList.append(text, null);
            }
        }
    }

    private void showSettings() {
        settingsForm = new Form(Texts.menuItems[language][6]);
        // The order here must match the indices read back in saveSettingsForm and the rows of
        // Texts.settingLabels and settingValues.
        int[] values = {alertsEnabled, soundLevel, language, imageQuality, autoDownload, rememberMode};
        settingChoices = new ChoiceGroup[values.length];
        for (int i = 0; i < values.length; i++) {
            settingChoices[i] = new ChoiceGroup(Texts.settingLabels[language][i], Choice.EXCLUSIVE, Texts.settingValues[language][i], null);
            settingChoices[i].setSelectedIndex(values[i], true);
            settingsForm.append(settingChoices[i]);
        }
        show(prepare(settingsForm, new Command[] {okCommand, backCommand}));
    }

    /**
     * Each setting stores the selected index. createCommands then relabels the commands in the
     * possibly new language and clears the main menu, so showMainMenu rebuilds it.
     */
    private void saveSettingsForm() {
        alertsEnabled = settingChoices[0].getSelectedIndex();
        soundLevel = settingChoices[1].getSelectedIndex();
        language = settingChoices[2].getSelectedIndex();
        imageQuality = settingChoices[3].getSelectedIndex();
        autoDownload = settingChoices[4].getSelectedIndex();
        rememberMode = settingChoices[5].getSelectedIndex();
        createCommands();
        showMainMenu();
    }

    private void login() {
        // Unchecking the box also clears the remembered user and password.
        rememberMode = rememberChoice.isSelected(0) ? 1 : 0;
        Prefs.setSavedUser(rememberMode == 1 ? userField.getString() : "");
        Prefs.setSavedPassword(rememberMode == 1 ? passwordField.getString() : "");
        // The wait form goes up before the request, so an answer arriving at once is not covered
        // by it.
        showWait(loginForm);
        engine.authenticateBasic(userField.getString(), passwordField.getString());
    }

    /**
     * Item 0 browses channels, 1 opens folder 3, 2 and 3 open folders 0 and 1, 4 transfers, 5 a
     * new message, 6 settings; any other index shuts down.
     */
    private void menuAction(int index) {
        switch (index) {
            case 0:
                postMode = false;
                showWait(mainMenu); // before the request: the engine may answer at once
                // A result of 0 means the channels can be shown now; any other result leaves the
                // wait form up.
                if (engine.ensureChannels() == 0) {
                    showChannels();
                }
                break;
            case 1:
                showFolder(3);
                break;
            case 2:
            case 3:
                showFolder(index - 2);
                break;
            case 4:
                showTransfers();
                break;
            case 5:
                // A new message has no draft behind it.
                draftIndex = -1;
                showCompose(new ContactLine("", engine.getUsername(), "", ""), "", "");
                break;
            case 6:
                showSettings();
                break;
            default:
                engine.requestShutdown();
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // Non-list screens get -1, and empty lists give -1 as well.
        int index = (d instanceof List) ? ((List) d).getSelectedIndex() : -1;
        // Checked first, so Exit works the same on every screen.
        if (c == exitCommand) {
            engine.requestShutdown();
        } else if (d == waitForm) {
            engine.cancel();
            show(back);
        } else if (d == resumeForm) {
            // The state is cleared before showMainMenu so the question is not asked again. Yes
            // resumes the interrupted transfers; No starts the worker without them.
            engine.state = 0;
            showMainMenu();
            engine.startWorker(c == yesCommand);
        } else if (d == loginForm) {
            if (c == loginCommand) {
                login();
            } else if (c == registerCommand) {
                // Ten constraints, one per registration field in order. The count must match
                // Texts.registerLabels.
                registerForm = newForm(Texts.registerLabel[language], Texts.registerLabels, new int[] {TextField.ANY,
                        TextField.ANY, TextField.ANY, TextField.PHONENUMBER, TextField.EMAILADDR, TextField.ANY,
                        TextField.ANY, TextField.ANY, TextField.ANY, TextField.PASSWORD});
                show(registerForm);
            } else {
                recoverForm = newForm(Texts.forgotLabel[language], Texts.recoverLabels, new int[] {TextField.ANY,
                        TextField.ANY, TextField.ANY});
                show(recoverForm);
            }
        } else if (d == registerForm || d == recoverForm) {
            if (c == backCommand) {
                show(loginForm);
                return;
            }
            // Reads every item as a TextField, which holds because newForm appends nothing else.
            String[] values = new String[((Form) d).size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = ((TextField) ((Form) d).get(i)).getString();
            }
            // Cancel on the wait form returns to this form.
            showWait(d);
            if (d == registerForm) {
                engine.registerUser(values);
            } else {
                engine.recoverPassword(values);
            }
        } else if (d == updateForm) {
            show(loginForm);
        } else if (d == mainMenu) {
            menuAction(index);
        } else if (d == settingsForm) {
            if (c == okCommand) {
                saveSettingsForm();
            } else {
                showMainMenu();
            }
        } else if (d == channelList) {
            if (c == backCommand) {
                if (postMode) {
                    showComposeForm();
                } else {
                    showMainMenu();
                }
            } else if (postMode) {
                // The post request goes out once; postMode is reset first so the next channel list
                // browses again.
                postMode = false;
                showTransferResult(engine.startChannelTransfer(composed, index));
            } else {
                channelIndex = index;
                showWait(channelList);
                // Page 0 opens the channel; More asks for page 1 of the same channel.
                engine.requestMessages(index, 0);
            }
        } else if (d == messageList) {
            if (c == backCommand) {
                show(channelList);
            } else if (c == moreCommand) {
                showWait(messageList);
                engine.requestMessages(channelIndex, 1);
            } else {
                messageIndex = index;
                showWait(messageList);
                // A result of 0 means the message is ready and shown now; otherwise the wait form
                // stays up.
                if (engine.downloadMessage(channelIndex, index) == 0) {
                    showMessageDetails();
                }
            }
        } else if (d == messageForm) {
            if (c == downloadCommand) {
                // Queues the shown message through queueUpload and reports the result over this
                // form.
                int result = engine.queueUpload(engine.getMessage(channelIndex, messageIndex));
                if (result == Engine.QUEUED) {
                    notice(Texts.queuedText[language], messageForm);
                } else {
                    showAlert(errorText(result), messageForm);
                }
            } else if (c == viewCommand) {
                showAttachments();
            } else {
                show(messageBack);
            }
        } else if (d == folderList) {
            if (c == backCommand) {
                showMainMenu();
            } else if (index < 0) {
                return;
            } else if (c == deleteCommand) {
                engine.removeFromFolder(folderType, index);
                showFolder(folderType);
            } else if (c == forwardCommand) {
                ContactLine line = engine.getFolderItem(3, index);
                draftIndex = -1;
                // Forwarding edits a copy with its items, so the stored message stays as it is.
                showCompose(line.cloneWithItems(), titleOf(line), line.getContent());
            } else if (c == sendCommand) {
                ContactLine line = engine.getFolderItem(1, index);
                draftIndex = index;
                // Sending a draft edits the stored line itself, and draftIndex lets applyCompose
                // remove it from the folder.
                showCompose(line, line.getTitle(), line.getContent());
            } else {
                openFolderMessage(index);
            }
        } else if (d == attachmentList) {
            if (c == backCommand) {
                show(messageForm);
            } else if (index >= 0) {
                viewAttachment(index);
            }
        } else if (d == composeForm) {
            composeAction(c);
        } else if (d == contactList) {
            if (c == filterCommand) {
                filterBox = new TextBox(Texts.filterLabel[language], contactFilter, 32, TextField.ANY);
                show(prepare(filterBox, new Command[] {okCommand, backCommand}));
            } else if (c == okCommand) {
                // The recipients are rebuilt from picks alone. Hashtable order decides the order
                // they are added in.
                composed.recipients = null;
                for (Enumeration names = picks.keys(); names.hasMoreElements();) {
                    String name = (String) names.nextElement();
                    composed.addRecipient(name, (String) picks.get(name));
                }
                showComposeForm();
            } else if (c == backCommand) {
                showComposeForm();
            } else if (index >= 0) {
                toggleContact(index);
            }
        } else if (d == numberList) {
            // With no selection the index is -1, so the first number is taken.
            picks.put(ContactLoader.getName(detailsIndex), ContactLoader.getNumber(detailsIndex, Math.max(index, 0)));
            show(contactList);
        } else if (d == filterBox) {
            if (c == okCommand) {
                // The filter changes only on OK; Back shows the list again with the old filter.
                contactFilter = filterBox.getString();
            }
            showContacts();
        } else if (d == fileList) {
            if (c == backCommand) {
                showComposeForm();
            } else if (index >= 0) {
                pickFile(fileList.getString(index));
            }
        } else if (d == transferList) {
            transferAction(c, index);
        } else {
            // an attachment's own screen
            show(attachmentList);
        }
    }

    private void composeAction(Command c) {
        if (c == sendCommand) {
            if (!composed.hasRecipients()) {
                showAlert(Texts.noRecipientsText[language], composeForm);
                return;
            }
            applyCompose();
            showTransferResult(engine.startTransfer(composed, composed.items));
        } else if (c == recipientsCommand) {
            // Loading starts here; showScreen code 8 shows the contact list.
            new ContactLoader().startLoading();
        } else if (c == attachCommand) {
            showFiles(null);
        } else if (c == postCommand) {
            applyCompose();
            // A post goes to a channel, so any chosen recipients are dropped.
            composed.recipients = null;
            postMode = true;
            showWait(composeForm); // before the request: the engine may answer at once
            if (engine.ensureChannels() == 0) {
                showChannels();
            }
        } else if (c == draftCommand) {
            applyCompose();
            // The draft is saved after applyCompose has removed the draft it came from, so a draft
            // is replaced rather than copied.
            engine.saveDraft(composed);
            notice(Texts.draftSavedText[language], mainMenu);
        } else {
            showMainMenu();
        }
    }

    private void transferAction(Command c, int index) {
        if (c == backCommand) {
            showMainMenu();
            return;
        }
        // The selected row can lie outside transferLines when the list changed between the last
        // refresh and the command.
        if (index < 0 || index >= transferLines.length) {
            return;
        }
        ContactLine line = transferLines[index];
        if (c == cancelCommand) {
            engine.cancelTransfer(line);
        } else if (c == stopCommand) {
            engine.stopUploadIfActive(line);
        } else if (c == resumeCommand) {
            engine.resumeDownload(line);
        } else if (c == retryCommand) {
            engine.retryFailed(line);
        }
        // Rows are redrawn at once rather than waiting for the timer.
        refreshTransferRows();
    }

    /**
     * Rebuilds the folder or transfers list shown now, after a transfer has ended
     */
    private void refreshScreen() {
        // A folder list is rebuilt and becomes the new screen, a transfer list is updated in
        // place, and any other screen is left alone.
        if (screen == folderList && folderList != null) {
            showFolder(folderType);
        } else if (screen == transferList && transferList != null) {
            refreshTransferRows();
        }
    }
}

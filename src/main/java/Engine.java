/*
 * Coordinates a mobile client's account actions, channel browsing and queued message transfers,
 * and keeps settings and message folders in RMS record stores. Public request methods such as
 * authenticate, registerUser, ensureChannels and downloadMessage only store their inputs and post
 * one action code through setPendingAction. The run loop, on whichever thread executes it, waits
 * on this object's monitor, dispatches the code to a do method, then resets it to -1, so one
 * network action is pending at a time. Each network step brackets its HttpClient calls with
 * beginRequest and endRequest, which take and release lock 2, and reports through notifyStatus or
 * notifyError, which show screen 10 instead after cancel. The transfers list is shared with a
 * MessageSender worker that is woken after changes; it is guarded by synchronizing on the list,
 * and moves between lists are written through saveTransfer and deleteTransfer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.microedition.media.Manager;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Implements Runnable so account and channel actions run on the thread that executes run, while
 * callers on other threads only post action codes.
 */
public final class Engine implements Runnable {
    /**
     * Keeps run looping; it is static, so clearing it in shutdown stops the run loop of every
     * Engine, and volatile so a loop on another thread sees the change on its next check.
     */
    private static volatile boolean alive = false;
    /**
     * True from the start of beginRequest, including the time spent waiting for the lock, until
     * endRequest or cancel clears it.
     */
    public volatile boolean busy = false;
    private SCFMidlet midlet;
    private MessageSender sender;
    private Thread senderThread;
    /**
     * Holds one action code or -1 for none; setPendingAction only fills it when it is -1, and run
     * puts it back to -1 after each dispatch, so a request posted while another is pending is
     * dropped.
     */
    private int pendingAction;
    private ObjectList transfers;
    /**
     * Running sum of totalSize over messages accepted by queueUpload, lowered again by
     * requeueFirst; compared with Prefs.getQuota before each new acceptance.
     */
    private long bytesQueued;
    private ObjectList channels;
    private ObjectList inbox;
    private ObjectList sent;
    private ObjectList drafts;
    private String username;
    private String password;
    /**
     * Registration input by position: 0 first name, 1 last name, 2 postcode, 3 phone number, 4
     * email, 5 gender, 6 birthdate, 7 parent acceptance, 8 username, 9 password, as read by
     * buildRegistrationBody and doRegisterUser.
     */
    private String[] registerFields;
    /**
     * Recovery input by position: 0 username, 1 first name, 2 last name; buildRecoveryBody reads
     * these three.
     */
    private String[] recoveryFields;
    /**
     * Set to FIRST_RUN when no settings could be loaded and to BUSY when a restored transfer is
     * not in the error status; otherwise it keeps its default 0.
     */
    public int state;
    public static final int FIRST_RUN = 1;
    public static final int BUSY = 2;
    /**
     * Returned by ensureChannels and requestMessages when the answer arrives later through a
     * screen change; both share -10, the literal downloadMessage also returns.
     */
    public static final int FETCHING_CHANNELS = -10;
    public static final int FETCHING_MESSAGES = -10;
    /**
     * Action codes stored in pendingAction and dispatched by run. LOGIN, FETCH_CHANNELS,
     * DOWNLOAD_MESSAGES and DOWNLOAD_DETAILS are also passed to notifyStatus as the screen index
     * shown on success.
     */
    private static final int AUTHENTICATION = 7;
    private static final int LOGIN = 1;
    private static final int DOWNLOAD_MESSAGES = 3;
    private static final int AUTHENTICATION_BASIC = 10; 
    private static final int AUTHENTICATE_USER = 8;
    private static final int DOWNLOAD_DETAILS = 4; 
    private static final int REGISTRATION = 0;
    private static final int RECOVER_PASSWORD = 9;
    private static final int FETCH_CHANNELS = 2;
    private static final int SHUTDOWN = 6;

    /*
     * Codes for Return type
     */
    public static final int QUEUED = 0;
    /**
     * QUOTA_EXCEEDED, MESSAGE_LIMIT_EXCEEDED, ALREADY_SENT, ALREADY_DOWNLOADED and NO_ATTACHMENTS
     * are returned by queueUpload; INVALID_FILE_TYPE comes from startChannelTransfer and
     * startTransfer when canStart is false.
     */
    public static final int QUOTA_EXCEEDED = -3;
    static final int MESSAGE_LIMIT_EXCEEDED = -4;
    private static final int ALREADY_SENT = -5;
    private static final int ALREADY_DOWNLOADED = -6;
    public static final int INVALID_FILE_TYPE = -22;
    private static final int NO_ATTACHMENTS = -25;
    /**
     * Upper bound on the transfers list size checked by queueUpload; entries of any status count,
     * cancelled ones included, until they are removed from the list.
     */
    public static final int MAX_MESSAGES = 5;

    // input data
    private int channelIndex;
    /**
     * Indexes copied from the public request methods so the worker can read them when run
     * dispatches the action; messageStart holds the requested page.
     */
    private int messageIndex;
    private int messageStart;
    /**
     * Filled by parseHashToken from the login response: hash becomes the credential for later
     * requests and token is posted back by doAuthenticateUser.
     */
    private String hash;
    private String token;
    /**
     * Set by cancel and read by notifyError and notifyStatus, which then show screen 10 instead of
     * the result; doDownload and loadThumbnail also stop thumbnail work when it is set, and run
     * clears it after each action.
     */
    private boolean cancelled;
    public static String serverUrl = "http://download.example";
    /**
     * Path and query requested by fetchServerUrl before each login variant.
     */
    private static final String FETCH_URL_PATH = "/?id=J2ME_Nokia_5300&version=v0.3.0";

    // request paths and parameters
    private static final String SCF_PATH = "/login";
    /**
     * Used as the request path and, after GET:, as the input of the second digest hash in
     * sendDigestResponse; the uri written into that header is SCF_PATH plus a slash, the same
     * text.
     */
    private static final String LOGIN_PATH = SCF_PATH + "/";
    private static final String CHANNELS_PATH = "/channels/";
    private static final String REGISTER_PATH = "/register/";
    private static final String RESET_PASSWORD_PATH = "/reset/";
    /**
     * Appended to an attachment's path stem, followed by SCFMidlet.getThumbnailSize(), to form the
     * thumbnail request in loadThumbnail.
     */
    private static final String THUMBNAIL_PARAMETERS = "?method=thumbnail&size=";
    /**
     * Query appended to a message URL in doDownload when the message details are requested.
     */
    public static final String RESOLUTION_WALLET = "?vif=3gp&vir=176x144&imf=png&imr=240x320";

    /**
     * Marks the running action as cancelled and runs endRequest on the caller's thread, clearing
     * busy and releasing lock 2 without waiting for the worker to reach its own endRequest; the
     * worker then sees the flag in notifyError or notifyStatus.
     */
    public final void cancel() {
        this.cancelled = true;
        endRequest();
    }

    /**
     * Creates every list and credential field before calling initialize, which fills them from the
     * record stores; loadTransfers skips a null list, so this order matters.
     */
    public Engine(SCFMidlet midlet) {
        this.midlet = midlet;
        username = "";
        password = "";
        hash = "";
        token = "";
        transfers = new ObjectList();
        bytesQueued = 0;
        pendingAction = -1;
        channels = new ObjectList();
        inbox = new ObjectList();
        sent = new ObjectList();
        drafts = new ObjectList();
        initialize();
    }

    /**
     * Restores settings and folders, then derives state: loadSettings first, falling back to
     * defaults that are written at once, then the four folders, then the check for pending
     * transfers, and last the MessageSender, whose thread is created here but not started.
     */
    private void initialize() {
	    // Try loading saved settings
        if (!loadSettings()) {
            // Otherwise use default values
            String locale = System.getProperty("microedition.locale");
            // Only a locale beginning with fi picks language 1; any other value or a missing
            // property leaves SCFMidlet.language as it is.
            if (locale != null && locale.startsWith("fi")) {
                SCFMidlet.language = 1;
            }
            SCFMidlet.startupMode = 0;
            // Writing the defaults right away creates record 1, so the next start finds saved
            // settings and skips this first-run path.
            saveSettings();
            state = FIRST_RUN;
        }

        // Load saved folders and transfers
        loadTransfers("inbox", inbox);
        loadTransfers("sent", sent);
        loadTransfers("drafts", drafts);
        loadTransfers("transfers", transfers);
        
        // Check if there are any unfinished transfers
        for (int i = 0; i < transfers.size; i++) {
            // One entry in any status other than STATUS_ERROR is enough and the loop stops there;
            // loadTransfers passes interrupted instead of saved transferring, ready and error
            // statuses to setStatus, so restored entries normally pass this test.
            if (((ContactLine) transfers.get(i)).status != ContactLine.STATUS_ERROR) {
                state = BUSY;
                break;
            }
        }

        // Created here but started only by startWorker.
        sender = new MessageSender(this);
        senderThread = new Thread(sender);
    }

    /**
     * Optionally returns interrupted transfers, such as those restored by loadTransfers, to
     * STATUS_READY, then starts the sender thread if the sender reports it is not running, and
     * wakes it.
     */
    public final void startWorker(boolean resumeFailedDownloads) {
        if (resumeFailedDownloads) {
            for (int i = 0; i < transfers.size; i++) {
                ContactLine line;
                if ((line = (ContactLine) transfers.get(i)).status == ContactLine.STATUS_INTERRUPTED) {
                    line.setStatus(ContactLine.STATUS_READY);
                }
            }
        }
        // Calling start twice on the same Thread throws IllegalThreadStateException, so the
        // running flag is checked first.
        if (!sender.running) senderThread.start();
        sender.wakeUp();
    }

    /**
     * Queues SHUTDOWN for the run thread; if another action is still pending, setPendingAction
     * refuses it and the result is ignored here.
     */
    public final void requestShutdown() {
        setPendingAction(SHUTDOWN);
    }

    /**
     * Stops the run loop after the current pass, cancels and interrupts the sender and saves
     * settings. The catch swallows any failure so screen 11 is shown regardless; when reached
     * through SHUTDOWN it runs on the run thread itself.
     */
    public final void shutdown() {
        try {
            alive = false;
            sender.cancel();
            saveSettings();
            if (senderThread.isAlive()) senderThread.interrupt();
        } catch (Exception e) {}

        midlet.showScreen(11);
    }

    /**
     * Worker loop: sleeps while no action is pending, dispatches the code to its do method, then
     * clears cancelled and pendingAction. For example authenticate stores 7 and notifies, wait
     * returns, doAuthenticate runs, and pendingAction goes back to -1 so the next request is
     * accepted.
     */
    public final void run() {
        alive = true;
        while (alive) {
            synchronized (this) {
                // The check and the wait happen while holding the monitor setPendingAction also
                // holds, so a notify sent before the worker reaches wait cannot be missed; an
                // interrupt ends the wait and falls through to the default case when nothing is
                // pending.
                if (pendingAction == -1) {
                    try {
                        wait();
                    } catch (InterruptedException e) {}
                }
            }

            // pendingAction is read outside the lock; setPendingAction cannot replace it here
            // because it only writes when the value is -1.
            switch (pendingAction) {
                case AUTHENTICATE_USER:
                    doAuthenticateUser();
                    break;
                case AUTHENTICATION:
                    doAuthenticate();
                    break;
                case RECOVER_PASSWORD:
                    doRecoverPassword();
                    break;
                case AUTHENTICATION_BASIC:
                    doBasicAuthenticate();
                    break;
                case LOGIN:
                    doLogin();
                    break;
                case REGISTRATION:
                    doRegisterUser();
                    break;
                case FETCH_CHANNELS:
                    doFetchChannels();
                    break;
                case DOWNLOAD_MESSAGES:
                    doFetchMessages();
                    break;
                case DOWNLOAD_DETAILS:
                    doDownload();
                    break;
                case SHUTDOWN:
                    shutdown();
                    break;
                default:
                    break;
            }
            // Cleared after every action, so a cancel that arrives after the result was shown does
            // not carry over to the next request.
            cancelled = false;
            pendingAction = -1;
        }
    }

    /**
     * Sets network busy status and acquires the connection lock for current request
     */
    private void beginRequest() {
        // busy is set before the lock is obtained, so the engine already reads as busy while it is
        // still waiting.
        busy = true;
        synchronized (this) {
            // wait until the connection lock is obtained
            while (!HttpClient.acquireLock(2)) {
                try {
                    wait();
                } catch (InterruptedException e) {}
            }
        }
    }

    /**
     * Clears busy status and releases the connection lock
     */
    private void endRequest() {
        // Called from cancel as well as after each request, so the lock may be released from a
        // thread other than the worker.
        busy = false;
        // release lock for other transfers
        HttpClient.releaseLock(2);
    }

    /**
     * Gets count of transfers
     * @return count of transfers
     */
    private int transferCount() {
        // Counts every entry in the transfers list, whatever its status; queueUpload compares it
        // with MAX_MESSAGES.
        return transfers.size;
    }

    /**
     * Looks if there is any ongoing or pending transfers
     * @return true if busy
     */
    public final boolean isIdle() {
        if (sender.isIdle()) {
            return false;
        }
        return true;
    }

    /**
     * Refreshes each transfer and returns the transfer list
     * @return list
     */
    public final ObjectList refreshTransfers() {
        // checkRetryExpired runs for each entry under the list lock; the list returned is the live
        // one, not a copy, so callers that iterate it later are not covered by that lock.
        synchronized (transfers) {
            for (int i = 0; i < transfers.size; i++) {
                ((ContactLine) transfers.get(i)).checkRetryExpired();
            }
        }
        return transfers;
    }

    /**
     * Gets an element from transfer list if it (or subsequent) is not cancelled
     * @param index index of transfer message
     * @return object
     */
    public final ContactLine getVisibleTransfer(int index) {
        // Scans from index to the end and returns the first entry not marked cancelled. For
        // statuses ready, cancelled, ready, index 1 returns the entry at position 2; null comes
        // back when index is past the end or every later entry is cancelled.
        synchronized (transfers) {
            for (int i = index; i < transfers.size; i++) {
                if (((ContactLine) transfers.get(i)).status != ContactLine.STATUS_CANCELLED) {
                    return (ContactLine) transfers.get(i);
                }
            }
            return null;
        }
    }

    /**
     * Adds a message to drafts and saves it
     * @param line ContactLine-object
     */
    public final void saveDraft(ContactLine line) {
        // saveTransfer also stores the new record id in line.recordId, which deleteTransfer needs
        // later to remove this draft.
        drafts.add(line);
        saveTransfer("drafts", line);
    }

    /**
     * Moves the first transfer back to the inbox and frees its quota
     */
    public final void requeueFirst() {
        // Finishes the entry at index 0, where nextQueued swapped it before handing it out, and
        // moves it into the inbox. Attachments are marked, the list entry, the inbox entry and
        // both record stores are updated under the transfers lock, and the queued byte count is
        // reduced.
        ContactLine line;
        synchronized (transfers) {
            line = (ContactLine) transfers.removeAt(0);

            line.resolveFileNames();
            line.cacheImages();
            for (int i = 0; i < line.getItemCount(); i++) {
                Attachment attachment = line.getItem(i);
                // Attachments that are neither ready nor complete keep their current state.
                if (attachment.isReady() || attachment.isComplete()) {
                    attachment.state = Attachment.STATE_DOWNLOADED;
                }
            }

            // Removing an equal entry first keeps the inbox free of a duplicate and makes this
            // message the last element, which getLastInbox returns.
            if (inbox.contains(line)) {
                inbox.remove(line);
            }
            inbox.add(line);
            // The delete must come before saveTransfer, because saveTransfer overwrites
            // line.recordId with the id of the new inbox record and the transfers record could
            // then no longer be found.
            deleteTransfer("transfers", line); // remove from transfers

            // Update saved status
            saveTransfer("inbox", line);
            // Balances the increase made by queueUpload when the message was accepted.
            bytesQueued -= line.totalSize;
        }

        // Screen 6 and the three short tones come after the lock is released; the wake lets the
        // sender look for the next ready transfer.
        notifyStatus(6);

        playAlert(0);
        sender.wakeUp();
    }

    /**
     * Plays an alert tone sequence if alerts are enabled
     * @param tone 0 = three short tones, 1 = two longer tones
     */
    public final void playAlert(int tone) {
        // alertsEnabled 0 turns all tones off; any other value plays them at
        // SCFMidlet.getAlertVolume().
        if (SCFMidlet.alertsEnabled == 0) {
            return;
        }
        int volume = SCFMidlet.getAlertVolume();
        // Manager.playTone takes a MIDI note number, a duration in milliseconds and a volume; tone
        // 0 plays one note three times for 50 ms with 30 ms sleeps between, tone 1 a lower note
        // twice for 100 ms, other values nothing. Exceptions are swallowed, so a device without
        // tone support stays silent.
        if (tone == 0) {
            try {
                Manager.playTone(84, 50, volume);
                Thread.sleep(30);
                Manager.playTone(84, 50, volume);
                Thread.sleep(30);
                Manager.playTone(84, 50, volume);
            } catch (Exception e) {}
        } else if (tone == 1) {
            try {
                Manager.playTone(77, 100, volume);
                Thread.sleep(30);
                Manager.playTone(77, 100, volume);
            } catch (Exception e) {}
        }
    }

    /**
     * Moves the first transfer to sent messages
     */
    public final void markSent() {
        // Like requeueFirst, acts on index 0, the entry nextQueued last handed out, and deletes
        // the transfers record before saveTransfer assigns the new id in the sent store;
        // bytesQueued is left unchanged.
        ContactLine line;
        synchronized (transfers) {
            line = (ContactLine) transfers.removeAt(0); // add to sent and save
            sent.add(line);
            deleteTransfer("transfers", line);
            saveTransfer("sent", line);
        }
        notifyStatus(7);
        playAlert(0);
        sender.wakeUp();
    }

    /**
     * Shows the done status and plays the finishing tone
     */
    public final void playDoneTone() {
        // Shows screen 12, plays the two longer tones and wakes the sender; no list or store is
        // changed.
        notifyStatus(12);
        playAlert(1);
        sender.wakeUp();
    }

    /**
     * Starts a new transfer to a channel
     * @param message object
     * @param channelIndex selected channel
     * @return 0 or error code
     */
    public final int startChannelTransfer(ContactLine message, int channelIndex) {
        // Only canStart is checked: the limit, quota and status checks of queueUpload do not
        // apply. channelIndex must be a valid position in the channels list, whose url becomes the
        // upload target.
        if (!message.canStart()) {
            return INVALID_FILE_TYPE;
        }
        message.channelUrl = ((ContactGroup) channels.get(channelIndex)).url;
        message.direction = ContactLine.UPLOAD;
        enqueue(message);
        return QUEUED;
    }

    /**
     * Starts a new transfer with the given attachments
     * @param message object
     * @param attachments list of attached files
     * @return queued or error code
     */
    public final int startTransfer(ContactLine message, ObjectList attachments) {
        // Replaces the message's item list with the given list reference, then queues the message
        // as an upload; returns INVALID_FILE_TYPE when canStart is false.
        if (!message.canStart()) {
            return INVALID_FILE_TYPE;
        }
        message.items = attachments;
        message.direction = ContactLine.UPLOAD;
        enqueue(message);
        return QUEUED;
    }

    /**
     * Queues a message for upload
     * @param message object
     * @return 0 or error code
     */
    public final int queueUpload(ContactLine message) {
        // Checks run in a fixed order and the first failure decides the result. A message without
        // items is not queued at all: it is marked completed, appended to the inbox and saved
        // there, and NO_ATTACHMENTS is returned.
        if (message.getItemCount() == 0) {
            message.setStatus(ContactLine.STATUS_COMPLETED);
            inbox.add(message);
            saveTransfer("inbox", message);
            return NO_ATTACHMENTS;
        }

        // Five entries already in the list, in any status, refuse a sixth.
        if (transferCount() >= MAX_MESSAGES) {
            return MESSAGE_LIMIT_EXCEEDED;
        }

        if (message.status == ContactLine.STATUS_COMPLETED) {
            return ALREADY_SENT;
        }

        // These three statuses mean the message is already in the transfer cycle; resumeDownload
        // and retryFailed handle the interrupted and error cases.
        if ((message.status == ContactLine.STATUS_INTERRUPTED) || (message.status == ContactLine.STATUS_TRANSFERRING) || (message.status == ContactLine.STATUS_ERROR)) {
            return ALREADY_DOWNLOADED;
        }

        // With a quota of 1000 and 700 bytes queued, a 400-byte message gives 1100 and is refused;
        // a 300-byte one gives exactly 1000, passes, and raises bytesQueued to 1000.
        if (message.totalSize + bytesQueued > Prefs.getQuota()) {
            return QUOTA_EXCEEDED;
        }
        // The size is counted before enqueue; requeueFirst subtracts it once the transfer
        // finishes.
        bytesQueued += message.totalSize;
        message.direction = ContactLine.DOWNLOAD;
        message.prepareFiles();
        enqueue(message);
        return QUEUED;
    }

    public final void wakeWorker() {
        sender.wakeUp();
    }

    /**
     * Used to enqueue message to sender thread
     * @param message
     */
    private void enqueue(ContactLine message) {
        // Marks the message ready even if it is already queued, so enqueueing again resets its
        // status; the contains check keeps the list and the transfers store free of a second copy.
        message.setStatus(ContactLine.STATUS_READY);

        synchronized (transfers) {
            if (!transfers.contains(message)) {
                transfers.add(message);
                // Deletes the message's inbox record by its current recordId before saveTransfer
                // gives it a new id in the transfers store; in the reverse order the delete would
                // use the new id.
                deleteTransfer("inbox", message);
                saveTransfer("transfers", message);
            }
        }

        // Only an idle sender is woken here.
        if (sender.isIdle()) {
            sender.wakeUp();
        }
    }

    /**
     * Gets next queued message
     * @return object
     */
    public final ContactLine nextQueued() {
        // Returns the first entry in STATUS_READY after swapping it to index 0, because
        // requeueFirst and markSent remove index 0 when that transfer ends. Example: statuses
        // error, ready become ready, error and the former second entry is returned. Null means
        // nothing is ready.
        synchronized (transfers) {
            for (int i = 0; i < transfers.size; i++) {
                if (((ContactLine) transfers.get(i)).status == ContactLine.STATUS_READY) {
                    if (i != 0) {
                        transfers.swap(0, i);
                    }
                    return (ContactLine) transfers.get(0);
                }
            }
            return null;
        }
    }

    /**
     * Cancels currently active upload
     * @param message, object to be canceled
     */
    public final void stopUploadIfActive(ContactLine message) {
        // Only a message currently transferring triggers requestStop; any other status is ignored.
        if (message.status == ContactLine.STATUS_TRANSFERRING) {
	        sender.requestStop();
        }
    }

    /**
     * Only an interrupted message is switched back to ready; the change is made in memory and not
     * written to the store.
     */
    public final void resumeDownload(ContactLine line) {
        if (line.status == ContactLine.STATUS_INTERRUPTED) {
            line.setStatus(ContactLine.STATUS_READY); // resume download
            if (sender.isIdle()) {
                sender.wakeUp();
            }
        }
    }

    /**
     * Drops the message from the transfers list and deletes its files when it was a download; the
     * record stores are not touched, and nothing happens if the message is not in the list.
     */
    public final void finishTransfer(ContactLine line) {
        synchronized (transfers) {
            ContactLine existing;
            if ((existing = (ContactLine) transfers.remove(line)) != null) {
	            if (existing.direction == ContactLine.DOWNLOAD) {
	                existing.deleteFiles();
                }
            }
        }
    }

    /**
     * Cancels active download and removes attachments
     * @param folder channel index of the message
     * @param index of the message in the channel
     */
    public final void cancelMessage(int folder, int index) {
        // Resolves the message through the channel list, so both indexes must be valid there.
        cancelTransfer(getMessage(folder, index));
    }

    /**
     * Cancels active download and removes attachments
     * @param message object
     */
    public final void cancelTransfer(ContactLine message) {
        // A transferring message stays in the list, marked cancelled, and the sender is asked to
        // defer it; getVisibleTransfer skips such entries. Any other message is removed from the
        // list, its download files deleted, and marked cancelled. In both cases its transfers
        // record is deleted.
        synchronized (transfers) {
            if (message.status == ContactLine.STATUS_TRANSFERRING) {
                message.setStatus(ContactLine.STATUS_CANCELLED);
		        // request stop for current transfer
                sender.requestDefer();
            } else {
		        // remove from transfers
                ContactLine existing;
                if ((existing = (ContactLine) transfers.remove(message)) != null) {
                    if (existing.direction == ContactLine.DOWNLOAD) {
                        existing.deleteFiles();
                    }
                }
                message.setStatus(ContactLine.STATUS_CANCELLED);
            }
            deleteTransfer("transfers", message); // remove from recordstore
        }

        sender.wakeUp();
    }

    /**
     * Retries a stopped transfer
     * @param message object
     */
    public final void retryFailed(ContactLine message) {
        // Only a message in STATUS_ERROR is retried; its progress is reset first so the transfer
        // starts over.
        if (message.status == ContactLine.STATUS_ERROR) {
            message.resetProgress();
            message.setStatus(ContactLine.STATUS_READY); // retry download
            if (sender.isIdle()) {
                sender.wakeUp();
            }
        }
    }

    /**
     * Finds a message by name in the inbox or the transfer list
     * @param fileName name of the message
     * @return first match
     */
    public final ContactLine findTransferByName(String fileName) {
        // Searches the inbox and then the transfers list, each under its own lock, so a message
        // moving between them in between can be missed. getName must not return null for any
        // entry, since equals is called on it.
        synchronized (inbox) {
            for (int i = 0; i < inbox.size; i++) {
                if ((((ContactLine) inbox.get(i)).getName()).equals(fileName)) {
                    return ((ContactLine) inbox.get(i));
                }
            }
        }
        synchronized (transfers) {
            for (int j = 0; j < transfers.size; j++) {
                if ((((ContactLine) transfers.get(j)).getName()).equals(fileName)) {
                    return ((ContactLine) transfers.get(j));
                }
            }
            return null;
        }
    }

    /**
     * Synchronized with run's wait so the notify wakes it. Returns false and keeps the earlier
     * action when one is already set; the public request methods ignore this result and report
     * their usual code anyway.
     */
    private synchronized boolean setPendingAction(int action) {
        if (pendingAction != -1) return false;
        pendingAction = action;
        notify();
        return true;
    }

    /**
     * Non-cancelled requests
     * @param code of error message
     */
    private void notifyError(int code) {
        // Shows the alert for code unless the action was cancelled, in which case screen 10
        // replaces it; the flag is cleared either way.
        if (!cancelled) {
            midlet.showAlert(code);
        } else {
            midlet.showScreen(10);
        }
        cancelled = false;
    }

    /**
     * Non-cancelled requests
     * @param nextScreen index to list of screens
     */
    private void notifyStatus(int nextScreen) {
        // Unlike notifyError, clears the flag only on the cancelled path; run clears it after each
        // action in any case.
        if (!cancelled) {
            midlet.showScreen(nextScreen);
        } else {
            midlet.showScreen(10);
            cancelled = false;
        }
    }

    /**
     * Builds the multipart body carrying the session token
     * @param boundary
     * @return byte array output stream
     */
    private ByteArrayOutputStream buildAuthBody(String boundary) {
        // Builds one multipart part named data that carries the token. On a write failure the
        // exception is logged and the stream is returned with whatever was written. Closing the
        // writer also closes the ByteArrayOutputStream, which has no effect on it, so toByteArray
        // still works for the caller.
        ByteArrayOutputStream byteStream = null;
        OutputStreamWriter writer = null;
        try {
            byteStream = new ByteArrayOutputStream();
            writer = new OutputStreamWriter(byteStream, XmlResponseParser.charsetName);
            writer.write(MessageSender.boundaryStart(boundary));
            writer.write("Content-Disposition: form-data; name=\"data\"; filename=\"chunk\"\r\n\r\n");
            writer.write(token);
            writer.write(MessageSender.boundaryEnd(boundary));
            writer.flush();
        } catch (Exception e) {
            System.out.println("Engine::prepareAuthenticationDataToSMMServer - prepareRegistrationData: " + e.toString());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    System.out.println("Engine::prepareAuthenticationDataToSMMServer - IOException closing ows: " + e.toString());
                }
            }
        }
        return byteStream;
    }

    /**
     * Posts the token from parseHashToken back to the login path. Success shows nothing here,
     * because parseHashToken already showed the login screen; -18 is passed through, 400 becomes
     * -29 and other statuses -2. HttpClient.close and endRequest follow the try, so they also run
     * after a caught exception.
     */
    private void doAuthenticateUser() {
        HttpResponse response = null;
        ByteArrayOutputStream byteStream = null;

        try {
            beginRequest();
            String boundary = MessageSender.newBoundary();
            byteStream = buildAuthBody(boundary);

            response = HttpClient.postBody(1, LOGIN_PATH, true, true, byteStream.toByteArray(), boundary, 2);
            System.out.println("doAuthenticateUserToSMMServer, server response: " + responseToString(response));

            switch (response.status) {
                case -18:
                    notifyError(-18);
                    break;
                case 200:
                case 201:
                    break;
                case 400:
                    notifyError(-29);
                    break;
                default:
                    notifyError(-2);
                    break;
            }
            try {
                byteStream.close();
            } catch (IOException e) {
            }
        } catch (Exception e) {
            System.out.println("Engine::doAuthenticateUserToSMMServer - exception: " + e.toString());
            e.printStackTrace();
        }

        HttpClient.close(2);
        endRequest();
    }

    /**
     * Recover password request
     * @param data array with strings
     * @return 0 (success)
     */
    public final int recoverPassword(String[] data) {
        // Stores the three recovery fields and queues the request; 0 is returned even if another
        // action was pending and this one was dropped.
        recoveryFields = data;
        setPendingAction(RECOVER_PASSWORD);
        return 0;
    }

    /**
     * Sends the password recovery request
     */
    private void doRecoverPassword() {
    	// endRequest runs right after the post, before any result screen. A 400 body containing No
    	// user gives -28 and other 400 bodies -9; success shows screen 15 and drops the fields.
    	// Closing the ByteArrayOutputStream afterwards has no effect.
    	HttpResponse response;
        beginRequest();
    	String boundary = MessageSender.newBoundary();
    	ByteArrayOutputStream byteStream = buildRecoveryBody(boundary);
        response = HttpClient.postBody(3, RESET_PASSWORD_PATH, false, false, byteStream.toByteArray(), boundary, 2);
        endRequest();
        switch (response.status) {
            case -18:
                notifyError(-18);
                break;
            case 200:
            case 201:
                notifyStatus(15);
                recoveryFields = null;
                break;
            case 400:
                String bodyContent = new String(responseToString(response));
                if (bodyContent.indexOf("No user") != -1) {
                    notifyError(-28);
                } else {
                    notifyError(-9);
                }
                break;
            default:
                notifyError(-2);
                break;
        }
        try {
            byteStream.close();
        } catch (IOException e) {}
    }

    /**
     * Builds xml and returns ByteArrayOutputStream of the password recovery details
     * @param boundary
     * @return byte output stream
     */
    private ByteArrayOutputStream buildRecoveryBody(String boundary) {
        // Builds a multipart part named xml with a user element holding username, firstname and
        // lastname from recoveryFields 0 to 2, each passed through XmlResponseParser.escapeXml.
        // recoveryFields needs at least three entries; extra ones are escaped but not written.
        ByteArrayOutputStream byteStream = null;
	    OutputStreamWriter writer = null;

	    try {
	        byteStream = new ByteArrayOutputStream();
	        writer = new OutputStreamWriter(byteStream, XmlResponseParser.charsetName);
            writer.write(MessageSender.boundaryStart(boundary));
            writer.write("Content-Disposition: form-data; name=\"xml\"; filename=\"message.xml\"\r\n");
            writer.write("Content-Type: application/octet-stream\r\n\r\n");
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");

		    String[] safe = new String[recoveryFields.length];

		    for (int i = 0; i < recoveryFields.length; i++) {
		        safe[i] = XmlResponseParser.escapeXml(recoveryFields[i]);
		    }

            writer.write("<user version=\"1.0\">");
            writer.write("<username>" + safe[0] + "</username>");
            writer.write("<firstname>" + safe[1] + "</firstname>");
            writer.write("<lastname>" + safe[2] + "</lastname>");
            writer.write("</user>");
            writer.write(MessageSender.boundaryEnd(boundary));
            writer.flush();
        } catch (Exception e) {
            System.out.println("Engine::doRecoverPassword - preparePasswordRecoveryData: " + e.toString());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    System.out.println("Engine::preparePasswordRecoveryData - IOException closing ows: " + e.toString());
                }
            }
        }
        return byteStream;
    }

    /**
     * Stores registration fields and queues the registration request
     * @param data array of registration field strings
     * @return 0
     */
    public final int registerUser(String[] data) {
        // Stores the registration fields for the worker and queues REGISTRATION; they are read by
        // position, so their order must match registerFields.
        registerFields = data;
        setPendingAction(REGISTRATION);
        return 0;
    }

    /**
     * Sends the registration request
     */
    private void doRegisterUser() {
        // On 200 or 201 the submitted username and password, entries 8 and 9, become the current
        // credentials before screen 0 is shown. A 400 body is searched for two phrases,
        // international format giving -30 and unsupported characters -31; other 400 bodies give
        // -21.
        HttpResponse response;
        beginRequest();
        String boundary = MessageSender.newBoundary();
        ByteArrayOutputStream byteStream = buildRegistrationBody(boundary);
        response = HttpClient.postBody(3, REGISTER_PATH, false, false, byteStream.toByteArray(), boundary, 2);
        endRequest();
        switch (response.status) {
            case -18:
                notifyError(-18);
                break;
            case 200:
            case 201:
	            // keep the registered credentials
                username = registerFields[8];
                password = registerFields[9];
                notifyStatus(0);
                registerFields = null;
                break;
            case 400:
                // Tracks whether a specific message was shown, so the generic -21 is not shown as
                // well.
                boolean errorShown = false; // if a specific error has been shown
                String bodyContent = responseToString(response);
                if (bodyContent != null) {
                    if (bodyContent.indexOf("international format") != -1) {
                        notifyError(-30);
                        errorShown = true;
                    } else if (bodyContent.indexOf("unsupported characters") != -1) {
                        notifyError(-31);
                        errorShown = true;
                    }
                }
                if (!errorShown) {
                    notifyError(-21);
                }
                break;
            default:
                notifyError(-2);
                break;
        }
        try {
            byteStream.close();
        } catch (IOException e) {}
    }

    /**
     * Builds xml and returns ByteArrayOutputStream of the user registration details
     * @param boundary random string for boundary
     * @return byteStream
     */
    private ByteArrayOutputStream buildRegistrationBody(String boundary) {
        // Writes the user element in the element order below, not the array order: entry 8 is
        // written first as username and entry 0 appears as firstname. Each field is escaped,
        // acceptance is the fixed text yes and phonemodel comes from SCFMidlet.phoneModel.
        // registerFields needs at least ten entries.
        ByteArrayOutputStream byteStream = null;
        OutputStreamWriter writer = null;

        try {
            byteStream = new ByteArrayOutputStream();
            writer = new OutputStreamWriter(byteStream, XmlResponseParser.charsetName);
            writer.write(MessageSender.boundaryStart(boundary));
            writer.write("Content-Disposition: form-data; name=\"xml\"; filename=\"message.xml\"\r\n");
            writer.write("Content-Type: application/octet-stream\r\n\r\n");
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");

            String[] xmlBuffer = new String[registerFields.length];
            for (int i = 0; i < registerFields.length; i++) {
                xmlBuffer[i] = XmlResponseParser.escapeXml(registerFields[i]);
            }
            System.out.println("BOD!!!!!!!!!!!!!!!!!!!!!!");
            System.out.println(xmlBuffer[6]);
            writer.write("<user version=\"1.0\">");
            writer.write("<username>" + xmlBuffer[8] + "</username>");
            writer.write("<password>" + xmlBuffer[9] + "</password>");
            writer.write("<phonenumber>" + xmlBuffer[3] + "</phonenumber>");
            writer.write("<firstname>" + xmlBuffer[0] + "</firstname>");
            writer.write("<lastname>" + xmlBuffer[1] + "</lastname>");
            writer.write("<email>" + xmlBuffer[4] + "</email>");
            writer.write("<postcode>" + xmlBuffer[2] + "</postcode>");
            writer.write("<gender>" + xmlBuffer[5] + "</gender>");
            writer.write("<acceptance>yes</acceptance>");
            writer.write("<birthdate>" + xmlBuffer[6] + "</birthdate>");
            writer.write("<parent_acceptance>" + xmlBuffer[7] + "</parent_acceptance>");
            writer.write("<phonemodel>" + XmlResponseParser.escapeXml(SCFMidlet.phoneModel) + "</phonemodel>");
            writer.write("</user>");
            writer.write(MessageSender.boundaryEnd(boundary));
            writer.flush();
        } catch (Exception e) {
            System.out.println("Engine::doRegisterUser - prepareRegistrationData: " + e.toString());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    System.out.println("Engine::prepareRegistrationData - IOException closing ows: " + e.toString());
                }
            }
        }
        return byteStream;
    }

    /**
     * Gets the current username
     * @return current username or EMPTY_STRING
     */
    public final String getUsername() {
        // Both getters feed saveSettings, which writes them with writeUTF.
        if (username.length() != 0) {
            return username;
        } else {
            return "";
        }
    }

    /**
     * Gets the current password
     * @return current password or EMPTY_STRING
     */
    public final String getPassword() {
        if (password.length() != 0) {
            return password;
        } else {
            return "";
        }
    }

    /**
     * Keeps username and password and queues the basic authentication
     * @param username string
     * @param password string
     * @return 0
     */
    public final int authenticateBasic(String username, String password) {
        // Stores the credentials for doBasicAuthenticate and queues it; the Basic header is built
        // only on the worker thread.
        this.username = username;
        this.password = password;
        setPendingAction(AUTHENTICATION_BASIC);
        return 0;
    }

    /**
     * After successful login, Engine sends transferToken via AUTHENTICATE_USER action
     */
    private void doBasicAuthenticate() {
        // Basic login: first asks fetchServerUrl for a new address and stops if one arrived, since
        // that path shows screen 13 instead. Otherwise it posts with a Basic header built from
        // username and password, removes the header afterwards, and on 200 lets parseHashToken
        // extract the session hash and token.
        HttpResponse response;
        if (fetchServerUrl()) {
            return;
        }
        try {
            beginRequest();
            // Basic authorization from username and password, for the login over ssl:// alone
            StringBuffer auth = new StringBuffer();
            // For username a and password b the encoded text is a:b.
            auth.append(username);
            auth.append(":");
            auth.append(password);
            HttpClient.setAuthorization("Basic " + Md5Base64.encodeBase64(auth.toString().getBytes()));
            response = HttpClient.post(3, SCF_PATH, true, false, 2);
            // Clearing the header right after the post keeps the password-based value off later
            // requests.
            HttpClient.authHeader = null;
            HttpClient.close(2);
            // The lock is released before parseHashToken, whose doAuthenticateUser call begins a
            // request of its own.
            endRequest();
            switch (response.status) {
                case 200:
                    parseHashToken(response);
                    break;
                case 401:
                    notifyError(-1);
                    break;
                case 400:
                    notifyError(-12);
                    break;
                case -18:
                    notifyError(-18);
                    break;
                case 404:
                case -11:
                    notifyError(-2);
                    break;
                default:
                    notifyError(-2);
            	    break;
            }
        } catch (Exception e) {
            System.out.println("Engine::doBasicAuthenticateUser - exception: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Stores the credentials and queues the digest login done by doAuthenticate.
     */
    public final int authenticate(String username, String password) {
        this.username = username;
        this.password = password;
        setPendingAction(AUTHENTICATION);
        return 0;
    }

    /**
     * Requests the login page and answers a digest challenge
     */
    private void doAuthenticate() {
        // Digest login: after the same server URL check as the other logins, requests the login
        // path without credentials. A 200 means no challenge was needed, a 401 carries the
        // challenge answered by sendDigestResponse, and 503 maps to -32.
        if (fetchServerUrl()) {
            return;
        }
        HttpResponse response;
        try {
            beginRequest();
            response = HttpClient.getWithHeaders(3, LOGIN_PATH, 2, null, true);
            switch (response.status) {
                case 200:
                    notifyStatus(LOGIN);
                    break;
                case 401:
                    // A cancel during the first request stops here, before the second request is
                    // sent.
                    if (!cancelled) {
                        sendDigestResponse(response);
                    } else {
                        midlet.showScreen(10);
                        cancelled = false;
                    }
                    break;
                case 400:
                    notifyError(-12);
                    break;
                case -18:
                    notifyError(-18);
                    break;
                case 404:
                case -11:
                    notifyError(-2);
                    break;
                case 503:
                	notifyError(-32);
                	break;
                default:
                    notifyError(-2);
                	break;
            }
        } catch (Exception e) {
            System.out.println("Engine::doAuthenticate - exception: " + e.toString());
            e.printStackTrace();
        }
        HttpClient.close(2);
        endRequest();
    }

    /**
     * Parses hash and token from the login response and authenticates the user with them
     */
    private void parseHashToken(HttpResponse response) {
        // The body holds hash length, newline, token length, newline, then hash and token back to
        // back. For 3\n4\nabcWXYZ the newlines sit at 1 and 3, so hash is characters 4 to 6, abc,
        // and token characters 7 to 10, WXYZ. A body that does not match throws
        // NumberFormatException or StringIndexOutOfBoundsException, which the calling method's
        // catch logs.
        String hashToken = new String(response.body);
        System.out.println("Hashtoken: " + hashToken.length());
        int hashBeginIndex = hashToken.indexOf("\n");
        int tokenBeginIndex = hashToken.indexOf("\n", hashBeginIndex + 1);
        int hashLength = Integer.parseInt(hashToken.substring(0, hashBeginIndex));
        System.out.println("HashLength: " + hashLength);
        int tokenLength = Integer.parseInt(hashToken.substring(hashBeginIndex + 1, tokenBeginIndex));
        System.out.println("TokenLength: " + tokenLength);
        hash = hashToken.substring(tokenBeginIndex + 1, tokenBeginIndex + 1 + hashLength);
        System.out.println("Hash: " + hash.length());
        token = hashToken.substring(tokenBeginIndex + 1 + hashLength, tokenBeginIndex + 1 + hashLength + tokenLength);
        System.out.println("Token: " + token.length());
        // From here on HttpClient carries the username with the hash rather than the password.
        HttpClient.setCredentials(username, hash);
        // the plain servers get the hash of this login, never the password
        HttpClient.setAuthorization("Basic " + Md5Base64.encodeBase64((username + ":" + hash).getBytes()));
        // The login screen is shown before the token is posted, so doAuthenticateUser reports only
        // failures.
        notifyStatus(LOGIN);
        doAuthenticateUser();
    }

    /**
     * Answers a digest authentication challenge
     * @param response
     */
    private void sendDigestResponse(HttpResponse response) {
        // Builds a digest answer from the nonce, realm and opaque values of the 401 response; if
        // nonce, realm, username or password is null, -26 is shown and nothing is sent.
        if ((response.nonce) != null && (response.realm) != null && username != null && password != null) {
            String key, ha1, ha2;

            // First hash over username:realm:password.
            key = username + ":" + response.realm + ":" + password;
            ha1 = Md5Base64.digest(key.getBytes(), key.getBytes().length);

            // Second hash over the method and path, GET:/login/.
            ha2 = Md5Base64.digest(("GET:" + LOGIN_PATH).getBytes(), ("GET:" + LOGIN_PATH).length());

            // The final value hashes ha1:nonce:ha2, is stored back into ha2 and sent as response.
            key = ha1 + ":" + response.nonce + ":" + ha2;
            ha2 = Md5Base64.digest(key.getBytes(), key.length());

            // create Authorization header
            String headerValue = "Authorization: Digest username=" + '"' + username + '"' + ", realm=" + '"' + response.realm + '"' + ", " + "nonce=" + '"' + response.nonce + '"' + ", uri=" + '"' + SCF_PATH + "/" + '"' + ", " + "response=" + '"' + ha2 + '"';
            // opaque is echoed only when the server sent one.
            if (response.opaque != null) {
                headerValue = headerValue + ", opaque=" + '"' + response.opaque + '"';
            }
            // Ends with CRLF, the HTTP header line terminator, since the whole line is handed to
            // getWithHeaders.
            headerValue = headerValue + "\r\n";
            HttpResponse postResponse = null;

            try {
                beginRequest();
                postResponse = HttpClient.getWithHeaders(3, LOGIN_PATH, 2, headerValue, false);
                HttpClient.close(2);
                endRequest();
                System.out.print("sendDigestAuthenticationResponse: " + postResponse.status);

                switch (postResponse.status) {
                    case 200:
                        parseHashToken(postResponse);
                        break;
                    case 401:
                        notifyError(-1);
                        break;
                    case 400:
                        String bodyContent = new String(responseToString(postResponse));
                        // A 400 whose body says Not confirmed gets its own message, -27; other 400
                        // replies give -12.
                        if (bodyContent.indexOf("Not confirmed") != -1) {
                            notifyError(-27);
                        } else {
                            notifyError(-12);
                        }
                        break;
                    case -18:
                        notifyError(-18);
                        break;
                    case 404:
                    case -11:
                        notifyError(-2);
                        break;
                    default:
                        notifyError(-2);
            	        break;
                }
            } catch (Exception e) {
                System.out.println("Engine::sendDigestAuthenticationResponse - exception: " + e.toString());
                e.printStackTrace();
            }
        } else {
            notifyError(-26);
        }
    }

    /**
     * Turns each body byte into a char by a plain cast, with no character decoding: byte 0x41
     * gives A, while a byte above 0x7F is negative and sign-extends, so 0xC3 becomes U+FFC3. That
     * suffices for the ASCII phrase checks on error bodies. A null body throws
     * NullPointerException.
     */
    public static String responseToString(HttpResponse response) {
        byte[] body = response.body;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < body.length; i++) {
            sb.append((char) body[i]);
        }
        return sb.toString();
    }

    /**
     * Checks the login with the current credentials
     */
    private void doLogin() {
        // Checks the stored credentials with a GET on the login path after the same server URL
        // check as the other logins; only the status is used.
        HttpResponse response;
        if (fetchServerUrl()) {
            return;
        }
        try {
            beginRequest();
            response = HttpClient.get(0, LOGIN_PATH, true, true, 2);
            endRequest();
            switch (response.status) {
                case 200:
                    notifyStatus(LOGIN);
                    break;
                case 401:
                    notifyError(-1);
                    break;
                case 400:
                    notifyError(-12);
                    break;
                case -18:
                    notifyError(-18);
                    break;
                case 404:
                case -11:
                    notifyError(-2);
                    break;
                default:
                    notifyError(-2);
            	    break;
            }
        } catch (Exception e) {
            System.out.println("Engine::doAuthenticate - exception: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Asks for a new server URL
     * @return true if a new URL was received
     */
    private boolean fetchServerUrl() {
        HttpResponse response;
        boolean fetched = false;
        try {
            beginRequest();
            response = HttpClient.getSimple(2, FETCH_URL_PATH, 2);
            endRequest();
            switch (response.status) {
                case 200:
                    String buffer = new String(response.body);
                    serverUrl = buffer.substring(buffer.indexOf("http://"));
                    fetched = true;
                    notifyStatus(13);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        return fetched;
    }

    /**
     * Get channel names if they haven't been set
     */
    public final int ensureChannels() {
        // Returns 0 when channels are already cached; otherwise queues FETCH_CHANNELS and returns
        // FETCHING_CHANNELS, and the result arrives as screen 2 or an error.
        if (channels.size > 0) {
            return 0;
        }

        setPendingAction(FETCH_CHANNELS);
        return FETCHING_CHANNELS;
    }

    /**
     * Fetches the channel list
     */
    private void doFetchChannels() {
        // The list is cleared only after a 200 reply, so other failures keep the old channels; a
        // parse failure after the clear leaves whatever parseChannels added and shows -9. -18 is
        // passed through and any other status gives -13.
        HttpResponse response;
        beginRequest();
        response = HttpClient.getSimple(0, CHANNELS_PATH, 2);
        endRequest();

        if (response.status == 200) {
            channels.clear();
            ByteArrayInputStream bais = new ByteArrayInputStream(response.body);
            if (XmlResponseParser.parseChannels(channels, bais)) {
                notifyStatus(FETCH_CHANNELS);
                return;
            }
            notifyError(-9);
        } else if (response.status == -18) {
            notifyError(-18);
        } else {
            notifyError(-13);
        }
    }

    /**
     * Creates an array of channel names based on channels
     *
     * @return channel names
     */
    public final String[] getChannelNames() {
        // Array positions match channel indexes, so a chosen name's position can be passed to
        // requestMessages or getChannel.
        String[] channelNames = new String[channels.size];
        for (int i = 0; i < channels.size; i++) {
            channelNames[i] = ((ContactGroup) channels.get(i)).name;
        }
        return channelNames;
    }

    /**
     * Request messages of a channel.
     *
     * @param channelIndex Selected channel index.
     * @param page         Page to fetch.
     */
    public final int requestMessages(int channelIndex, int page) {
        // The page number is stored as is; doFetchMessages turns it into a start offset with the
        // channel's getLimit.
        this.channelIndex = channelIndex;
        messageStart = page;
        setPendingAction(DOWNLOAD_MESSAGES);
        return FETCHING_MESSAGES;
    }

    private void doFetchMessages() {
        ContactGroup group;
        HttpResponse response;
        beginRequest();
        group = (ContactGroup) channels.get(channelIndex);
        // Messages are cleared before the request, so a failed fetch leaves the channel empty
        // rather than showing the previous page.
        group.clearMessages();
        // With page size 10 and getLimit returning 20 the path is the channel url followed by
        // messages/?count=10&start=20.
        response = HttpClient.getSimple(0, group.url + "messages" + "/?count=" + SCFMidlet.getPageSize() + "&start=" + group.getLimit(messageStart), 2);
        endRequest();

        if (response.status == 200) {
            if (XmlResponseParser.parseMessages(this, group, new ByteArrayInputStream(response.body))) {
                notifyStatus(DOWNLOAD_MESSAGES);
            } else {
                notifyError(-9);
            }
        } else if (response.status == -18) {
            notifyError(-18);
        } else {
            notifyError(-14);
        }
    }

    /**
     * Queues a download of message details when they are still needed.
     *
     * @param channelIndex Selected Channel index.
     * @param messageIndex Selected message index.
     * @return 0 if nothing is fetched, -10 if a download was queued
     */
    public final int downloadMessage(int channelIndex, int messageIndex) {
        // Skips the download when the message already has a nonzero status and either download-all
        // is off or every thumbnail is loaded. Status 0 always downloads; with download-all on, a
        // message missing a thumbnail downloads again. A queued download returns -10.
        ContactLine item = getMessage(channelIndex, messageIndex);
        if (item.status != 0 && (!SCFMidlet.isDownloadAll() || (SCFMidlet.isDownloadAll() && item.allThumbnailsLoaded()))) {
            return 0;
        }
        this.channelIndex = channelIndex;
        this.messageIndex = messageIndex;
        setPendingAction(DOWNLOAD_DETAILS);
        return -10;
    }

    /**
     * Clears the message's items, then sends the details request only if connect succeeds;
     * otherwise response keeps the status it was created with. After a good parse, download-all
     * mode loads thumbnails in order, then screen 4 is shown; parse failure gives -9, -18 is
     * passed through, other statuses give -15.
     */
    private void doDownload() {
        ContactLine item;
        HttpResponse response;
        beginRequest();
        response = new HttpResponse();
        item = getMessage(channelIndex, messageIndex);
        item.clearItems();
        if (HttpClient.connect(0, 2, response)) {
            HttpClient.sendGet(item.getUrl() + RESOLUTION_WALLET, response, 0);
        }
        if (response.status == 200) {
            if (XmlResponseParser.parseMessageDetails(item, new ByteArrayInputStream(response.body))) {
                if (SCFMidlet.isDownloadAll()) {
                    int index = 0;
                    // The cancelled check between thumbnails lets cancel stop a long series;
                    // thumbnails already loaded keep their images.
                    while (index < item.getItemCount() && !cancelled) {
                        loadThumbnail(item.getItem(index));
                        index++;
                    }
                }
                notifyStatus(DOWNLOAD_DETAILS);
            } else {
                notifyError(-9);
            }
        } else if (response.status == -18) {
            notifyError(-18);
        } else {
            notifyError(-15);

        }
        HttpClient.close(2);
        endRequest();
    }

    /**
     * Requests one thumbnail through HttpClient.sendGet, as doDownload does for the details, and
     * loads the image only for a 200 reply that arrived before cancel. IllegalArgumentException
     * and NullPointerException are logged and skipped so the loop in doDownload continues; other
     * exceptions are not caught here.
     */
    private void loadThumbnail(Attachment attachment) {
        HttpResponse response;
        response = new HttpResponse();
        try {
           HttpClient.sendGet(attachment.getPathStem() + THUMBNAIL_PARAMETERS + SCFMidlet.getThumbnailSize(), response, 0);
           if (response.status == 200 && !cancelled) {
                attachment.loadImage(response.body);
           }
        } catch (IllegalArgumentException iae) {
            System.out.println("loadThumbnail, IllegalArgumentException:" + iae.toString());
        } catch (NullPointerException npe) {
            System.out.println("loadThumbnail, NullPointerException:" + npe.toString());
        }
    }

    /**
     *  Get message by index.
     */
    public final ContactLine getMessage(int channelIndex, int messageIndex) {
        // Both indexes must be valid; the channel is looked up first, then its message.
        return ((ContactGroup) channels.get(channelIndex)).getMessage(messageIndex);
    }

    /**
     * Gets the last inbox message
     * @return last inbox message
     */
    public final ContactLine getLastInbox() {
	    // Returns the most recently appended inbox entry, such as the one requeueFirst just moved,
	    // or null for an empty inbox.
	    if (inbox.size > 0) {
            return (ContactLine) inbox.get(inbox.size - 1);
        }
        return null;
    }

    /**
     * Gets a channel by index
     * @param channelIndex channel index
     * @return channel
     */
    public final ContactGroup getChannel(int channelIndex) {
        return (ContactGroup) channels.get(channelIndex);
    }

    /*
     *  Folders
     */
    /**
     * Get message from selected folder. Currently Inbox, Sent and Drafts are supported.
     *
     * @param type Folder index.
     * @return List of messages in the folder.
     */
    public final ObjectList getFolder(int type) {
        // Folder codes: 0 sent, 1 drafts, 3 inbox; any other code, 2 included, returns null.
        // removeFromFolder and getFolderItem use the same codes.
        switch (type) {
            case 0:
                return sent;
            case 1:
                return drafts;
            case 3:
                return inbox;
        }
        return null;
    }

    /**
     * Remove message from folder by index.
     *
     * @param type       Folder index.
     * @param messageIndex Index of the message.
     */
    public final ObjectList removeFromFolder(int type, int messageIndex) {
		// Removes a message from the list for its folder code and deletes its record. Only inbox
		// removal deletes the message's files and returns the list from deleteFiles; sent and
		// drafts return null. An unknown code returns null without touching any store.
		ContactLine line = null;
        String folder = null;
        ObjectList attList = null;

        switch (type) {
            case 0:
                folder = "sent";
                line = (ContactLine) sent.removeAt(messageIndex);
                break;
            case 1:
                folder = "drafts";
                line = (ContactLine) drafts.removeAt(messageIndex);
                break;
            case 3:
                folder = "inbox";
                line = (ContactLine) inbox.removeAt(messageIndex);
                if (line != null) {
                    attList = line.deleteFiles();
                } else {
                    return attList;
                }
                break;
            default:
                return attList;
        }
		deleteTransfer(folder, line);
        return attList;
    }

    /**
     * Get message from selected folder by index. Currently Inbox, Sent and Drafts are supported.
     *
     * @param type       Folder index.
     * @param messageIndex Index of the message.
     * @return The message.
     */
    public final ContactLine getFolderItem(int type, int messageIndex) {
        // An unknown folder code returns null.
        switch (type) {
            case 0:
                return (ContactLine) sent.get(messageIndex);
            case 1:
                return (ContactLine) drafts.get(messageIndex);
            case 3:
                return (ContactLine) inbox.get(messageIndex);
        }
        return null;
    }

    /**
     * Open or create a RecordStore
     *
     * @param name Name of the record store
     * @return RecordStore or null if fails.
     */
    private static RecordStore openStore(String name) {
        // Opens the named store, creating it when missing; any failure is swallowed and null
        // returned, which every caller here checks before use.
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreNotFoundException e1) {
        } catch (RecordStoreFullException e2) {
        } catch (IllegalArgumentException e3) {
        } catch (RecordStoreException e4) {
        }
        return recordStore;
    }

    /**
     * Loads user settings from the record store to global variables
     */
    private boolean loadSettings() {
        // Reads record 1 of the Settings store in this order: accountType, rememberMode, saved
        // user, saved password, soundLevel, language, imageQuality, alertsEnabled, autoDownload,
        // startupMode, username, password. It must match saveSettings exactly. Returns true only
        // when every field was read; on a failure, fields read before it keep their new values.
        DataInputStream dis = null;
        ByteArrayInputStream bais = null;
        RecordStore recordStore = null;
        boolean result = false;
        try {
            recordStore = openStore("Settings");
            if (recordStore == null) throw new RecordStoreException("Couldn't open recordstore: Settings");
            // An empty store is treated like a missing one: the IOException makes this return
            // false, so initialize writes defaults.
            if (recordStore.getNumRecords() < 1) {
                throw new IOException("Empty recordStore: settings");
            }
	        // read first record and save settings to global vars
            bais = new ByteArrayInputStream(recordStore.getRecord(1));
	        dis = new DataInputStream(bais);
            SCFMidlet.accountType = dis.readInt();
            SCFMidlet.rememberMode = dis.readInt();
	        String user = dis.readUTF(); // username
	        String pass = dis.readUTF(); // password
	        // Saved credentials are copied into Prefs only when Prefs reports credentials are kept
	        // and both strings are non-empty; when it reports none, remember mode is forced off.
	        if (Prefs.hasSavedCredentials()) {
	            if (user != null && user.length() > 0 && pass != null && pass.length() > 0) {
                    Prefs.setSavedUser(user);
                    Prefs.setSavedPassword(pass);
			    }
		    } else {
			    SCFMidlet.rememberMode = 0;
		    }
	        SCFMidlet.soundLevel = dis.readInt();
	        SCFMidlet.language = dis.readInt();
	        SCFMidlet.imageQuality = dis.readInt();
	        SCFMidlet.alertsEnabled = dis.readInt();
	        SCFMidlet.autoDownload = dis.readInt();
	        SCFMidlet.startupMode = dis.readInt();
            username = dis.readUTF();
            password = dis.readUTF();
            // For account type 1 the password is cleared in memory right after loading.
            if (SCFMidlet.accountType == 1) {
                password = "";
            }
            result = true;
        } catch (RecordStoreNotOpenException e2) {
        } catch (InvalidRecordIDException e3) {
        } catch (RecordStoreException e4) {
        } catch (IOException e5) {
        } finally {
	        // close all resources
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException e5) {}
            }
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ioe) {}
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreNotOpenException rnoe) {
                } catch (RecordStoreException rse) {
                }
            }
        }
        return result;
    }

    /**
     * Saves user settings from global variables to the record store
     */
    private void saveSettings() {
        // Writes the field order loadSettings reads into record 1, replacing it when present. On a
        // fresh store setRecord throws InvalidRecordIDException and addRecord creates the record,
        // which gets id 1 because record ids in a new store start at 1. All failures are
        // swallowed.
        ByteArrayOutputStream baos = null;
	    DataOutputStream dos = null;
        RecordStore recordStore = null;
        try {
            recordStore = openStore("Settings");
            if (recordStore == null) throw new RecordStoreException("Couldn't open recordstore: Settings");
            baos = new ByteArrayOutputStream();
	        dos = new DataOutputStream(baos);
            dos.writeInt(SCFMidlet.accountType);
            dos.writeInt(SCFMidlet.rememberMode);
	        dos.writeUTF(Prefs.getSavedUser());
	        dos.writeUTF(Prefs.getSavedPassword());
            dos.writeInt(SCFMidlet.soundLevel);
            dos.writeInt(SCFMidlet.language);
            dos.writeInt(SCFMidlet.imageQuality);
            dos.writeInt(SCFMidlet.alertsEnabled);
            dos.writeInt(SCFMidlet.autoDownload);
            dos.writeInt(SCFMidlet.startupMode);
            dos.writeUTF(getUsername());
            dos.writeUTF(getPassword());

            dos.flush();
            try {
                recordStore.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
            } catch (InvalidRecordIDException e) {
                recordStore.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }
        } catch (RecordStoreException e2) {
        } catch (IOException e3) {
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException ioe) {}
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException ioe) {}
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreNotOpenException e5) {
                } catch (RecordStoreException e6) {
                }
            }
        }
    }

    /**
     * Loads a transfers list
     *
     * @param folderName RecordStore name
     * @param objectList Load to this list
     */
    private static boolean loadTransfers(String folderName, ObjectList objectList) {
        // Appends one ContactLine per record in the named store to objectList, reading fields in
        // the order saveTransfer writes them. Enumeration without a comparator follows no defined
        // order. A failure stops loading, keeps the lines already added and returns false.
        DataInputStream dis = null;
        RecordEnumeration re = null;
        RecordStore recordStore = null;
        ByteArrayInputStream bais = null;
        ContactLine line;
        boolean status = false;
        if ((recordStore = openStore(folderName)) != null && objectList != null) {
            try {
                re = recordStore.enumerateRecords(null, null, false);
                while (re.hasNextElement()) {
                    bais = new ByteArrayInputStream(re.nextRecord());
                    dis = new DataInputStream(bais);
                    // The stored id matches the real record id because saveTransfer writes
                    // getNextRecordID just before addRecord; deleteTransfer relies on it.
                    int recordId = dis.readInt();
                    // Java evaluates constructor arguments left to right, so the four readUTF
                    // calls fill the parameters in write order.
                    line = new ContactLine(dis.readUTF(), dis.readUTF(), dis.readUTF(), dis.readUTF());
                    line.recordId = recordId;
                    line.direction = dis.readInt();
                    int tempStatus = dis.readInt();
                    // A transfer saved as transferring, ready or failed comes back interrupted, so
                    // nextQueued, which returns only ready entries, skips it until startWorker or
                    // resumeDownload sets it ready.
                    if (tempStatus == ContactLine.STATUS_TRANSFERRING || tempStatus == ContactLine.STATUS_READY || tempStatus == ContactLine.STATUS_ERROR) {
                        tempStatus = ContactLine.STATUS_INTERRUPTED; // unfinished transfers are restored as interrupted
                    }
                    line.setStatus(tempStatus);
                    line.channelUrl = dis.readUTF();
                    line.url = dis.readUTF();
                    // Recipient pairs are name then number, matching saveTransfer.
                    int fieldCount = dis.readInt();
                    for (int i = 0; i < fieldCount; i++) {
                        line.addRecipient(dis.readUTF(), dis.readUTF());
                    }
                    int attachmentCount = dis.readInt();
                    for (int i = 0; i < attachmentCount; i++) {
                        // Attachment fields in write order: file name, folder path, path, base
                        // name, type code, total size, cached name, state.
                        line.addDetailedItem(
		                        dis.readUTF(),
		                        dis.readUTF(),
		                        dis.readUTF(),
		                        dis.readUTF(),
		                        dis.readInt(),
		                        dis.readLong(),
		                        dis.readUTF(),
		                        dis.readInt());
                    }
                    objectList.add(line);
                    bais.close();
                    bais = null;
                    dis.close();
                    dis = null;
                }
                status = true;
            } catch (RecordStoreException e2) {
            } catch (IOException e3) {
            } finally {
                if (bais != null) {
                    try {
                        bais.close();
                    } catch (IOException e5) {}
                }
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException ioe) {}
                }
                // destroy frees the enumeration before the store is closed.
                if (re != null) re.destroy();
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (RecordStoreNotOpenException e5) {
                    } catch (RecordStoreException e6) {
                    }
                }
            }
        }
        return status;
    }

    /**
     * Saves a message to RecordStore
     *
     * @param folderName RecordStore name
     * @param line       Message to be saved
     */
    private static boolean saveTransfer(String folderName, ContactLine line) {
        // Appends the message as a new record and sets line.recordId to its id; an earlier record
        // of the same message stays, so re-saving needs deleteTransfer first, as updateTransfer
        // does. Field order must match loadTransfers. Any exception is printed and false returned.
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        RecordStore recordStore = null;
        boolean status = false;
        try {
            recordStore = openStore(folderName);
            if (recordStore == null) throw new RecordStoreException("Couldn't open recordstore: " + folderName);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // getNextRecordID is read just before addRecord so the stored id matches the one
            // addRecord assigns.
            line.recordId = recordStore.getNextRecordID();
            dos.writeInt(line.recordId);
            dos.writeUTF(line.getListTitle());
            dos.writeUTF(line.getCreator());
            dos.writeUTF(line.getContent());
            dos.writeUTF(line.getTitle());
            dos.writeInt(line.direction);
            dos.writeInt(line.status);
            dos.writeUTF(line.getChannelUrl());
            dos.writeUTF(line.getUrl());
            dos.writeInt(line.recipientCount());
            for (int i = 0; i < line.recipientCount(); i++) {
                dos.writeUTF(line.getRecipientName(i));
                dos.writeUTF(line.getRecipientNumber(i));
            }
            dos.writeInt(line.getItemCount());
            for (int j = 0; j < line.getItemCount(); j++) {
                Attachment attachment = line.getItem(j);
                dos.writeUTF(attachment.getFileName());
                dos.writeUTF(attachment.getFolderPath());
                dos.writeUTF(attachment.getPath());
                dos.writeUTF(attachment.getBaseName());
                dos.writeInt(attachment.typeCode);
                dos.writeLong(attachment.totalSize);
                dos.writeUTF(attachment.getCachedName());
                dos.writeInt(attachment.state);
            }
            dos.flush();
            recordStore.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
	        status = true;
        } catch (RecordStoreException e) {
	        e.printStackTrace();
        } catch (IOException e) {
	        e.printStackTrace();
        } catch (Exception e) {
		    e.printStackTrace();
	    } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException ioe) {}
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException ioe) {}
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                } catch (RecordStoreException e1) {
                }
            }
        }
		return status;
    }

    /**
     * Updated message to RecordStore
     *
     * @param folderName RecordStore name
     * @param line   Message to be updated
     */
    public final void updateTransfer(String folderName, ContactLine line) {
        // Deleting first removes the old record by its current id; saveTransfer then adds a new
        // record and gives the message a new recordId.
        deleteTransfer(folderName, line);
        saveTransfer(folderName, line);
    }

    /**
     * Deletes message by record Id
     *
     * @param folderName RecordStore name
     * @param line   Message
     */
    private static void deleteTransfer(String folderName, ContactLine line) {
        // Deletes the record whose id is line.recordId; a missing record or store, or any other
        // exception, is swallowed.
        RecordStore recordStore = null;
        try {
            recordStore = openStore(folderName);
            if (recordStore == null) throw new RecordStoreException("Couldn't open recordstore: " + folderName);
            recordStore.deleteRecord(line.recordId);
        } catch (RecordStoreException e) {
        } catch (Exception e) {
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                } catch (RecordStoreException e1) {
                }
            }
        }
    }
}

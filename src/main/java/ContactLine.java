/*
 * Holds one outgoing send job: a server, user, optional token and title, plus a list of Attachment
 * items sent either by HTTP (progress counted in chunks) or by FTP (progress counted in bytes).
 * Callers add items, then drive the status field through setStatus and handleError. handleError
 * schedules timed retries, and checkRetryExpired later turns those back into STATUS_READY while
 * telling the midlet to resume sending. Display text is built from the status, error code, retry
 * countdown, server and formatted total size, in the language chosen by SCFMidlet.language. The
 * static globalRetryDeadline is shared by all instances and is set only while it is still zero.
 */
import javax.microedition.lcdui.Image;

public final class ContactLine
{
  public static final int STATUS_READY = 1;
  public static final int STATUS_TRANSMITTING = 2;
  public static final int STATUS_WAITING_FOR_CONFIRM = 3;
  public static final int STATUS_CONFIRM_RECEIVED = 4;
  public static final int STATUS_COMPLETED = 5;
  public static final int STATUS_FAILED = 6; // special: failed and will remain failed, no repeating
  public static final int STATUS_ERROR = 7;
  public static final int STATUS_RETRY_QUEUE = 8;

  public static final int MODE_HTTP_SENDING = 1;
  public static final int MODE_FTP_SENDING = 2;

  public ObjectList items = new ObjectList();
  public String url;
  private String server;
  public String user;

  public String token;
  private String title;

  public int status;
  public int mode;
  public int recordId = -1;

  private int errorCode;

  /**
   * Counted failures for this line; the second counted failure makes the status STATUS_FAILED.
   */
  private int failures;
  /**
   * Absolute time in milliseconds after which a line in STATUS_ERROR becomes ready again.
   */
  private long retryDeadline;
  private static long globalRetryDeadline;

  /**
   * HTTP progress counters: totalUnits and completedUnits are chunk counts, and totalBytes counts
   * bytes sent.
   */
  private int totalUnits;
  private int completedUnits;
  private long totalBytes;

  /**
   * Sum of the item sizes plus the lengths of the server and user strings, kept current by
   * updateTotalSize.
   */
  public long totalSize;
  public String label;
  public int downloaded;
  public String created;

  public ObjectList headers;

  /**
   * Status 0 matches none of the STATUS constants, so buildStatusLine shows it as unknown until a
   * real status is set.
   */
  public ContactLine()
  {
    setStatus(0);
    mode = MODE_HTTP_SENDING;
  }

  /**
   * Leaves status and mode at 0; cloneWithItems uses this constructor and does not set them
   * either.
   */
  public ContactLine(String i_server, String i_user, String url, String mood_raw)
  {
    server = i_server;
    user = i_user;
    this.url = url;
    title = mood_raw;
  }

  public ContactLine(String server, String token)
  {
    this.server = server;
    this.token = token;
    setStatus(0);
    mode = MODE_FTP_SENDING;
  }

  /**
   * Returns the last 32 characters of the token, or an empty string when the token is null or at
   * most 32 characters long; a 40-character token yields its characters 8 to 39.
   */
  public final String shortToken()
  {
    String res = "";

    if(token != null && token.length() > 32)
      res = token.substring(token.length() - 32);
    return res;
  }

  public static long getGlobalRetryDeadline()
  {
    return globalRetryDeadline;
  }

  /**
   * The worker's wait: 0 means wait for a notify, otherwise the time until the shared retry
   * deadline. A deadline that has passed goes back to 0, so the result is never negative.
   */
  public static long nextWaitTime()
  {
    long wait = globalRetryDeadline - System.currentTimeMillis();

    if(wait <= 0) globalRetryDeadline = 0;
    return (globalRetryDeadline == 0) ? 0 : wait;
  }

  /**
   * Completing an FTP line is refused while any item is still incomplete, and the status becomes
   * STATUS_TRANSMITTING instead. In HTTP mode, or when every item is complete, the requested
   * status is stored as given.
   */
  public final void setStatus(int i_status)
  {
    if(i_status == STATUS_COMPLETED)
    {
      for(int i = 0; i < getItemCount(); i++)
      {
        if((!getItem(i).isComplete()) && (mode == MODE_FTP_SENDING))
        {
          status = STATUS_TRANSMITTING;
          return;
        }
      }
    }
    status = i_status;
  }

  /**
   * Once the retry deadline has passed, a line in STATUS_ERROR returns to STATUS_READY and the
   * midlet resumes sending; other statuses are left alone, so STATUS_FAILED never retries.
   */
  public final void checkRetryExpired()
  {
    if((status == STATUS_ERROR) && (retryDeadline - System.currentTimeMillis() <= 0))
    {
      status = STATUS_READY;
      globalRetryDeadline = 0;
      SCFMidlet.resumeSending();
    }
  }

  private String retryCountdownText()
  {
    // Seconds remaining, truncated: 95 seconds left gives "1 min 35 sec", and 40 seconds gives "40
    // sec".
    long diff = (retryDeadline - System.currentTimeMillis()) / 1000;
    String mins = "";

    // A past deadline also runs the expiry check, so reading the countdown can change the status.
    if(diff < 0)
    {
      checkRetryExpired();
      return "0";
    }
    if(diff >= 60) mins = (diff / 60) + " min ";
    diff %= 60;
    return mins + diff + " sec";
  }

  /**
   * Every call restarts the 90-second wait. Only calls with i_increment count toward the limit, so
   * the second counted failure overrides STATUS_ERROR with STATUS_FAILED.
   */
  private void scheduleRetry(boolean i_increment)
  {
    int failuresLimit = 2;

    retryDeadline = System.currentTimeMillis() + 1000 * 90; // 1.5 min

    if(i_increment)
    {
      failures++;
      if(failures >= failuresLimit)
      {
        status = STATUS_FAILED;
      }
    }

    // The shared deadline comes from the first line that enters a retry and is not overwritten
    // while it is nonzero; a line that has just become STATUS_FAILED does not set it.
    if((status == STATUS_ERROR) && (globalRetryDeadline == 0)) globalRetryDeadline = retryDeadline;
  }

  /**
   * Maps an error code to a status: -2 and 401 retry without counting a failure; -9, -11, -18 and
   * -19 retry and count one; -23 and any unlisted code fail at once.
   */
  public final void handleError(int i_error)
  {
    errorCode = i_error;
    switch(errorCode)
    {
      case -2:
        status = STATUS_ERROR;
        scheduleRetry(false);
        break;
      case -9:
      case -11:
        status = STATUS_ERROR;
        scheduleRetry(true);
        break;
      case -18:
      case -19:
        status = STATUS_ERROR;
        scheduleRetry(true);
        break;
      case 401: // unauthorized
        status = STATUS_ERROR;
        scheduleRetry(false);
        break;
      case -23:
        status = STATUS_FAILED;
        break;
      // In HTTP mode with a token, -24 discards the token and all progress, then retries with a
      // counted failure. Without a token, or in FTP mode, the line fails.
      case -24:
        if(mode != MODE_FTP_SENDING)
        {
          if(getToken().length() == 0)
          {
            status = STATUS_FAILED;
            break;
          }
          resetProgress();
          token = "";
          status = STATUS_ERROR;
          scheduleRetry(true);
        }
        else
          status = STATUS_FAILED;
        break;
      default:
        status = STATUS_FAILED;
        errorCode = i_error;
    }
  }

  /**
   * The texts for 401 and for undefined codes are fixed English rather than taken from Texts; -26
   * has a message here although handleError treats it as an unlisted code.
   */
  private String errorMessage()
  {
    String msg = "";

    switch(errorCode)
    {
      case -2:
        msg = Texts.error2Text[SCFMidlet.language];
        break;
      case -9:
      case -11:
        msg = Texts.error9Text[SCFMidlet.language];
        break;
      case -23:
        msg = Texts.error23Text[SCFMidlet.language];
        break;
      case -24:
        msg = Texts.error24Text[SCFMidlet.language];
        break;
      case -26:
        msg = Texts.error26Text[SCFMidlet.language];
        break;
      case -19:
        msg = Texts.error19Text[SCFMidlet.language];
        break;
      case -18:
        msg = Texts.error18Text[SCFMidlet.language];
        break;
      case 401: // unauthorized
        msg = "Server authorization expired";
        break;
      default:
        msg = "Error not defined, code: " + errorCode;
    }
    return msg;
  }

  /**
   * The copy keeps server, user, url and title, and re-adds only items in state 2 or 4 by type,
   * folder, name, size and thumbnail; token, headers and label are not copied.
   */
  public final ContactLine cloneWithItems()
  {
    ContactLine clone = new ContactLine(server, user, url, title);

    for(int i = 0; i < getItemCount(); i++)
    {
      Attachment item;

      item = (Attachment)items.get(i);
      if((item.state == 2) || (item.state == 4))
      {
        clone.addItem(item.typeCode, item.getFolderPath(), item.getFileName(), item.totalSize, item.thumbnail);
      }
    }
    return clone;
  }

  /**
   * Clears the line's counters and resets every item, as handleError does before retrying after
   * error -24.
   */
  public final void resetProgress()
  {
    totalBytes = 0;
    completedUnits = 0;
    totalUnits = 0;

    for(int i = 0; i < getItemCount(); i++)
    {
      Attachment item;

      item = (Attachment)items.get(i);
      item.reset();
    }
  }

  /**
   * True only for a line with no server text (whitespace counts as none), no user and no items.
   */
  public final boolean isReady()
  {
    return (!hasServer() && !hasUser() && (items.size == 0));
  }

  public final boolean hasHeaders()
  {
    return headers != null;
  }

  public final void addHeader(String i_key, String i_value)
  {
    if(headers == null) headers = new ObjectList();
    headers.add(new String[] { i_key, i_value });
  }

  public final int headerCount()
  {
    int res = 0;

    if(headers != null) res = headers.size;
    return res;
  }

  /**
   * Shows the key, or the value when the key is empty.
   */
  public final String getHeaderDisplay(int i_index)
  {
    return ((String[])headers.get(i_index))[(((String[])headers.get(i_index))[0].length() != 0) ? 0 : 1];
  }

  public final String getHeaderKey(int i_index)
  {
    return ((String[])headers.get(i_index))[0];
  }

  public final String getHeaderValue(int i_index)
  {
    return ((String[])headers.get(i_index))[1];
  }

  public final void setTitle(String i_title)
  {
    // Underscores in the title become spaces; a null argument throws.
    title = i_title.replace('_', ' ');
  }

  public final void setCreated(String i_created)
  {
    created = i_created;
  }

  public final String getTitle()
  {
    return (title != null ? title : "");
  }

  public final String getUrl()
  {
    return (url != null ? url : "");
  }

  public final boolean hasServer()
  {
    return (getServer().trim().length() != 0);
  }

  public final String getServer()
  {
    return (server != null ? server : "");
  }

  public final boolean hasUser()
  {
    return (getUser().length() != 0);
  }

  public final String getUser()
  {
    return (user != null ? user : "");
  }

  public final String getToken()
  {
    return (token != null ? token : "");
  }

  public final String getLabel()
  {
    return (label != null ? label : "");
  }

  /**
   * A line can be sent only when every item has a known file type.
   */
  public final boolean canStart()
  {
    for(int i = 0; i < items.size; i++)
      if(((Attachment)items.get(i)).typeCode == 0) return false;
    return true;
  }

  public final void clearItems()
  {
    items.clear();
  }

  /**
   * Deletes each item's local files: the full file name for items in state 2, the base name for
   * items with bytes done, and any cached copy. The names of items whose deletion threw are
   * returned, and the loop carries on with the next item.
   */
  public final ObjectList collectLines()
  {
    ObjectList result = new ObjectList();
    int successfulPrevious = 0;

    for(int i = successfulPrevious; i < items.size; i++)
    {
      try
      {
        Attachment item;

        item = (Attachment)items.get(i);
        if(item.state == 2)
          Prefs.deleteFile(item.getFolderPath() + item.getFileName());
        else if(item.bytesDone > 0)
          Prefs.deleteFile(item.getFolderPath() + item.getBaseName());
        if(item.getCachedName().length() != 0)
          Prefs.deleteFile(Prefs.cacheDir + item.getCachedName());
      }
      catch (Exception e)
      {
        result.add(new String(((Attachment)items.get(i)).getFileName()));
      }
    }
    return result;
  }

  public final void startAll()
  {
    for(int i = 0; i < items.size; i++)
    {
      items.get(i);
      ((Attachment)items.get(i)).cacheImage();
    }
  }

  public final void flushReady()
  {
    for(int i = 0; i < items.size; i++)
      if(((Attachment)items.get(i)).isReady()) ((Attachment)items.get(i)).resolveFileName();
  }

  /**
   * addItem and addDetailedItem refresh totalSize, but addLinkItem does not, so link items stay
   * out of totalSize until the next refresh.
   */
  public final void addItem(int i_typeCode, String i_folder, String i_fileName, long i_size, Image i_thumb)
  {
    items.add(new Attachment(this, i_typeCode, i_folder, i_fileName, i_size, i_thumb));
    updateTotalSize();
  }

  public final void addLinkItem(String token, String i_fileName, long i_size)
  {
    items.add(new Attachment(this, token, i_fileName, i_size));
  }

  public final void addDetailedItem(String token, String fileName, String baseFileName, String cachedFileName, int typeCode, long size, String baseFolder, int p)
  {
    items.add(new Attachment(this, token, fileName, baseFileName, cachedFileName, typeCode, size, baseFolder, p));
    updateTotalSize();
  }

  /**
   * An item only blocks completion when it has unfinished chunks and exists() is also false; an
   * empty list counts as done.
   */
  public final boolean allItemsDone()
  {
    for(int i = 0; i < items.size; i++)
      if(!((Attachment)items.get(i)).isAllChunksDone() && (!((Attachment)items.get(i)).exists())) return false;
    return true;
  }

  /**
   * Both values are replaced when either stored one is empty or differs from the XML-escaped form
   * of the new value; the new values are stored unescaped. The getServer and getUser checks come
   * first, so equals never runs on a null field.
   */
  public final void setServerAndUser(String i_server, String i_user)
  {
    if((getServer().length() == 0) || (getUser().length() == 0) ||
       (!server.equals(XmlResponseParser.escapeXml(i_server))) ||
       (!user.equals(XmlResponseParser.escapeXml(i_user))))
    {
      server = i_server;
      user = i_user;
    }
    updateTotalSize();
  }

  public final Attachment getItem(int i_index)
  {
    return (Attachment)items.get(i_index);
  }

  /**
   * Returns the list position of the i_index-th matching item. In HTTP mode every item matches; in
   * FTP mode only items whose state-2 test equals i_returnSentItems match. With states 2,1,2 and
   * i_returnSentItems true, index 1 gives 2; no match gives -991.
   */
  public final int findItemIndex(int i_index, boolean i_returnSentItems)
  {
    int currentIndex = 0;

    for(int i = 0; i < getItemCount(); i++)
    {
      if((getItem(i).state == 2 == i_returnSentItems) || (mode == MODE_HTTP_SENDING))
      {
        if(i_index == currentIndex) return i;
        currentIndex++;
      }
    }
    return -991;
  }

  public final void removeItem(int i_index)
  {
    items.removeAt(i_index);
    updateTotalSize();
  }

  public final int getItemCount()
  {
    return items.size;
  }

  /**
   * True when every item has a thumbnail; an empty list counts as ready.
   */
  public final boolean allItemsReady()
  {
    for(int i = 0; i < items.size; i++)
      if(!((Attachment)items.get(i)).hasThumbnail()) return false;
    return true;
  }

  public final void updateItem(int i_index, String i_text, int i_state, int i_done, int i_total)
  {
    Attachment item;

    item = (Attachment)items.get(i_index);
    item.restoreState(i_text, i_state, i_done, i_total);
  }

  /**
   * Rebuilds HTTP progress from the items: each item's totalChunks adds to the total and its
   * currentChunk to the completed units.
   */
  public final void recomputeTotals()
  {
    totalUnits = 0;
    completedUnits = 0;

    for(int i = 0; i < items.size; i++)
    {
      Attachment item;

      item = (Attachment)items.get(i);
      totalUnits += item.totalChunks;
      completedUnits += item.currentChunk;
    }
  }

  public final void restartItems()
  {
    for(int i = 0; i < items.size; i++)
      ((Attachment)items.get(i)).rewriteFile();
  }

  public final String getStatusText()
  {
    return buildStatusLine() + buildDetailText();
  }

  /**
   * Server names longer than 15 characters are cut to their first 15.
   */
  private String buildDetailText()
  {
    return Texts.serverLabel[SCFMidlet.language] + (getServer().length() > 15 ? getServer().substring(0, 15) : getServer()) + Texts.sizeLabel[SCFMidlet.language] + formatSize(totalSize);
  }

  private String buildStatusLine()
  {
    // Runs first so that an expired retry shows as ready, not as an error with a zero countdown.
    checkRetryExpired();

    String statusLabel;

    switch(status)
    {
      case STATUS_READY:
        statusLabel = Texts.statusReadyText[SCFMidlet.language];
        break;
      case STATUS_TRANSMITTING:
        statusLabel = Texts.statusTransmittingText[SCFMidlet.language];
        break;
      case STATUS_WAITING_FOR_CONFIRM:
        statusLabel = Texts.statusWaitingText[SCFMidlet.language];
        break;
      case STATUS_CONFIRM_RECEIVED:
        statusLabel = Texts.statusConfirmText[SCFMidlet.language];
        break;
      case STATUS_COMPLETED:
        statusLabel = Texts.statusCompletedText[SCFMidlet.language];
        break;
      case STATUS_FAILED:
        statusLabel = errorMessage();
        break;
      case STATUS_ERROR:
        statusLabel = errorMessage() + ", retrying after: " + retryCountdownText();
        break;
      case STATUS_RETRY_QUEUE:
        statusLabel = Texts.statusRetryQueueText[SCFMidlet.language];
        break;
      default:
        statusLabel = "STATUS UNKNOWN (" + status + ")!";
    }
    if(mode == MODE_FTP_SENDING)
      return Texts.ftpModePrefix[SCFMidlet.language] + statusLabel;
    else
      return Texts.httpModePrefix[SCFMidlet.language] + statusLabel;
  }

  /**
   * Sizes of at least 1 MiB show whole MiB and, when nonzero, the leftover KiB count after a dot,
   * so 1572864 bytes gives "1.512 MB". Smaller sizes show whole KiB, or else bytes; 2047 gives "1
   * kB".
   */
  public static String formatSize(long i_sizeBytes)
  {
    String res = "";

    if(i_sizeBytes >> 20 > 0) // >1MB
    {
      res += (i_sizeBytes >> 20);
      if(((i_sizeBytes >> 10) & 0x3ff) > 0)
      {
        res += ("." + ((i_sizeBytes >> 10) & 0x3ff));
      }
      res += " MB";
    }
    else if(i_sizeBytes >> 10 > 0) // >1kB
    {
      res = (i_sizeBytes >> 10) + "";
      res += " kB";
    }
    else
    {
      res = i_sizeBytes + "";
      res += " B";
    }
    return res;
  }

  public final void addCompletedUnits(int i_units)
  {
    completedUnits += i_units;
  }

  public final void addTotalBytes(long i_bytes)
  {
    totalBytes += i_bytes;
  }

  /**
   * Rebuilds totalBytes from each item's bytesDone, replacing any increments made through
   * addTotalBytes.
   */
  public final void recountBytes()
  {
    totalBytes = 0;

    for(int i = 0; i < items.size; i++){ totalBytes += ((Attachment)items.get(i)).bytesDone; }
  }

  /**
   * Returns progress in thousandths. STATUS_COMPLETED always gives 1000. FTP mode divides bytes
   * done by size, summed over items in state 1 only, in long locals that shadow the fields. HTTP
   * mode uses the chunk counters, so 3 of 8 chunks gives 375. A zero denominator or another mode
   * gives 0.
   */
  public final int getProgressPermille()
  {
    long totalSize = 0;
    long totalBytes = 0;

    for(int i = 0; i < getItemCount(); i++)
    {
      if(getItem(i).state == 1)
      {
        totalSize += getItem(i).totalSize;
        totalBytes += getItem(i).bytesDone;
      }
    }
    if(status == STATUS_COMPLETED)
      return 1000;
    if(mode == MODE_FTP_SENDING)
    {
      if(totalSize != 0)
        return (int)((1000 * totalBytes) / totalSize);
      return 0;
    }
    if(mode == MODE_HTTP_SENDING)
    {
      if(totalUnits != 0)
        return (1000 * completedUnits) / (totalUnits);
      return 0;
    }
    return 0;
  }

  /**
   * Adds the server and user string lengths on top of the item sizes.
   */
  public final void updateTotalSize()
  {
    totalSize = 0;
    for(int i = 0; i < items.size; i++)
      totalSize += ((Attachment)items.get(i)).totalSize;
    totalSize += getServer().length() + getUser().length();
  }
}

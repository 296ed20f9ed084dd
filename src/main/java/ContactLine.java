/*
 * Holds one message and its transfer: a list title, creator, optional URL and title, plus a list of
 * Attachment items uploaded (progress counted in chunks) or downloaded (progress counted in bytes).
 * Callers add items, then drive the status field through setStatus and handleError. handleError
 * schedules timed retries, and checkRetryExpired later turns those back into STATUS_READY while
 * telling the midlet to resume sending. Display text is built from the status, error code, retry
 * countdown, list title and formatted total size, in the language chosen by SCFMidlet.language. The
 * static globalRetryDeadline is shared by all instances and is set only while it is still zero.
 */
import javax.microedition.lcdui.Image;

public final class ContactLine
{
  public static final int STATUS_READY = 1;
  public static final int STATUS_TRANSMITTING = 2;
  public static final int STATUS_TRANSFERRING = 3;
  public static final int STATUS_INTERRUPTED = 4;
  public static final int STATUS_COMPLETED = 5;
  public static final int STATUS_FAILED = 6; // special: failed and will remain failed, no repeating
  public static final int STATUS_ERROR = 7;
  public static final int STATUS_CANCELLED = 8;

  public static final int UPLOAD = 1;
  public static final int DOWNLOAD = 2;

  public ObjectList items = new ObjectList();
  public String content;
  private String listTitle;
  public String creator;

  public String url;
  private String title;

  public int status;
  public int direction;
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
   * Progress counters: totalUnits and completedUnits count an upload's chunks, and totalBytes a
   * download's bytes.
   */
  private int totalUnits;
  private int completedUnits;
  private long totalBytes;

  /**
   * Sum of the item sizes plus the lengths of the list title and creator strings, kept current by
   * updateTotalSize.
   */
  public long totalSize;
  public String channelUrl;
  public int downloaded;
  public String created;

  public ObjectList recipients;

  /**
   * Status 0 matches none of the STATUS constants, so buildStatusLine shows it as unknown until a
   * real status is set.
   */
  public ContactLine()
  {
    setStatus(0);
    direction = UPLOAD;
  }

  /**
   * Leaves status and direction at 0; cloneWithItems uses this constructor and does not set them
   * either.
   */
  public ContactLine(String i_listTitle, String i_creator, String i_content, String i_title)
  {
    listTitle = i_listTitle;
    creator = i_creator;
    content = i_content;
    title = i_title;
  }

  public ContactLine(String listTitle, String url)
  {
    this.listTitle = listTitle;
    this.url = url;
    setStatus(0);
    direction = DOWNLOAD;
  }

  /**
   * Returns the last 32 characters of the URL, or an empty string when the URL is null or at
   * most 32 characters long; a 40-character URL yields its characters 8 to 39.
   */
  public final String getName()
  {
    String res = "";

    if(url != null && url.length() > 32)
      res = url.substring(url.length() - 32);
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
   * Completing a download is refused while any item is still incomplete, and the status becomes
   * STATUS_TRANSMITTING instead. For an upload, or when every item is complete, the requested
   * status is stored as given.
   */
  public final void setStatus(int i_status)
  {
    if(i_status == STATUS_COMPLETED)
    {
      for(int i = 0; i < getItemCount(); i++)
      {
        if((!getItem(i).isComplete()) && (direction == DOWNLOAD))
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
      // For an upload with a URL, -24 discards the URL and all progress, then retries with a
      // counted failure. Without a URL, or for a download, the line fails.
      case -24:
        if(direction != DOWNLOAD)
        {
          if(getUrl().length() == 0)
          {
            status = STATUS_FAILED;
            break;
          }
          resetProgress();
          url = "";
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
   * The copy keeps list title, creator, content and title, and re-adds only items in state 2 or 4 by
   * type, folder, name, size and thumbnail; URL, recipients and channel URL are not copied.
   */
  public final ContactLine cloneWithItems()
  {
    ContactLine clone = new ContactLine(listTitle, creator, content, title);

    for(int i = 0; i < getItemCount(); i++)
    {
      Attachment item;

      item = (Attachment)items.get(i);
      if((item.state == Attachment.STATE_DOWNLOADED) || (item.state == Attachment.STATE_UPLOADED))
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
   * True only for a line with no list title (whitespace counts as none), no creator and no items.
   */
  public final boolean isEmpty()
  {
    return (!hasListTitle() && !hasCreator() && (items.size == 0));
  }

  public final boolean hasRecipients()
  {
    return recipients != null;
  }

  public final void addRecipient(String i_name, String i_number)
  {
    if(recipients == null) recipients = new ObjectList();
    recipients.add(new String[] { i_name, i_number });
  }

  public final int recipientCount()
  {
    int res = 0;

    if(recipients != null) res = recipients.size;
    return res;
  }

  /**
   * Shows the name, or the number when the name is empty.
   */
  public final String getRecipientLabel(int i_index)
  {
    return ((String[])recipients.get(i_index))[(((String[])recipients.get(i_index))[0].length() != 0) ? 0 : 1];
  }

  public final String getRecipientName(int i_index)
  {
    return ((String[])recipients.get(i_index))[0];
  }

  public final String getRecipientNumber(int i_index)
  {
    return ((String[])recipients.get(i_index))[1];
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

  public final String getContent()
  {
    return (content != null ? content : "");
  }

  public final boolean hasListTitle()
  {
    return (getListTitle().trim().length() != 0);
  }

  public final String getListTitle()
  {
    return (listTitle != null ? listTitle : "");
  }

  public final boolean hasCreator()
  {
    return (getCreator().length() != 0);
  }

  public final String getCreator()
  {
    return (creator != null ? creator : "");
  }

  public final String getUrl()
  {
    return (url != null ? url : "");
  }

  public final String getChannelUrl()
  {
    return (channelUrl != null ? channelUrl : "");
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
  public final ObjectList deleteFiles()
  {
    ObjectList result = new ObjectList();
    int successfulPrevious = 0;

    for(int i = successfulPrevious; i < items.size; i++)
    {
      try
      {
        Attachment item;

        item = (Attachment)items.get(i);
        if(item.state == Attachment.STATE_DOWNLOADED)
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

  public final void cacheImages()
  {
    for(int i = 0; i < items.size; i++)
    {
      ((Attachment)items.get(i)).cacheImage();
    }
  }

  public final void resolveFileNames()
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

  public final void addLinkItem(String i_fileName, String i_path, long i_size)
  {
    items.add(new Attachment(this, i_fileName, i_path, i_size));
  }

  public final void addDetailedItem(String fileName, String folderPath, String path, String baseName, int typeCode, long size, String cachedName, int state)
  {
    items.add(new Attachment(this, fileName, folderPath, path, baseName, typeCode, size, cachedName, state));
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
   * of the new value; the new values are stored unescaped. The getListTitle and getCreator checks
   * come first, so equals never runs on a null field.
   */
  public final void setListTitleAndCreator(String i_listTitle, String i_creator)
  {
    if((getListTitle().length() == 0) || (getCreator().length() == 0) ||
       (!listTitle.equals(XmlResponseParser.escapeXml(i_listTitle))) ||
       (!creator.equals(XmlResponseParser.escapeXml(i_creator))))
    {
      listTitle = i_listTitle;
      creator = i_creator;
    }
    updateTotalSize();
  }

  public final Attachment getItem(int i_index)
  {
    return (Attachment)items.get(i_index);
  }

  /**
   * Returns the list position of the i_index-th matching item. For an upload every item matches; for
   * a download only items whose state-2 test equals i_returnSentItems match. With states 2,1,2 and
   * i_returnSentItems true, index 1 gives 2; no match gives -991.
   */
  public final int findItemIndex(int i_index, boolean i_returnSentItems)
  {
    int currentIndex = 0;

    for(int i = 0; i < getItemCount(); i++)
    {
      if((getItem(i).state == Attachment.STATE_DOWNLOADED == i_returnSentItems) || (direction == UPLOAD))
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
  public final boolean allThumbnailsLoaded()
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
   * Rebuilds upload progress from the items: each item's totalChunks adds to the total and its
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

  public final void prepareFiles()
  {
    for(int i = 0; i < items.size; i++)
      ((Attachment)items.get(i)).prepareFile();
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
    return Texts.listTitleLabel[SCFMidlet.language] + (getListTitle().length() > 15 ? getListTitle().substring(0, 15) : getListTitle()) + Texts.sizeLabel[SCFMidlet.language] + formatSize(totalSize);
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
      case STATUS_TRANSFERRING:
        statusLabel = Texts.statusTransferringText[SCFMidlet.language];
        break;
      case STATUS_INTERRUPTED:
        statusLabel = Texts.statusInterruptedText[SCFMidlet.language];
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
      case STATUS_CANCELLED:
        statusLabel = Texts.statusCancelledText[SCFMidlet.language];
        break;
      default:
        statusLabel = "STATUS UNKNOWN (" + status + ")!";
    }
    if(direction == DOWNLOAD)
      return Texts.downloadPrefix[SCFMidlet.language] + statusLabel;
    else
      return Texts.uploadPrefix[SCFMidlet.language] + statusLabel;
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
   * Returns progress in thousandths. STATUS_COMPLETED always gives 1000. A download divides bytes
   * done by size, summed over items in state 1 only, in long locals that shadow the fields. An
   * upload uses the chunk counters, so 3 of 8 chunks gives 375. A zero denominator or another
   * direction gives 0.
   */
  public final int getProgressPermille()
  {
    long totalSize = 0;
    long totalBytes = 0;

    for(int i = 0; i < getItemCount(); i++)
    {
      if(getItem(i).state == Attachment.STATE_READY)
      {
        totalSize += getItem(i).totalSize;
        totalBytes += getItem(i).bytesDone;
      }
    }
    if(status == STATUS_COMPLETED)
      return 1000;
    if(direction == DOWNLOAD)
    {
      if(totalSize != 0)
        return (int)((1000 * totalBytes) / totalSize);
      return 0;
    }
    if(direction == UPLOAD)
    {
      if(totalUnits != 0)
        return (1000 * completedUnits) / (totalUnits);
      return 0;
    }
    return 0;
  }

  /**
   * Adds the list title and creator string lengths on top of the item sizes.
   */
  public final void updateTotalSize()
  {
    totalSize = 0;
    for(int i = 0; i < items.size; i++)
      totalSize += ((Attachment)items.get(i)).totalSize;
    totalSize += getListTitle().length() + getCreator().length();
  }
}

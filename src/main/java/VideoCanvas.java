/*
 * Plays the selected attachment of a ContactLine full screen with direct video. A PlayerThread
 * starts playback once, then waits on a lock and restarts the player each time it is woken.
 * Commands and visibility changes wake or pause that thread. Back, previous, next and any playback
 * failure close the player and pass a direction code to the midlet. Player events arrive on a
 * media thread and are moved to the UI thread with callSerially before commands change.
 * startPlayback must be called once after construction to begin.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class VideoCanvas extends Canvas implements CommandListener, PlayerListener
{
  private Command stopCommand;
  private Command playCommand;
  private Command backCommand;
  private Command nextCommand;
  private Command prevCommand;
  private PlayerThread playerThread;
  private Player player;
  private VideoControl videoControl;
  private ContactLine message;
  private int index;

  /**
   * Each wake() restarts playback through startPlayer; stopThread clears running and notifies, so
   * the wait returns and the thread exits.
   */
  private final class PlayerThread extends Thread
  {
    private Object lock;
    private volatile boolean running;

    PlayerThread()
    {
      lock = new Object();
      running = true; // a stop before the thread starts is kept
    }

    public final void wake()
    {
      synchronized(lock)
      {
        lock.notify();
      }
    }

    /**
     * Stops the player while holding the lock, so a stop cannot interleave with a restart running
     * inside the lock.
     */
    public final void pause()
    {
      synchronized(lock)
      {
        VideoCanvas.this.stopPlayer();
      }
    }

    public final void stopThread()
    {
      running = false;
      synchronized(lock)
      {
        lock.notify();
      }
    }

    public final void run()
    {
      if(running)
        VideoCanvas.this.startPlayer();
      while(running)
      {
        synchronized(lock)
        {
          try
          {
            lock.wait();
            // A wake after stopThread finds running false and ends the thread instead of
            // restarting.
            if(running)
              VideoCanvas.this.startPlayer();
            else
              return;
          }
          catch (Exception ie)
          {
          }
        }
      }
    }
  }

  public VideoCanvas(ContactLine i_message, int i_selectedIndex)
  {
    message = i_message;
    index = i_selectedIndex;
    playerThread = new PlayerThread();
    playCommand = new Command(Texts.playLabel[SCFMidlet.language], Command.SCREEN, 1);
    stopCommand = new Command(Texts.stopLabel[SCFMidlet.language], Command.SCREEN, 2);
    backCommand = new Command(Texts.backLabel[SCFMidlet.language], Command.BACK, 1);
    // Previous is offered only after the first item, and next only when another item follows.
    if(index != 0)
    {
      prevCommand = new Command(Texts.prevLabel[SCFMidlet.language], Command.ITEM, 2);
      addCommand(prevCommand);
    }
    if(index + 1 < i_message.getItemCount())
    {
      nextCommand = new Command(Texts.nextLabel[SCFMidlet.language], Command.ITEM, 2);
      addCommand(nextCommand);
    }
    addCommand(backCommand);
    setCommandListener(this);
  }

  public final void startPlayback()
  {
    playerThread.start();
  }

  public final void showNotify()
  {
    if(player != null)
    {
      // Returning to a started or prefetched player resumes it and drops the stop command.
      if((player.getState() == Player.STARTED) || (player.getState() == Player.PREFETCHED))
      {
        playerThread.wake();
        removeCommand(stopCommand);
      }
    }
  }

  public final void hideNotify()
  {
    if((player != null) && (player.getState() == Player.STARTED))
    {
      playerThread.pause();
      addCommand(stopCommand);
    }
  }

  public final void paint(Graphics g)
  {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, getWidth(), getHeight());
  }

  /**
   * Direction codes sent to the midlet are 0 for back, 2 for previous and 1 for next; failures
   * elsewhere send 3.
   */
  public final void commandAction(Command command, Displayable displayable)
  {
    if(command == stopCommand)
    {
      // Selecting this command wakes the thread, which restarts playback, and then removes the
      // command.
      playerThread.wake();
      removeCommand(stopCommand);
    }
    else if(command == playCommand)
    {
      Attachment item = message.getItem(index);

      // Playback is refused with an alert when the file is no longer at its folder path.
      if(!Prefs.fileExists(item.getFolderPath() + item.getFileName()))
      {
        SCFMidlet.getInstance().showAlert(Texts.fileMissingText[SCFMidlet.language], null);
        return;
      }
      playerThread.wake();
    }
    else if(command == backCommand)
      closeAndNavigate(0);
    else if(command == prevCommand)
      closeAndNavigate(2);
    else if(command == nextCommand)
      closeAndNavigate(1);
  }

  public final void keyPressed(int keyCode)
  {
  }

  public final void stopPlayer()
  {
    if(player != null)
    {
      try
      {
        player.stop();
      }
      catch (MediaException me)
      {
      }
    }
  }

  /**
   * Moves the player one state per call, from unrealized to realized or from realized to
   * prefetched, then calls start, which passes through any remaining states; any exception closes
   * the canvas with code 3.
   */
  public final void startPlayer()
  {
    int state;

    try
    {
      if(player == null) createPlayer();
      if(player == null) return; // createPlayer failed and has closed the canvas
      if((state = player.getState()) != Player.CLOSED)
      {
        if(state == Player.UNREALIZED)
          player.realize();
        else if(state == Player.REALIZED)
          player.prefetch();
      }
      else
        player.prefetch();
      repaint();
      player.start();
    }
    catch (Exception e)
    {
      closeAndNavigate(3);
    }
  }

  /**
   * Creates the player from the item's file path, registers this canvas for events and binds video
   * output to this canvas. Without a VideoControl only an alert is shown, and the player is kept.
   */
  private void createPlayer()
  {
    try
    {
      Attachment item = message.getItem(index);

      player = Manager.createPlayer(item.getFolderPath() + item.getFileName());
      player.addPlayerListener(this);
      player.prefetch();
      player.realize();
      if((videoControl = (VideoControl)player.getControl("VideoControl")) == null)
      {
        SCFMidlet.getInstance().showAlert("VideoControl not supported", null);
        return;
      }
      videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
      videoControl.setVisible(true);
    }
    catch (Exception e)
    {
      closeAndNavigate(3);
    }
  }

  /**
   * Stops the thread before closing, so a later wake cannot restart a closed player; the midlet
   * gets the direction even when no player exists.
   */
  private void closeAndNavigate(int direction)
  {
    playerThread.stopThread();
    if(player != null)
    {
      player.close();
      player = null;
    }
    SCFMidlet.getInstance().onVideoClosed(direction);
  }

  /**
   * Listener calls arrive on a media thread, so handling is posted to the UI thread.
   */
  public final void playerUpdate(Player player, final String event, final Object data)
  {
    Display display = Display.getDisplay(SCFMidlet.getInstance());

    display.callSerially(new Runnable()
    {
      public final void run()
      {
        handlePlayerEvent(event, data);
      }
    });
  }

  public final void handlePlayerEvent(String event, Object data)
  {
    // Events are compared by reference to the PlayerListener constants. Play is offered after the
    // media ends or closes and is withdrawn once playback starts.
    if((event == PlayerListener.END_OF_MEDIA) || (event == PlayerListener.CLOSED))
      addCommand(playCommand);
    else if(event == PlayerListener.STARTED)
      removeCommand(playCommand);
    else if(event.equals(PlayerListener.ERROR))
      SCFMidlet.getInstance().showAlert("Error: " + event + ", " + data.toString(), null);
  }
}

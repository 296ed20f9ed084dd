/*
 * Shows a full-screen splash image on a yellow background, while a thread started by the
 * constructor checks the time every 500 ms. The splash ends after 3 seconds, or after 1 second
 * once any key is pressed, but only when SCFMidlet.initialized is true; until then the loop keeps
 * checking. Ending clears the image and asks the midlet for its main screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable
{
  private Image splashImage;
  private long startTime;
  private volatile boolean running;
  private boolean skipRequested = false;
  private boolean needsRepaint = true;

  public SplashCanvas()
  {
    splashImage = Prefs.loadImage("/splash.png");
    setFullScreenMode(true);
    new Thread(this).start();
  }

  private void finishSplash()
  {
    if(!SCFMidlet.initialized) return;
    running = false;
    splashImage = null;
    SCFMidlet.getInstance().showMainScreen();
  }

  public final void run()
  {
    int startDelay = 3000;
    int minDisplay = 1000;
    int checkInterval = 500;

    running = true;

    int width = getWidth();
    int height = getHeight();

    startTime = System.currentTimeMillis();
    while(running)
    {
      long elapsed;
      elapsed = System.currentTimeMillis() - startTime;

      if(elapsed > startDelay || (elapsed > minDisplay && skipRequested))
      {
        finishSplash();
        continue;
      }

      if(needsRepaint)
      {
        repaint();
        serviceRepaints();
      }

      try
      {
        Thread.sleep(checkInterval);
      }
      catch (Exception e)
      {
      }
    }
  }

  public final void keyPressed(int keyCode)
  {
    skipRequested = true;
  }

  public final void paint(Graphics g)
  {
    // Packed 0xRRGGBB value from red 239, green 217 and blue 43.
    int sunnyColor = (239 << 16) | (217 << 8) | 43;

    g.setColor(sunnyColor);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    g.setColor(255, 255, 255);
    g.drawString("v0.3.0", getWidth() / 2, 10, Graphics.HCENTER | Graphics.TOP);
    // Cleared after the first paint, so the loop repaints only once.
    needsRepaint = false;
  }
}

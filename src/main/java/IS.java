/*
 * Serves as the MIDlet entry point and forwards the platform's callbacks to the static GameState.
 * The constructor passes itself to a new GameState, startApp initializes on its first call and
 * resumes on later ones, and pauseApp pauses. Progress drawing, incoming messages and the stopped
 * check all read or write GameState's shared static fields.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class IS extends MIDlet implements PlatformCallbacks
{
  public void drawProgressBar()
  {
    GameState.graphics.setColor(14165533);
    GameState.graphics.fillRect(0, 0, GameState.screenWidth,
                                GameState.progressBar.barHeight);
    // Uses a 10-pixel bar when no icon is loaded; otherwise the bar is as wide as the icon.
    int iconWidth = 10;
    if (GameState.icon != null) {
      int height = GameState.icon.getHeight();
      iconWidth = GameState.icon.getWidth();
      GameState.graphics.drawImage(GameState.icon, GameState.centerX,
                                   GameState.centerY - height - 10, 17);
    }
    GameState.graphics.setColor(16336439);
    GameState.graphics.fillRect(GameState.centerX - iconWidth / 2,
                                GameState.centerY - 3, iconWidth, 7);
    GameState.graphics.setColor(-1);
    // Scales the fill by progress over total: a 40-pixel icon with progress 3 of 4 gives 40*3/4 =
    // 30. Multiplying first keeps integer precision, and total must be nonzero.
    int filledWidth = iconWidth * GameState.progress / GameState.total;
    GameState.graphics
    .fillRect(GameState.centerX - iconWidth / 2, GameState.centerY - 3,
              filledWidth, 7);
  }

  public IS()
  {
    new GameState(this);
  }

  public boolean onKeyPressed(int keyCode)
  {
    return false;
  }

  public void onKeyReleased(int keyCode) {}

  public void onDataReceived(int type, byte[] data, int off, int len)
  {
    // A type 197 message whose first byte is 200 wakes the thread waiting on the lock
    if ((type == 197) && ((data[off] & 0xFF) == 200)) {
      synchronized (GameState.lock) {
        GameState.lock.notify();
      }
    }
  }

  public void pauseApp()
  {
    GameState.pause();
  }

  public void destroyApp(boolean unconditional)
  throws MIDletStateChangeException
  {}

  public void exitApp()
  {
    notifyDestroyed();
  }

  public void run() {}

  public boolean isStopped()
  {
    return (GameState.state == 45) ||
    (GameState.state == 163);
  }

  public void startApp()
  throws MIDletStateChangeException
  {
    // A null display marks the first start, so initialize runs only once. Calls after a pause go
    // to resume instead.
    if (GameState.display == null) {
      GameState.display = Display.getDisplay(this);

      GameState.initialize();
    } else {
      GameState.resume();
    }
  }

  public void releaseResource()
  {
    GameState.cache[10] = null;
  }
}

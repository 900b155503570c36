/*
 * Declares the callbacks that shared game code uses to reach the host application: lifecycle
 * control, key and data events, resource release, progress drawing and property lookup. It extends
 * Runnable, so implementers also supply run.
 */
import javax.microedition.midlet.MIDletStateChangeException;

public interface PlatformCallbacks
  extends Runnable
{
  public boolean platformRequest(String url)
  throws Exception;

  public void pauseApp();

  public void exitApp();

  public String getAppProperty(String key);

  public void onDataReceived(int type, byte[] data, int off, int len);

  public void releaseResource();

  public boolean onKeyPressed(int keyCode);

  public void drawProgressBar();

  public void onKeyReleased(int keyCode);

  public boolean isStopped();

  public void destroyApp(boolean unconditional)
  throws MIDletStateChangeException;
}

import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Callbacks the platform invokes on the application; extending Runnable means every implementer
 * must also supply run().
 */
public abstract interface PlatformCallbacks
  extends Runnable
{
  public abstract boolean platformRequest(String paramString)
  throws Exception;

  public abstract void pauseApp();

  public abstract void exitApp();

  public abstract String getAppProperty(String paramString);

  public abstract void onDataReceived(int paramInt1, byte[] paramArrayOfByte,
                                      int paramInt2, int paramInt3);

  public abstract void releaseResource();

  public abstract boolean onKeyPressed(int paramInt);

  public abstract void drawProgressBar();

  public abstract void onKeyReleased(int paramInt);

  /**
   * True only while the application is in one of its stopped states.
   */
  public abstract boolean isStopped();

  public abstract void destroyApp(boolean paramBoolean)
  throws MIDletStateChangeException;
}

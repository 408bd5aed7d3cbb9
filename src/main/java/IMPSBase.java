/*
 * Host services that clips call back into: applet context for showing documents, audio and image
 * fetches by URL, and repaint.
 */
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.net.URL;

public interface IMPSBase {
  public AppletContext getAppletContext();
  /**
   * Hyperceive reads four bytes little-endian, so bytes 01 02 00 00 give 513.
   */
  public int getWord(byte parray[], int aloc);
  public int getToUnsigned(byte bval);
  public AudioClip getAudioClip(URL saURL);
  public void repaint();
  public IMPSClip getClip(int aclip);
  public Image getImage(URL baURL);
  public void stop();
  }

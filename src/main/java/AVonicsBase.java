/*
 * Declares what a host offers its media: applet context, audio and image fetches by URL,
 * repainting, stopping, byte reads, clip lookup by index and two boolean queries.
 */
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.net.URL;

public interface AVonicsBase {
  public AppletContext getAppletContext();
  public int getWord(byte parray[], int aloc);
  public int getToUnsigned(byte bval);
  public AudioClip getAudioClip(URL saURL);
  public void repaint();
  public IMPSClip getClip(int aclip);
  public Image getImage(URL baURL);
  public void stop();
  public boolean drunk();
  public boolean archering();
}

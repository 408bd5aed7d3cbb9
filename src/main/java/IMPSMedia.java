/*
 * Contract IMPSClip implements and forwards to for applet clips; callers load, poll getLoaded
 * until true, then play, paint, loop or stop.
 */
import java.awt.Graphics;
import java.awt.image.ImageObserver;

public interface IMPSMedia {
  public void load(IMPSBase abase);
  public boolean getLoaded();
  public void play(int achannel);
  public void playArg(int aarg, int achannel);
  public void paint(Graphics g, ImageObserver iob);
  public void loop();
  public void stop();
  public void freeze();
  }

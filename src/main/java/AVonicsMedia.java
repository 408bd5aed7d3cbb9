/*
 * Declares a media element's life cycle: load against a host, poll until loaded, then play on a
 * channel, paint, loop, stop or freeze.
 */
import java.awt.Graphics;
import java.awt.image.ImageObserver;

public interface AVonicsMedia {
  public void load(AVonicsBase abase);
  public boolean getLoaded();
  public void play(int achannel);
  public void playArg(int aarg, int achannel);
  public void paint(Graphics g, ImageObserver iob);
  public void loop();
  public void stop(int loop);
  public void freeze();
  }

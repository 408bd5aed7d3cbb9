import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * Wraps one media item typed by the low flag byte: 0 audio, 1 document link, 2 image, 3 another
 * applet implementing IMPSMedia.
 */
public class IMPSClip implements IMPSMedia {
	private Object media;
	private AudioClip clip;
	private AudioClip clip2;
	private MediaTracker tracker;
	private int flags;
	public URL mediaURL;
	private String mediaContext;
	private IMPSBase base;
	/**
	 * -1 in either coordinate means the image is hidden. playArg sets a position and stop resets
	 * it.
	 */
	private int showX = -1;
	private int showY = -1;
	// state variables
	private boolean enabled = true;
	private boolean unloaded;
	// return the clip flags
	public int getFlags() {
		return flags;
	}
	/**
	Mark the clip as unloaded, stopping it first.
	 */
	public void setUnloaded(boolean aunl) {
		// Marking unloaded stops the clip first. Afterwards getLoaded reports false for every type
		// but 3, and play does nothing.
		if (aunl) {
			stop();
		}
		unloaded = aunl;
	}
	/**
	Used to enable/disable clips.
	@param aenb true if the clip is enabled
	 */
	public void setEnabled(boolean aenb) {
		if (!aenb) {
			stop();
		}
		enabled = aenb;
	}
	// from each media
	public void load(IMPSBase abase) {
		// base is kept for the repaint and showDocument calls made later.
		base = abase;
		switch (flags & 0xff) {
		case 2:
			if (media == null) {
				media = abase.getImage(mediaURL);
				tracker = new MediaTracker((Component) abase);
				tracker.addImage((Image) media, 0);
				// checkID with true starts loading the image. getLoaded then polls the tracker.
				tracker.checkID(0, true);
			}
			break;
		case 0:
			if (clip == null) {
				clip = abase.getAudioClip(mediaURL);
			}
			if (clip2 == null) {
				// Both play channels use the same AudioClip.
				clip2 = clip;
			}
			break;
		case 3:
			if (media != null) {
				try {
					((IMPSMedia) media).load(abase);
				} catch (ClassCastException e) {}
			}
			break;
		case 1:
			if (media == null) {
				try {
					media = mediaURL.getContent();
					// Content with no handler comes as an open stream; only its presence is kept.
					if (media instanceof InputStream) {
						((InputStream) media).close();
					}
				} catch (IOException e) {}
			}
			break;
		}
	}
	/**
	Check the state of loading.
	Evaluated against the media type.
	@return the clip is loaded
	 */
	public boolean getLoaded() {
		switch (flags & 0xff) {
		case 2:
			return (media != null
				&& !unloaded
				&& tracker.statusID(0, false) == MediaTracker.COMPLETE);
		case 0:
			return (clip != null && !unloaded);
		case 3:
			if (media != null) {
				try {
					return ((IMPSMedia) media).getLoaded();
				} catch (ClassCastException e) {
					return false;
				}
			} else {
				return false;
			}
		case 1:
			return (media != null && !unloaded);
		}
		return (false);
	}
	/**
	If supported, freeze the clip in its current state.
	 */
	public void freeze() {
		switch (flags & 0xff) {
		case 3:
			if (media != null) {
				try {
					((IMPSMedia) media).freeze();
				} catch (ClassCastException e) {}
			}
			break;
		}
	}
	/**
	Play the clip, or show the linked document.
	Evaluated against the media type.
	 */
	public void play(int signals) {
		if (!enabled || unloaded) {
			return;
		}
		switch (flags & 0xff) {
		case 2:
			playArg(0, signals);
			break;
		case 0:
			if (clip != null) {
				// Even signals play clip, odd signals play clip2.
				if ((signals % 2) == 0) {
					clip.play();
				} else {
					clip2.play();
				}
			}
			break;
		case 3:
			if (media != null) {
				try {
					((IMPSMedia) media).play(signals);
				} catch (ClassCastException e) {}
			}
			break;
		case 1:
			if (media == null) {
			} else if (mediaContext == null) {
				base.getAppletContext().showDocument(mediaURL);
			} else {
				base.getAppletContext().showDocument(mediaURL, mediaContext);
			}
			break;
		}
	}
	/**
	Paint the clip to the applet surface.
	@param g the surface
	@param iob the applet
	 */
	public void paint(Graphics g, ImageObserver iob) {
		switch (flags & 0xff) {
		case 2:
			if (showX != -1 && showY != -1) {
				g.drawImage((Image) media, showX, showY, iob);
			}
			break;
		case 3:
			if (media != null) {
				try {
					((IMPSMedia) media).paint(g, iob);
				} catch (ClassCastException e) {}
			}
			break;
		}
	}
	/**
	Loop the clip where the media type supports it.
	 */
	public void loop() {
		switch (flags & 0xff) {
		case 0:
			if (clip != null) {
				clip.loop();
			}
			break;
		case 3:
			if (media != null) {
				try {
					((IMPSMedia) media).loop();
				} catch (ClassCastException e) {}
			}
			break;
		}
	}
	public void playArg(int arg, int signals) {
		if (!enabled || unloaded) {
			return;
		}
		switch (flags & 0xff) {
		case 2:
			// low half is x, high half is y
			showX = arg & 0xffff;
			showY = (arg >> 16) & 0xffff;
			base.repaint();
			break;
		case 3:
			if (media != null) {
				try {
					((IMPSMedia) media).playArg(arg, signals);
				} catch (ClassCastException e) {}
			}
			break;
		// Other types ignore arg and just play.
		default:
			play(signals);
		}
	}
	public void stop() {
		switch (flags & 0xff) {
		case 3:
			if (media != null) {
				try {
					((IMPSMedia) media).stop();
				} catch (ClassCastException e) {}
			}
			break;
		case 2:
			showX = -1;
			showY = -1;
			base.repaint();
			break;
		case 0:
			if (clip != null) {
				clip.stop();
				clip2.stop();
			}
			break;
		}
	}
	/**
	Construct from an existing audio clip.
	 */
	public IMPSClip(AudioClip a) {
		clip = a;
		clip2 = clip;
	}
	/**
	Constructor for Applet Media.
	 */
	public IMPSClip(Applet a, Vector argNameVector, int argFlags) {
		// The first vector entry names an applet in the same context. If none is found, media
		// stays null and type 3 calls do nothing.
		media = a.getAppletContext().getApplet((String) argNameVector.elementAt(0));
		flags = argFlags;
	}
	/**
	Construct the object from a vector of string media and optional
	parameter of media-context.
	 */
	public IMPSClip(URL u, Vector argFileVector, int argFlags) {
		switch (argFlags & 0xff) {
		case 1:
			// For a link, an optional second entry names the target window or frame passed to
			// showDocument.
			if (argFileVector.size() > 1) {
				mediaContext = (String) argFileVector.elementAt(1);
			}
			break;
		}
		try {
			mediaURL = new URL(u, (String) argFileVector.elementAt(0));
		} catch (MalformedURLException e) {
			return;
		}
		flags = argFlags;
	}
}

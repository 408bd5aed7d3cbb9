import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

/**
 * Applet that loads an INFS song file, builds its clips and hands the song bytes to an IMPSPlayer.
 * The same run() serves both the clip loader thread and the song change thread, told apart by
 * runIsChange.
 */
public class Hyperceive extends Applet implements Runnable,IMPSBase {
	// change these for major/minor version
	static final int MAJOR_VERSION = 3;
	static final int MINOR_VERSION = 0;
	/**
	 * Static, so the first play of a preloaded clip happens at most once per JVM, across all
	 * instances.
	 */
	static boolean soundSystemStarted;
	// running switches
	private boolean dieOnInit;
	private boolean runIsChange;
	private URL resourceBaseURL;
	private URL infsSong;
	// player
	private byte[] songFileBytes;
	/**
	 * The new* fields are filled by loadFile, so a song change can load while the current song
	 * keeps playing. They are copied over only after the old player has ended.
	 */
	private byte[] newSongFileBytes;
	private int infEventList;
	private int n_clips;
	private int n_beats;
	private IMPSPlayer audioPlayer;
	// loader
	private Thread audioLoader;
	private Vector clip;
	private Vector newClip;
	private int newInfEventList;
	private int newN_clips;
	private int newN_beats;
	private Thread changeThread;
	/**
	Return the value of a byte read as unsigned.
	@param bval the byte to convert
	@return the value of the byte taking sign into account
	*/
	public int getToUnsigned(byte bval) {
		return toUnsigned(bval);
	}
	/**
	Change the song to a new file.
	@param songFileName the INFS file to switch to
	*/
	public void changeSong(String songFileName) {
		URL oldInfsSong = infsSong;
		getSongURL(songFileName);
		// An unchanged URL leaves the current song playing.
		if (oldInfsSong.equals(infsSong)) {
			return;
		}
		// run() checks this flag to take the song change path instead of loading clips.
		runIsChange = true;
		if (changeThread != null) {
			changeThread.stop();
		}
		changeThread = new Thread(this);
		changeThread.start();
	}
	/**
	Initialise the applet.
	Reads the parameters, sets the background colour and
	resolves the resource base and song URLs.
	*/
	public void init() {
		String resourcebase;
		String songfilename;
		String colour;
		songfilename = getParameter("songfile");
		colour = getParameter("colour");
		// var init
		songFileBytes = null;
		audioPlayer = null;
		audioLoader = null;
		clip = null;
		dieOnInit = false;
		try {
			int comma;
			String temp;
			int red, green, blue;
			// colour is "r,g,b", e.g. "255,128,0". A missing parameter, a missing comma, a
			// non-number or a number outside 0 to 255 falls back to white.
			comma = colour.indexOf(',');
			red = Integer.parseInt(colour.substring(0, comma));
			temp = colour.substring(comma + 1);
			comma = temp.indexOf(',');
			green = Integer.parseInt(temp.substring(0, comma));
			temp = temp.substring(comma + 1);
			blue = Integer.parseInt(temp);
			setBackground(new Color(red, green, blue));
		} catch (IllegalArgumentException iaerr) {
			setBackground(Color.white);
		} catch (StringIndexOutOfBoundsException sioobe) {
			setBackground(Color.white);
		} catch (NullPointerException e) {
			setBackground(Color.white);
		}
		// On Mac OS, refuse to run under the JVM vendor and version combinations below; start()
		// then calls stop().
		if (System.getProperty("os.name").equals("Mac OS") ||
				System.getProperty("os.name").equals("MacOS")) {
			if (System.getProperty("java.vendor").startsWith("Microsoft")) {
				dieOnInit = true;
				return;
			} else if (System.getProperty("java.vendor")
					.startsWith("Netscape")) {
				if (System.getProperty("java.version").startsWith("1.1")) {
					dieOnInit = true;
					return;
				}
			}
		}
		// get media base
		resourcebase = getParameter("resourceBase") + "/";
		// Resolve against the document base first, then the code base, then "resources/" under the
		// document base.
		try {
			resourceBaseURL = new URL(getDocumentBase(), resourcebase);
		} catch (MalformedURLException merr1) {
		}
		if (resourceBaseURL == null) {
			try {
				resourceBaseURL = new URL(getCodeBase(), resourcebase);
			} catch (MalformedURLException merr2) {
			}
			if (resourceBaseURL == null) {
				try {
					resourceBaseURL = new URL(getDocumentBase(),
							"resources/");
				} catch (MalformedURLException merr3) {
					dieOnInit = true;
					return;
				}
			}
		}
		if (!dieOnInit) {
			getSongURL(songfilename);
		}
		return;
	}
	/**
	Display the applet display elements
	*/
	public void paint(Graphics g) {
		int loopvar;
		int loopmax;
		IMPSClip iclip;
		if (clip == null) {
			return;
		}
		loopmax = clip.size();
		for (loopvar = 0; loopvar < loopmax; loopvar++) {
			iclip = (IMPSClip) clip.elementAt(loopvar);
			iclip.paint(g, this);
		}
	}
	/**
	Read a little-endian 32-bit word from a byte array.
	*/
	public int getWord(byte[] bytearray, int aloc) {
		return word(bytearray, aloc);
	}
	/**
	Start the applet: load the song on first start, then start the
	loader and the player.
	*/
	public void start() {
		if (dieOnInit) {
			stop();
			return;
		}
		// First start loads the song here, synchronously. Later starts reuse the bytes already
		// read.
		if (songFileBytes == null) {
			// get the song file
			loadFile();
			if (dieOnInit) {
				return;
			}
			// reseat the clips
			clip = newClip;
			// take over the song data
			songFileBytes = newSongFileBytes;
			infEventList = newInfEventList;
			n_clips = newN_clips;
			n_beats = newN_beats;
			// start the song
			audioPlayer = new IMPSPlayer(this, songFileBytes,
					infEventList, n_clips, n_beats);
			startLoader();
		} else {
			int eventLoc = infEventList;
			int countEd;
			for (countEd = 0; countEd < 2;) {
				if (eventLoc >= songFileBytes.length) {
					break;
				}
				if (songFileBytes[eventLoc] == IMPSPlayer.c_oncestun) {
					if (songFileBytes[eventLoc] != IMPSPlayer.c_once) {}
				}
				if (getToUnsigned(songFileBytes[eventLoc]) < 0x40) {
					eventLoc += 1;
				} else if (getToUnsigned(songFileBytes[eventLoc]) < 0x60) {
					eventLoc += 2;
				} else if (getToUnsigned(songFileBytes[eventLoc]) < 0x70) {
					eventLoc += 3;
				} else if (getToUnsigned(songFileBytes[eventLoc]) < 0x80) {
					eventLoc += 4;
				} else if (getToUnsigned(songFileBytes[eventLoc]) < 0xa0) {
					eventLoc += 5;
				} else if (getToUnsigned(songFileBytes[eventLoc]) < 0xc0) {
					eventLoc += 6;
				} else if (getToUnsigned(songFileBytes[eventLoc]) < 0xe0) {
					eventLoc += 7;
				} else {
					do {
						eventLoc += 1;
					} while (eventLoc < songFileBytes.length
							&& songFileBytes[eventLoc - 1] != 0);
				}
			}
			audioPlayer = new IMPSPlayer(this, songFileBytes,
					infEventList, n_clips, n_beats);
			startLoader();
		}
	}
	/**
	Stop sound play and the loader thread.
	@see java.applet.Applet#start
	@see java.applet.Applet#stop
	@see java.applet.Applet#destroy
	*/
	public void stop() {
		// Nulling both lets a later start() create a fresh loader and player.
		if (audioPlayer != null) {
			audioPlayer.stop();
			audioPlayer = null;
		}
		stopLoader();
	}
	/**
	Stop the player and the loader thread.
	@see java.applet.Applet#init
	@see java.applet.Applet#start
	@see java.applet.Applet#stop
	*/
	public void destroy() {
		if (audioPlayer != null) {
			audioPlayer.stop();
			audioPlayer = null;
		}
		stopLoader();
	}
	/**
	Get the IMPSClip class data.
	@return the clip class
	*/
	public IMPSClip getClip(int aclip) {
		// Returns null before any song is loaded or for an out-of-range index. Indices count only
		// clips of a known type, in file order.
		if (clip != null) {
			try {
				return (IMPSClip) clip.elementAt(aclip);
			} catch (ArrayIndexOutOfBoundsException aioobe) {
				return null;
			}
		} else {
			return null;
		}
	}
	/**
	Get the appletinfo vars
	@return a string describing this applet
	 */
	public String getAppletInfo() {
		return "Hyperceive v3.00\n" + "(c) Copyright Acme Media Co 1996-1998. All Rights Reserved. "
				+ "International patents pending.";
	}
	/**
	 * Little-endian: bytes 01 02 00 00 give 513. A top byte of 0x80 or more gives a negative int.
	 */
	private static int word(byte[] bytearray, int aloc) {
		return toUnsigned(bytearray[aloc]) +
				(toUnsigned(bytearray[aloc + 1]) << 8) +
				(toUnsigned(bytearray[aloc + 2]) << 16) +
				(toUnsigned(bytearray[aloc + 3]) << 24);
	}
	private static int halfWord(byte[] bytearray, int aloc) {
		return toUnsigned(bytearray[aloc]) +
				(toUnsigned(bytearray[aloc + 1]) << 8);
	}
	/**
	 * Maps a byte to 0..255, e.g. -1 (0xFF) gives 127 + 128 = 255.
	 */
	private static int toUnsigned(byte bval) {
		if (bval < 0) {
			return (bval & 0x7f) + 128;
		} else {
			return bval;
		}
	}
	/**
	 * Rounds up to a multiple of 4: 41 gives 44, and 44 stays 44.
	 */
	private static int roundWord(int aval) {
		return (aval + 3) & ~3;
	}
	/**
	 * Tries the document base, then the code base, then "song.hyp". Only a failure of the last
	 * sets dieOnInit.
	 */
	public void getSongURL(String songfilename) {
		try {
			infsSong = new URL(getDocumentBase(), songfilename);
		} catch (MalformedURLException merr1) {
		}
		if (infsSong == null) {
			try {
				infsSong = new URL(getCodeBase(), songfilename);
			} catch (MalformedURLException merr2) {
			}
			if (infsSong == null) {
				try {
					infsSong = new URL(getDocumentBase(), "song.hyp");
				} catch (MalformedURLException merr3) {
					dieOnInit = true;
					return;
				}
			}
		}
	}
	/**
	 * Reads the whole song into newSongFileBytes and builds newClip without touching the playing
	 * song's fields. Any failure sets dieOnInit, and an unknown content length counts as failure.
	 */
	private void loadFile() {
		int inbytes;
		try {
			InputStream input;
			URLConnection connection = infsSong.openConnection();
			input = connection.getInputStream();
			inbytes = connection.getContentLength();
			if (inbytes < 0) {
				input.close();
				dieOnInit = true;
				return;
			}
			newSongFileBytes = new byte[inbytes];
			// read until the whole file is in or the stream ends
			int total = 0;
			// read may return fewer bytes than asked, so loop until full or end of stream. A short
			// file fails.
			while (total < inbytes) {
				int count = input.read(newSongFileBytes, total, inbytes - total);
				if (count < 0) {
					break;
				}
				total += count;
			}
			input.close();
			if (total != inbytes) {
				dieOnInit = true;
				return;
			}
			// check the file header
			// Bytes 0 to 3 must be "INFS" and byte 5 must equal MAJOR_VERSION. The String
			// constructor with high byte 0 maps each byte to one char.
			if (!new String(newSongFileBytes, 0, 0, 4).equals("INFS")) {
				dieOnInit = true;
				return;
			}
			switch (toUnsigned(newSongFileBytes[5])) {
			case MAJOR_VERSION:
				break;
			default:
				dieOnInit = true;
				return;
			}
			int offset;
			// Bit 0 of this halfword means each clip record carries a name. The words at 8 and 12
			// hold the clip and beat counts.
			int hdrlen = halfWord(newSongFileBytes, 6);
			newN_clips = word(newSongFileBytes, 8);
			newN_beats = word(newSongFileBytes, 12);
			// A count read with the top bit set is negative, and the Vector constructor rejects a
			// negative capacity.
			if (newN_clips < 0 || newN_clips > inbytes) {
				dieOnInit = true;
				return;
			}
			// Clip records start after a 36-byte header plus two variable-length fields, word
			// aligned: 36 + 3 + 2 = 41 gives 44.
			offset = roundWord(36 +
					halfWord(newSongFileBytes, 16) +
					halfWord(newSongFileBytes, 18));
			newClip = new Vector(newN_clips);
			IMPSClip iclip = null;
			int loopvar;
			for (loopvar = 0; loopvar < newN_clips; loopvar++) {
				iclip = null;
				// save clip flags
				int clipflags = word(newSongFileBytes, offset);
				offset += 4;
				// skip the clip name
				int endstr = 0;
				if ((hdrlen & 0x0001) == 1) {
					while (newSongFileBytes[offset + endstr] != 0) {
						endstr++;
					}
					offset += endstr + 1;
				}
				// read the urls into a Vector
				int filenum = word(newSongFileBytes, offset);
				if (filenum < 0 || filenum > inbytes) {
					dieOnInit = true;
					return;
				}
				endstr = 0;
				offset += 4;
				Vector filenames = new Vector(filenum);
				for (int loopvar2 = 0; loopvar2 < filenum; loopvar2++) {
					endstr = 0;
					while (newSongFileBytes[offset + endstr] != 0) {
						endstr++;
					}
					filenames.addElement(new String(newSongFileBytes, 0, offset, endstr));
					offset += endstr + 1;
				}
				// The low flag byte is the media type. 0 and 2 resolve against the resource base,
				// 1 against the document base, and 3 names an applet. Other types are dropped,
				// shifting later clip indices.
				switch (clipflags & 0xff) {
				case 2:
					iclip = new IMPSClip(resourceBaseURL, filenames, clipflags);
					break;
				case 0:
					iclip = new IMPSClip(resourceBaseURL, filenames, clipflags);
					break;
				case 3:
					iclip = new IMPSClip(this, filenames, clipflags);
					break;
				case 1:
					iclip = new IMPSClip(getDocumentBase(), filenames, clipflags);
					break;
				}
				if (iclip != null) {
					newClip.addElement(iclip);
				}
				// load immediately if flagged
				if (iclip != null && (clipflags & 0x200) != 0) {
					iclip.load(this);
					while (!iclip.getLoaded()) {
						try {
							Thread.currentThread().sleep(100);
						} catch (InterruptedException ex) {}
					}
					// The first such clip is played and stopped once, followed by a one second
					// wait, before the song starts.
					if (!soundSystemStarted) {
						iclip.play(0);
						iclip.stop();
						try {
							Thread.currentThread().sleep(1000);
						} catch (InterruptedException ex) {}
						soundSystemStarted = true;
					}
				}
			}
			// start of the event list
			newInfEventList = roundWord(offset);
		} catch (IOException ioerr1) {
			// error / not found on url
			dieOnInit = true;
			return;
		} catch (IndexOutOfBoundsException ioobe) {
			// song file shorter than its header describes
			dieOnInit = true;
			return;
		}
	}
	/**
	 * Only one loader runs at a time. stopLoader clears the field so this can start another.
	 */
	private void startLoader() {
		if (audioLoader == null) {
			audioLoader = new Thread(this);
			audioLoader.start();
		}
	}
	private void stopLoader() {
		if (audioLoader != null && audioLoader.isAlive()) {
			audioLoader.stop();
		}
		audioLoader = null;
	}
	private void suspendLoader() {
		if (audioLoader != null && audioLoader.isAlive()) {
			audioLoader.suspend();
		}
	}
	private void resumeLoader() {
		if (audioLoader != null) {
			audioLoader.resume();
		}
	}
	public void run() {
		IMPSClip sclip;
		// Song change path: load the new file, let the old player finish, then swap in the new
		// data and start a new player.
		if (runIsChange) {
			dieOnInit = false;
			runIsChange = false;
			loadFile();
			// playout is requested first. The loop below waits until the player thread has ended
			// before the shared fields are replaced.
			if (audioPlayer != null) {
				audioPlayer.playout();
			}
			stopLoader();
			while (audioPlayer != null && audioPlayer.isAlive()) {
				try {
					Thread.currentThread().sleep(100);
				} catch (InterruptedException e) {
				}
			}
			audioPlayer = null;
			if (dieOnInit) {
				stop();
				return;
			}
			// reseat the clips
			clip = newClip;
			// take over the song data
			songFileBytes = newSongFileBytes;
			infEventList = newInfEventList;
			n_clips = newN_clips;
			n_beats = newN_beats;
			// start the song
			audioPlayer = new IMPSPlayer(this, songFileBytes, infEventList, n_clips, n_beats, false);
			startLoader();
			return;
		}
		// Loader path: clips flagged 0x100 load first, in order, then all remaining clips.
		int loopvar;
		for (loopvar = 0; loopvar < clip.size(); loopvar++) {
			sclip = (IMPSClip) clip.elementAt(loopvar);
			if ((sclip.getFlags() & 0x100) == 0x100) {
				if (!sclip.getLoaded()) {
					sclip.load(this);
					do {
						try {
							Thread.currentThread().sleep(100);
						} catch (InterruptedException eis) {}
					} while (!sclip.getLoaded());
				}
			}
		}
		for (loopvar = 0; loopvar < clip.size(); loopvar++) {
			// Poll at the beat length, capped at one second.
			int beattime = audioPlayer.getBeatLength();
			if (beattime > 1000) {
				beattime = 1000;
			}
			sclip = (IMPSClip) clip.elementAt(loopvar);
			if (!sclip.getLoaded()) {
				sclip.load(this);
				do {
					try {
						Thread.currentThread().sleep(beattime);
					} catch (InterruptedException eis) {}
				} while (!sclip.getLoaded());
			}
		}
	}
}

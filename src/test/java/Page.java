import java.applet.AudioClip;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The page the tests play songs on: an AppletViewer over target/page that records what the page
 * sees, and writes the INFS songs it plays.
 */
class Page extends AppletViewer {
	static final File DIR = new File("target/page");
	static {
		// The first clip preloaded in a JVM is played and stopped once to start the sound system;
		// the tests count plays, so it counts as started.
		Hyperceive.soundSystemStarted = true;
	}
	Vector seen = new Vector();

	Page(String... parameters) throws Exception {
		super(withDir(parameters));
	}
	private static String[] withDir(String[] parameters) {
		String[] args = new String[parameters.length + 1];
		args[0] = DIR.getPath();
		System.arraycopy(parameters, 0, args, 1, parameters.length);
		return args;
	}
	/** A page whose Hyperceive is initialised and started with these parameters. */
	static Page play(String... parameters) throws Exception {
		Page page = new Page(parameters);
		page.applet.init();
		page.applet.start();
		return page;
	}
	/**
	Write a song without clip names. Each clip is "flags:file[:file...]", flags as in
	Integer.decode; the events are hex bytes, and each lone "00" among them is a beat mark that
	counts to the beat count.
	@return where the event list starts
	*/
	static int song(String name, String clips, String events) throws Exception {
		StringTokenizer clipTokens = new StringTokenizer(clips);
		StringBuilder hex = new StringBuilder("494e4653 0003 0000" + word(clipTokens.countTokens())
				+ word(Collections.frequency(List.of(events.split(" ")), "00")) + "0".repeat(40));
		while (clipTokens.hasMoreTokens()) {
			String[] fields = clipTokens.nextToken().split(":");
			hex.append(word(Integer.decode(fields[0]))).append(word(fields.length - 1));
			for (int i = 1; i < fields.length; i++) {
				for (byte b : fields[i].getBytes("US-ASCII")) {
					hex.append(String.format("%02x", b));
				}
				hex.append("00");
			}
		}
		String bytes = hex.toString().replace(" ", "");
		while (bytes.length() % 8 != 0) {
			bytes += "00";
		}
		int eventList = bytes.length() / 2;
		bytes += events.replace(" ", "");
		DIR.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(DIR, name));
		for (int i = 0; i < bytes.length(); i += 2) {
			out.write(Integer.parseInt(bytes.substring(i, i + 2), 16));
		}
		out.close();
		return eventList;
	}
	/** A little-endian word in hex, as the events take it. */
	static String word(int value) {
		return String.format("%02x%02x%02x%02x", value & 0xff, (value >> 8) & 0xff,
				(value >> 16) & 0xff, (value >>> 24));
	}
	/** How often the page has seen this entry; players may add to it meanwhile. */
	int times(String entry) {
		synchronized (seen) {
			return Collections.frequency(seen, entry);
		}
	}
	/** Wait up to ten seconds until the page has seen this entry so many times. */
	boolean waitFor(String entry, int times) throws InterruptedException {
		for (int i = 0; i < 500 && times(entry) < times; i++) {
			Thread.sleep(20);
		}
		return times(entry) >= times;
	}
	/** Wait up to ten seconds for each player to end; true when none plays on. */
	static boolean ended() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof IMPSPlayer) {
				thread.join(10000);
				if (thread.isAlive()) {
					return false;
				}
			}
		}
		return true;
	}
	/** What the page has seen, each entry once, in the order first seen. */
	List firsts() {
		synchronized (seen) {
			return new ArrayList(new LinkedHashSet(seen));
		}
	}
	public AudioClip getAudioClip(URL url) {
		final String name = new File(url.getPath()).getName();
		return new AudioClip() {
			public void play() {
				seen.addElement("play " + name);
			}
			public void loop() {
				seen.addElement("loop " + name);
			}
			public void stop() {
				seen.addElement("stop " + name);
			}
		};
	}
	public void showDocument(URL url) {
		seen.addElement("show " + new File(url.getPath()).getName());
	}
	public void showDocument(URL url, String target) {
		seen.addElement("show " + new File(url.getPath()).getName() + " " + target);
	}
}

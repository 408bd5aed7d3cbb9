import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Stand-in for the browser or applet viewer that hosts Hyperceive, as no registry serves one that
 * runs here: one class that is the applet's AppletStub and AppletContext, and a main.
 * java AppletViewer DIR name=value... [+NAME=CLASS...]
 * DIR is the page folder (document and code base), each name=value an applet parameter and each
 * +NAME=CLASS one more applet on the page. Each line on standard input acts as a page's script:
 * "stop", "start", or any other line as the name of a song to change to.
 */
public class AppletViewer implements AppletStub, AppletContext {
	private URL page;
	private Hashtable parameters = new Hashtable();
	private Hashtable applets = new Hashtable();
	private Hashtable streams = new Hashtable();
	Hyperceive applet = new Hyperceive();

	public AppletViewer(String[] args) throws Exception {
		page = new File(args[0]).getAbsoluteFile().toURI().toURL();
		for (int i = 1; i < args.length; i++) {
			int equals = args[i].indexOf('=');
			if (args[i].startsWith("+")) {
				put(args[i].substring(1, equals), (Applet) Class.forName(args[i].substring(equals + 1))
						.getDeclaredConstructor().newInstance());
			} else {
				parameters.put(args[i].substring(0, equals), args[i].substring(equals + 1));
			}
		}
		put("Hyperceive", applet);
	}
	/**
	Put an applet on the page under a name.
	*/
	void put(String name, Applet other) {
		other.setStub(this);
		applets.put(name, other);
	}
	public static void main(String[] args) throws Exception {
		final AppletViewer viewer = new AppletViewer(args);
		Frame frame = new Frame("Hyperceive");
		frame.add(viewer.applet);
		frame.setSize(400, 300);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				viewer.applet.stop();
				viewer.applet.destroy();
				System.exit(0);
			}
		});
		frame.setVisible(true);
		viewer.applet.init();
		viewer.applet.start();
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = input.readLine()) != null) {
			if (line.equals("stop")) {
				viewer.applet.stop();
			} else if (line.equals("start")) {
				viewer.applet.start();
			} else {
				viewer.applet.changeSong(line);
			}
		}
	}
	// AppletStub
	public boolean isActive() {
		return true;
	}
	public URL getDocumentBase() {
		return page;
	}
	public URL getCodeBase() {
		return page;
	}
	public String getParameter(String name) {
		return (String) parameters.get(name);
	}
	public AppletContext getAppletContext() {
		return this;
	}
	public void appletResize(int width, int height) {
	}
	// AppletContext
	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}
	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}
	public Applet getApplet(String name) {
		return (Applet) applets.get(name);
	}
	public Enumeration getApplets() {
		return applets.elements();
	}
	public void showDocument(URL url) {
		System.out.println("showDocument " + url);
	}
	public void showDocument(URL url, String target) {
		System.out.println("showDocument " + url + " " + target);
	}
	public void showStatus(String status) {
		System.out.println("showStatus " + status);
	}
	public void setStream(String key, InputStream stream) {
		streams.put(key, stream);
	}
	public InputStream getStream(String key) {
		return (InputStream) streams.get(key);
	}
	public Iterator getStreamKeys() {
		return streams.keySet().iterator();
	}
}

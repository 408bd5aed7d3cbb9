import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class HyperceiveTest {
	/** Beat length 20 ms, as the events give it. */
	static final String BLEN = "80 14000000 ";
	/** Six clips, a.wav to f.wav, loaded before the song starts. */
	static final String PRELOADED = "0x200:a.wav 0x200:b.wav 0x200:c.wav 0x200:d.wav 0x200:e.wav 0x200:f.wav";

	@Test
	void playsAudioClipsBeatByBeat() throws Exception {
		Page.song("j1.hyp", "0:a.wav 0:b.wav", BLEN + "00 00 4300 00 4601 00 4400 4401 00 01");
		Page page = Page.play("songfile=j1.hyp");
		assertTrue(page.waitFor("stop b.wav", 1), page.seen.toString());
		// a beat whose clip is not loaded yet repeats from the first beat, and a stop stops both
		// channels of the clip, so entries may come more than once
		assertEquals(Arrays.asList("play a.wav", "loop b.wav", "stop a.wav", "stop b.wav"), page.firsts());
	}

	@Test
	void backgroundFromColourOrWhite() throws Exception {
		for (String[] colour : new String[][] {{"0,0,255", "0,0,255"}, {null, "255,255,255"}, {"0,x,255", "255,255,255"}, {"0,0", "255,255,255"}, {"300,0,0", "255,255,255"}}) {
			Page page = new Page(colour[0] == null ? new String[0] : new String[] {"colour=" + colour[0]});
			page.applet.init();
			Color background = page.applet.getBackground();
			assertEquals(colour[1], background.getRed() + "," + background.getGreen() + "," + background.getBlue());
		}
	}

	static int pixel(Page page, int x, int y) {
		BufferedImage shot = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		page.applet.paint(shot.getGraphics());
		return shot.getRGB(x, y) & 0xffffff;
	}

	@Test
	void showsAnImageAtItsPlaceUntilStopped() throws Exception {
		BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 16; i++) {
			red.setRGB(i % 4, i / 4, 0xff0000);
		}
		// the image loads after five audio clips, so it is not loaded when its c_playarg first comes;
		// it is shown at x 10, y 20 for a beat of half a second
		Page.song("j3.hyp", "0:a.wav 0:b.wav 0:c.wav 0:d.wav 0:e.wav 2:red.png",
				BLEN + "00 02 00 00 a4 05 0a001400 80 f4010000 00 " + BLEN + "4405 00 4300 00 01");
		ImageIO.write(red, "png", new File(Page.DIR, "red.png"));
		Page page = Page.play("songfile=j3.hyp", "resourceBase=.");
		for (int i = 0; i < 1000 && pixel(page, 10, 20) != 0xff0000; i++) {
			Thread.sleep(10);
		}
		assertEquals(0xff0000, pixel(page, 10, 20));
		assertEquals(0, pixel(page, 9, 19));
		for (int i = 0; i < 1000 && pixel(page, 10, 20) != 0; i++) {
			Thread.sleep(10);
		}
		assertEquals(0, pixel(page, 10, 20));
		assertTrue(page.waitFor("play a.wav", 1), page.seen.toString());
	}

	@Test
	void showsLinkedDocumentsInTheirFrames() throws Exception {
		// the link clips show the song file itself, which is there to load
		Page.song("j4.hyp", "1:j4.hyp:_top 1:j4.hyp", BLEN + "00 00 4300 4301 00 01");
		Page page = Page.play("songfile=j4.hyp");
		assertTrue(page.waitFor("show j4.hyp", 1), page.seen.toString());
		assertEquals(Arrays.asList("show j4.hyp _top", "show j4.hyp"), page.firsts());
	}

	/** An applet on the page that plays type 3 clips, telling the page each call. */
	static class Media extends Applet implements IMPSMedia {
		boolean loaded;
		void tell(String call) {
			((Page) getAppletContext()).seen.addElement(call);
		}
		public void load(IMPSBase base) {
			tell("load");
			loaded = true;
		}
		public boolean getLoaded() {
			return loaded;
		}
		public void play(int channel) {
			tell("play");
		}
		public void playArg(int arg, int channel) {
			tell("playArg " + arg);
		}
		public void paint(Graphics g, ImageObserver observer) {
			tell("paint");
		}
		public void loop() {
			tell("loop");
		}
		public void stop() {
			tell("stop");
		}
		public void freeze() {
			tell("freeze");
		}
	}

	@Test
	void passesAppletClipsToTheAppletOfTheirName() throws Exception {
		Page.song("j5.hyp", "3:media", BLEN + "00 00 4300 a4 00 07000000 4600 4b00 4400 00 01");
		Page page = Page.play("songfile=j5.hyp", "+media=HyperceiveTest$Media");
		assertTrue(page.waitFor("stop", 1), page.seen.toString());
		page.applet.paint(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics());
		assertEquals(Arrays.asList("load", "play", "playArg 7", "loop", "freeze", "stop", "paint"), page.firsts());
	}

	@Test
	void loadsClipsBeforeTheyPlay() throws Exception {
		Page.song("j6a.hyp", "0x200:a.wav 0:b.wav", BLEN + "00 00 01");
		Page page = Page.play("songfile=j6a.hyp");
		assertTrue(page.applet.getClip(0).getLoaded());
		// n.wav, needed in the third beat, loads after six others: the second beat, from the loop
		// mark, repeats until then
		Page.song("j6b.hyp", "0x200:a.wav 0x200:b.wav 0x200:c.wav 0:d.wav 0:e.wav 0:f.wav 0:g.wav 0:h.wav 0:n.wav",
				BLEN + "00 4300 00 02 4301 00 4708 00 4302 00 01");
		page = Page.play("songfile=j6b.hyp");
		assertTrue(page.waitFor("play c.wav", 1), page.seen.toString());
		assertTrue(Page.ended());
		assertEquals(Arrays.asList("play a.wav", "play b.wav"), page.seen.subList(0, 2));
		assertTrue(page.times("play b.wav") > 1, page.seen.toString());
		assertEquals(1, page.times("play a.wav"), page.seen.toString());
		// b.wav is loaded into bin 7 before the first beat; c_drop empties the bin, c_load maps a.wav
		Page.song("j6c.hyp", "0:a.wav 0:b.wav", BLEN + "a0 01000000 07 00 4307 00 4507 4307 a0 00000000 07 4307 00 01");
		page = Page.play("songfile=j6c.hyp");
		assertTrue(page.waitFor("play a.wav", 1), page.seen.toString());
		assertEquals(Arrays.asList("play b.wav", "stop b.wav", "play a.wav"), page.firsts());
		assertTrue(page.seen.lastIndexOf("play b.wav") < page.seen.indexOf("stop b.wav"), page.seen.toString());
	}

	static List played(String song, String events) throws Exception {
		Page.song(song, PRELOADED, BLEN + events);
		Page page = Page.play("songfile=" + song);
		assertTrue(Page.ended());
		return page.seen;
	}

	@Test
	void jumpsAndConditions() throws Exception {
		// a; cond ==2 not yet; jump forward over b to c; jump back to a; cond ==2 jumps to d;
		// condl <3 repeats d twice; e until condg >2 jumps to f
		assertEquals(Arrays.asList("play a.wav", "play c.wav", "play a.wav", "play d.wav", "play d.wav",
				"play d.wav", "play e.wav", "play e.wav", "play e.wav", "play f.wav"),
				played("j7a.hyp", "00 00 4300 00 c0 1a000000 01 02 00 81 09000000 00 4301 00 4302 00 81 e9ffffff 00 "
						+ "4303 c1 feffffff 03 03 00 4304 00 c2 0f000000 04 02 00 a1 f5ffffff 05 00 4305 00 01"));
	}

	@Test
	void delCodaAndFine() throws Exception {
		// a; fine on a zero counter goes on; coda not yet; b; del counts and goes back to a; coda
		// jumps to c; fine ends before d
		assertEquals(Arrays.asList("play a.wav", "play b.wav", "play a.wav", "play c.wav"),
				played("j7b.hyp", "00 00 4300 00 4a02 a3 11000000 01 00 4301 00 a2 f1ffffff 01 00 4302 00 4a01 00 4303 00 01"));
	}

	@Test
	void everyOnceAndComments() throws Exception {
		// c_every plays a every second beat until c_stop; c_once plays c on the first of three
		// passes; the comment "hi" is skipped
		assertEquals(Arrays.asList("play a.wav", "play b.wav", "play a.wav", "play b.wav", "play b.wav", "play a.wav",
				"play b.wav", "stop a.wav", "stop a.wav", "play b.wav", "play c.wav", "play d.wav", "play d.wav", "play d.wav"),
				played("j7c.hyp", "00 00 6000 02 00 4301 00 4301 00 4301 00 4301 00 4400 00 4301 00 "
						+ "4802 e0 686900 4303 00 c1 f7ffffff 01 03 00 01"));
	}

	@Test
	void changesSongAfterThePartPastItsStop() throws Exception {
		// a loops from a phrase mark; the part after the stop plays b
		Page.song("j8a.hyp", PRELOADED, BLEN + "00 03 4300 00 81 fcffffff 00 01 4301 00 01");
		Page.song("j8b.hyp", "0:c.wav", BLEN + "00 00 4300 00 01");
		Page page = Page.play("songfile=j8a.hyp");
		assertTrue(page.waitFor("play a.wav", 1));
		page.applet.changeSong("j8a.hyp");
		assertTrue(page.waitFor("play a.wav", 4));
		assertFalse(page.seen.contains("play b.wav"));
		page.applet.changeSong("j8b.hyp");
		assertTrue(page.waitFor("play c.wav", 1), page.seen.toString());
		assertTrue(Page.ended());
		assertEquals(Arrays.asList("play b.wav", "play c.wav"), page.seen.subList(page.seen.indexOf("play b.wav"), page.seen.size()));
	}

	@Test
	void stopsAndPlaysAgain() throws Exception {
		Page.song("j9.hyp", PRELOADED, BLEN + "00 02 4300 00 81 fcffffff 00 01");
		Page page = Page.play("songfile=j9.hyp");
		assertTrue(page.waitFor("play a.wav", 1));
		page.applet.stop();
		assertTrue(Page.ended());
		page.applet.start();
		assertTrue(page.waitFor("play a.wav", page.times("play a.wav") + 1));
		page.applet.destroy();
		assertTrue(Page.ended());
	}

	@Test
	void refusesSongsItCannotRead() throws Exception {
		Page.song("j11.hyp", "0:a.wav", BLEN + "00 00 4300 00 01");
		byte[] song = Files.readAllBytes(new File(Page.DIR, "j11.hyp").toPath());
		assertTrue(Page.play("songfile=j11.hyp").waitFor("play a.wav", 1));
		byte[] other = song.clone();
		other[0] = 'X';
		Files.write(new File(Page.DIR, "notinfs.hyp").toPath(), other);
		other = song.clone();
		other[5] = 2;
		Files.write(new File(Page.DIR, "version2.hyp").toPath(), other);
		Files.write(new File(Page.DIR, "short.hyp").toPath(), Arrays.copyOf(song, 20));
		for (String name : new String[] {"notinfs.hyp", "version2.hyp", "missing.hyp", "short.hyp"}) {
			Page page = Page.play("songfile=" + name);
			assertTrue(Page.ended());
			assertEquals(Collections.EMPTY_LIST, page.seen, name);
		}
	}
}

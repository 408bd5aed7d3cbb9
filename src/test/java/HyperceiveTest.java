import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class HyperceiveTest {
	/** Beat length 20 ms, as the events give it. */
	static final String BLEN = "80 14000000 ";

	static Page play(String... parameters) throws Exception {
		Page page = new Page(parameters);
		page.applet.init();
		page.applet.start();
		return page;
	}

	@Test
	void playsAudioClipsBeatByBeat() throws Exception {
		Page.song("j1.hyp", "0:a.wav 0:b.wav", BLEN + "00 00 4300 00 4601 00 4400 4401 00 01");
		Page page = play("songfile=j1.hyp");
		assertTrue(page.waitFor("stop b.wav"), page.seen.toString());
		// a beat whose clip is not loaded yet repeats from the first beat, and a stop stops both
		// channels of the clip, so entries may come more than once
		assertEquals(Arrays.asList("play a.wav", "loop b.wav", "stop a.wav", "stop b.wav"), page.firsts());
		page.applet.stop();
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
		Page page = play("songfile=j3.hyp", "resourceBase=.");
		for (int i = 0; i < 1000 && pixel(page, 10, 20) != 0xff0000; i++) {
			Thread.sleep(10);
		}
		assertEquals(0xff0000, pixel(page, 10, 20));
		assertEquals(0, pixel(page, 9, 19));
		for (int i = 0; i < 1000 && pixel(page, 10, 20) != 0; i++) {
			Thread.sleep(10);
		}
		assertEquals(0, pixel(page, 10, 20));
		assertTrue(page.waitFor("play a.wav"), page.seen.toString());
	}
}

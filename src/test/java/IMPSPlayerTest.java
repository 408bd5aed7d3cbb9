import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class IMPSPlayerTest {
	Page page;

	/**
	A player made by the caller on a started and stopped Hyperceive whose five clips are loaded:
	beats of 100 ms, beat 0 empty, then a.wav to e.wav a beat each, and beat 6 empty.
	*/
	IMPSPlayer player() throws Exception {
		int eventList = Page.song("j10.hyp", HyperceiveTest.PRELOADED,
				"80 64000000 00 00 4300 00 4301 00 4302 00 4303 00 4304 00 01");
		byte[] song = Files.readAllBytes(new File(Page.DIR, "j10.hyp").toPath());
		page = Page.play("songfile=j10.hyp");
		page.applet.stop();
		return new IMPSPlayer(page.applet, song, eventList, page.applet.getWord(song, 8), page.applet.getWord(song, 12));
	}

	@Test
	void tellsListenersAndHoldsWhilePaused() throws Exception {
		IMPSPlayer player = player();
		player.addPlayListener(new AVonicsPlayListener() {
			public void playPositionIs(int position) {
				page.seen.addElement("at " + position);
			}
			public void pauseIs(boolean paused) {
				page.seen.addElement(paused ? "paused" : "playing");
			}
		});
		assertTrue(page.waitFor("at 1", 1), page.seen.toString());
		player.setPaused(true);
		assertTrue(player.getPaused());
		assertTrue(page.waitFor("paused", 1));
		// out of range, while the position holds: the current position comes back unchanged
		int position = player.getPlayPos();
		assertEquals(position, player.setPlayPos(7));
		assertEquals(position, player.setPlayPos(-1));
		assertFalse(page.seen.contains("play b.wav"));
		player.setPaused(false);
		assertFalse(player.getPaused());
		player.join(10000);
		page.seen.removeIf(entry -> ((String) entry).startsWith("stop "));
		// position 0 may be told before the listener is added
		assertEquals(Arrays.asList("play a.wav", "at 1", "paused", "playing", "play b.wav", "at 2",
				"play c.wav", "at 3", "play d.wav", "at 4", "play e.wav", "at 5", "at -1"),
				page.seen.subList(page.seen.indexOf("play a.wav"), page.seen.size()));
	}

	@Test
	void seeksBackAndForward() throws Exception {
		IMPSPlayer player = player();
		assertTrue(page.waitFor("play b.wav", 1), page.seen.toString());
		assertEquals(1, player.setPlayPos(1));
		assertTrue(page.waitFor("play a.wav", 2), page.seen.toString());
		assertEquals(4, player.setPlayPos(4));
		player.join(10000);
		page.seen.removeIf(entry -> ((String) entry).startsWith("stop "));
		assertEquals(Arrays.asList("play a.wav", "play b.wav", "play a.wav", "play d.wav", "play e.wav"), page.seen);
	}
}

/*
 * Checks the enable and unload flags of clips on a running Hyperceive. A disabled clip stays
 * silent while the song plays on. An unloaded clip is stopped and holds the song at its beat.
 * Neither kind passes playArg to an applet clip.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IMPSClipTest {
	@Test
	void disabledClipsAreSilentAndUnloadedOnesHoldTheSong() throws Exception {
		// from the loop mark: a, b and c a beat each, then back
		Page.song("j12.hyp", HyperceiveTest.PRELOADED, HyperceiveTest.BLEN + "00 02 4300 00 4301 00 4302 00 81 f6ffffff 00 01");
		Page page = Page.play("songfile=j12.hyp");
		assertTrue(page.waitFor("play c.wav", 1));
		// Clip 0 is a.wav, the first entry in PRELOADED.
		page.applet.getClip(0).setEnabled(false);
		int played = page.times("play a.wav");
		// Two more plays of c mean the loop passed a's beat at least once, so an unchanged count
		// for a shows that a stayed silent.
		assertTrue(page.waitFor("play c.wav", page.times("play c.wav") + 2));
		assertEquals(played, page.times("play a.wav"));
		page.applet.getClip(0).setEnabled(true);
		page.applet.getClip(1).setUnloaded(true);
		assertFalse(page.applet.getClip(1).getLoaded());
		assertTrue(page.seen.contains("stop b.wav"));
		played = page.times("play b.wav");
		// c may play once more if its beat was already checked; from the next a on, the song holds
		assertTrue(page.waitFor("play a.wav", page.times("play a.wav") + 1));
		int playedC = page.times("play c.wav");
		// b's unloaded beat sends the song back to the loop mark, so a keeps playing while b and c
		// do not.
		assertTrue(page.waitFor("play a.wav", page.times("play a.wav") + 2));
		assertEquals(playedC, page.times("play c.wav"));
		assertEquals(played, page.times("play b.wav"));
		page.applet.stop();
	}

	@Test
	void disabledAndUnloadedClipsTakeNoArgument() throws Exception {
		Page.song("j12b.hyp", "3:media", HyperceiveTest.BLEN + "00 01");
		Page page = Page.play("songfile=j12b.hyp", "+media=HyperceiveTest$Media");
		IMPSClip clip = page.applet.getClip(0);
		clip.setEnabled(false);
		clip.playArg(7, 0);
		clip.setEnabled(true);
		clip.setUnloaded(true);
		// A different argument from the disabled case lets each case fail on its own.
		clip.playArg(8, 0);
		assertFalse(page.seen.contains("playArg 7") || page.seen.contains("playArg 8"), page.seen.toString());
	}
}

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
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
}

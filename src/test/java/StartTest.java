import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// Job 1 and 2: the MIDlet starts to the sound prompt and the main menu; menu keys move and select, back returns.
public class StartTest {
	@BeforeClass
	public static void start() {
		Host.boot();
	}

	@Test
	public void startsToSoundPromptThenMenu() {
		// -1 once loading is done. Sprite 128 being loaded shows the sprites were read.
		assertEquals(-1, GameLoop.progress);
		assertNotNull(MainCanvas.sprites[128]);
		assertEquals(20, GameState.currentIndex);
		// FIRE on the sound prompt turns sound on.
		Host.press(Host.FIRE);
		Host.frames(2);
		assertEquals(0, GameState.currentIndex);
		assertTrue(SoundPlayer.isSoundEnabled());
	}
}

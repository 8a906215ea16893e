import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Job 15: the exit entry saves and ends the MIDlet (Game.destroyApp -> ActionHandler.stop).
public class ExitTest {
	@Test
	public void exitEntrySavesAndEnds() {
		Host.boot();
		Host.toMenu();
		// A score set only in memory. Reading it back after the exit shows that the exit wrote it.
		ActionHandler.bestScores[1] = 4321; // a record not yet written
		Host.choose(9);
		assertEquals(13, GameState.currentIndex);
		assertSame(Game.instance, MIDletBridge.getCurrentMIDlet());
		Host.press(Host.FIRE);
		assertNotSame(Game.instance, MIDletBridge.getCurrentMIDlet());
		// Cleared first, so 4321 can only come from the store.
		ActionHandler.bestScores[1] = 0;
		assertTrue(ActionHandler.loadRecords());
		ActionHandler.load(-1, true);
		assertEquals(4321, ActionHandler.bestScores[1]);
	}
}

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// Jobs 10 and 11: awards claimed in play (Zen) pop up one at a time (screen 43) and only once, also after
// the saved data is read back; the best score of a mode is the record (records screen 6).
public class AwardsRecordsTest {
	@BeforeClass
	public static void start() {
		Host.boot();
		Host.toMenu();
	}

	// runs frames until the game waits for a move, noting the awards that pop up on the way
	static long run() {
		long shown = 0;
		// At most 800 frames, so a game that never waits ends the loop instead of hanging.
		for(int i = 0; i < 800 && !(GameState.currentIndex == -1 && Game2.state == 3); i++) {
			if(GameState.currentIndex == 43) {
				shown |= 1L << ComboTracker.lastIndex;
				// Each popup is noted by its award bit and then dismissed.
				Host.press(Host.FIRE);
			} else {
				Host.frames(1);
			}
		}
		return shown;
	}

	static long move() {
		int cell = ComboTracker.pendingIndex;
		// Cells are numbered row by row, 8 per row; for example, cell 19 is x 3, y 2.
		Game2.cursorX = cell % 8;
		Game2.cursorY = cell / 8;
		Host.press(Host.FIRE);
		return run();
	}

	static void newGame(int item) {
		Host.choose(2);
		Host.choose(item);
	}

	static void leave() {
		Host.press(Host.SOFT_LEFT);
		Host.choose(28);
	}

	// what a restart does: the record is read back from the store
	static void reload() {
		assertTrue(ActionHandler.loadRecords());
		ActionHandler.load(-1, true);
	}

	@Test
	public void anAwardShowsOnceAlsoAfterAReload() {
		ComboTracker.doneBits = 0; // a player who has seen no award yet
		newGame(11);
		for(int i = 0; i < 300 && GameState.currentIndex != 43; i++) {
			Host.frames(1);
		}
		assertEquals(7, ComboTracker.lastIndex);
		int state = Game2.state, ticks = Game2.stateTicks;
		assertFalse(ComboTracker.fireNext(false, false)); // one popup at a time
		Host.frames(5);
		assertEquals(43, GameState.currentIndex);
		assertEquals(ticks, Game2.stateTicks); // the game waits under the popup
		assertEquals(state, Game2.state);
		assertEquals(1L << 7, run());
		assertEquals(1L << 8, ComboTracker.heldBits & 1L << 8); // 8 waits for the next move
		long shown = 0;
		for(int i = 0; i < 8 && (shown & 1L << 8) == 0; i++) {
			shown |= move(); // lower ids claimed by a move come first
		}
		assertEquals(1L << 8, shown & 1L << 8);
		long done = ComboTracker.doneBits;
		leave();

		// Cleared in memory, so the assert below shows the bits came back from the store.
		ComboTracker.doneBits = 0;
		reload();
		assertEquals(done, ComboTracker.doneBits);
		newGame(11);
		// No award already done pops up again in the new game.
		assertEquals(0, (run() | move()) & done);
		leave();

		Host.choose(4);
		assertEquals(7, GameState.currentIndex);
		// Award entries on screen 7 are 64 + bit.
		Host.choose(64 + 8);
		assertEquals(43, GameState.currentIndex);
		assertEquals(8, ComboTracker.lastIndex);
		Host.press(Host.FIRE);
		assertEquals(7, GameState.currentIndex);
		Host.press(Host.SOFT_RIGHT);
	}

	@Test
	public void theBestScoreIsTheRecord() {
		newGame(10);
		run();
		while(Counter2.score < 300) {
			move();
		}
		int record = Counter2.score;
		assertEquals(record, ActionHandler.bestScores[0]);
		leave();
		newGame(10);
		run();
		move();
		assertTrue(Counter2.score > 0 && Counter2.score < record);
		assertEquals(record, ActionHandler.bestScores[0]); // a lower score leaves it
		leave();
		// Zeroed so the reload has to bring the record back.
		ActionHandler.bestScores[0] = 0;
		reload();
		assertEquals(record, ActionHandler.bestScores[0]);
		Host.choose(3);
		assertEquals(6, GameState.currentIndex);
		assertEquals(7, GameState.flagsFor(6));
		MainCanvas.instance.paint(Image.createImage(MainCanvas.width, MainCanvas.height).getGraphics());
		Host.press(Host.SOFT_RIGHT);
		assertEquals(0, GameState.currentIndex);
	}

	@Test
	public void noMoreGamesEntryWithoutTheProperty() {
		GameState.quitToMenu();
		assertEquals(0, GameState.currentIndex);
		String menu = "";
		for(int i = 0; i < GameState.itemCount; i++) {
			menu += GameState.items[i] + " ";
		}
		// Item 8 is missing between 7 and 9 because moreGames is not set. endsWith leaves item 1
		// open, since it depends on saved games.
		assertTrue(menu, menu.endsWith("2 3 4 5 6 7 9 "));
	}
}

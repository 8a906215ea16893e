import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// Jobs 4 and 6: Zen (mode 1) never places bombs, locked gems or coal; Blitz (mode 3) counts its
// 300-second timer down (8 ticks a second), shows the minutes left and ends the game at 0.
public class ZenBlitzTest {
	@BeforeClass
	public static void start() {
		Host.boot();
		Host.toMenu();
	}

	// from the main menu: New game, then the mode with text id item; waits for the first move
	static void newGame(int item) {
		if(GameState.currentIndex != 0) {
			GameState.quitToMenu();
		}
		Host.choose(2);
		Host.choose(item);
		ready();
	}

	// closes the popups (awards) until the game waits for a move
	static void ready() {
		// At most 30 rounds of closing a popup and waiting up to 200 frames.
		for(int i = 0; i < 30 && !(GameState.currentIndex == -1 && Game2.state == 3); i++) {
			if(GameState.currentIndex != -1) {
				Host.press(Host.FIRE);
			}
			Host.settle(200);
		}
		assertEquals(3, Game2.state);
	}

	static void moveCursorTo(int x, int y) {
		while(Game2.cursorX != x) {
			Host.press(Host.RIGHT);
		}
		while(Game2.cursorY != y) {
			Host.press(Host.DOWN);
		}
	}

	// the cursor square whose twist lines up 3 gems of a colour (layers 0..6), or -1
	static int matchingTwist() {
		// A twist square needs a right and a lower neighbour. Column 7 is skipped, and the last
		// top-left cell is 54 (x 6, y 6).
		for(int pos = 0; pos < 55; pos++) {
			// The twist is tried on a copy of the layers, which is then scanned for runs.
			long[] board = (long[])Board.pieceMasks.clone();
			if(pos % 8 == 7 || !Board.checkSquare(pos, false, board, false)) {
				continue;
			}
			for(int c = 0; c < 7; c++) {
				long m = board[c];
				// m & m >>> 1 & m >>> 2 marks three in a row. The 0x3f byte mask keeps columns
				// 0..5 so a run never wraps onto the next row. Shifts of 8 and 16 find columns.
				if((m & m >>> 1 & m >>> 2 & 0x3f3f3f3f3f3f3f3fL) != 0 || (m & m >>> 8 & m >>> 16) != 0) {
					return pos;
				}
			}
		}
		return -1;
	}

	static long blockers() {
		// Coal is 7, locked 10, bomb 13 and doom 14, as in the classic tests. 11 and 15 are
		// checked as well.
		return Board.pieceMasks[7] | Board.pieceMasks[10] | Board.pieceMasks[11] | Board.pieceMasks[13]
				| Board.pieceMasks[14] | Board.pieceMasks[15];
	}

	// runs frames until the timer shows the given ticks (at most n frames)
	static void runTo(int ticks, int n) {
		for(int i = 0; i < n && Board.baseTime > ticks; i++) {
			GameState.update();
		}
		// The timer must stop exactly on ticks, not skip past it.
		assertEquals(ticks, Board.baseTime);
	}

	@Test
	public void zenTwistMatchesAndNoBombIsEverPlaced() {
		newGame(11);
		assertEquals(1, Game2.gameMode);
		assertEquals(-1, Board.tickLimit);
		int pos = matchingTwist();
		assertTrue("no matching twist on the start board", pos >= 0);
		moveCursorTo(pos % 8, pos / 8);
		Host.press(Host.FIRE);
		ready();
		Host.frames(40);
		assertTrue(Counter2.score > 0);
		assertTrue(Board.fullTime > 0);

		// the bar filled at a late level: the next one is where the classic game places bombs, doom gems and coal
		Game2.levelNumber = 14;
		Board.warpTime = Board.colorTurn;
		// Filling the bar at level 14 moves the game to level 15.
		Host.frames(Board.colorTurn);
		ready();
		assertEquals(15, Game2.levelNumber);
		assertEquals(0L, blockers());
		// A fixed seed so the 40 moves repeat on every run.
		java.util.Random r = new java.util.Random(5);
		for(int move = 0; move < 40; move++) {
			Host.press(r.nextBoolean() ? Host.RIGHT : Host.DOWN);
			Host.press(Host.FIRE);
			ready();
			assertEquals("blocker placed after move " + move, 0L, blockers());
		}
		assertEquals(1, Game2.gameMode);
		assertFalse(Game2.gameOver);
		assertTrue(GameState.gameActive);
	}

	@Test
	public void blitzCountsDownAndEndsAtZero() {
		newGame(91);
		assertEquals(3, Game2.gameMode);
		// 300 seconds at 8 ticks a second is 2400. The few frames of the start have already
		// counted down.
		assertEquals(2400, Board.colorTurn);
		assertEquals(19, Board.cooldownFor(13));
		int t = Board.baseTime;
		assertTrue(t > 2300 && t < 2400);
		Host.frames(16);
		// One tick per frame, and the bar value follows the timer.
		assertEquals(t - 16, Board.baseTime);
		assertEquals(Board.baseTime, Board.fullTime);

		// 24 ticks is 3 seconds. The game must end within 30 frames, at tick 0.
		Board.baseTime = 24;
		runTo(0, 30);
		assertEquals(0, Board.tickLimit);
		assertTrue(Game2.gameOver);
		assertEquals(2, Game2.state);
		assertEquals(TextRenderer.labels[148], TextRenderer.inputBuffer.toString());

		for(int i = 0; i < 400 && GameState.currentIndex != 45; i++) {
			if(GameState.currentIndex != -1) {
				Host.press(Host.FIRE);
			}
			GameState.update();
		}
		assertEquals(45, GameState.currentIndex);
		assertEquals("Score: " + Counter2.score, GameState.bodyOf(45));
		assertFalse(GameState.hasSaved(3)); // a finished game leaves nothing to continue
		Host.press(Host.FIRE);
		assertEquals(0, GameState.currentIndex);
		assertFalse(GameState.gameActive);
		assertTrue(ActionHandler.loadRecords());
		assertFalse(GameState.hasSaved(3));
	}

	@Test
	public void blitzBombAtZeroEndsTheGameWithoutTheReel() {
		newGame(91);
		Board.pieceMasks[13] |= 1L << 63;
		Board.cooldowns[63] = 1;
		Host.press(Host.FIRE);
		for(int i = 0; i < 400 && GameState.currentIndex != 45; i++) {
			// In Blitz a bomb ends the game without the reel screen (56), even with time left.
			assertNotEquals(56, GameState.currentIndex);
			if(GameState.currentIndex != -1) {
				Host.press(Host.FIRE);
			}
			GameState.update();
		}
		assertEquals(45, GameState.currentIndex);
		assertTrue(Board.baseTime > 2300);
	}

	@Test
	public void secondsShownFollowTheTicks() {
		newGame(91);
		// 531 ticks. The seconds shown round up: (527 + 7) / 8 = 66.
		Board.baseTime = 8 * 66 + 3;
		for(int i = 0; i < 10; i++) {
			GameState.update();
			if(Board.baseTime < 8 * 66) {
				assertEquals("ticks " + Board.baseTime, (Board.baseTime + 7) / 8, Board.tickLimit);
			}
		}
		runTo(8 * 65, 20);
		assertEquals(65, Board.tickLimit);
		PlayerPanel.paintTime(Image.createImage(100, 40).getGraphics(), 0, 20, 1, Board.tickLimit, true);
		// 65 seconds is shown as minutes and two-digit seconds.
		assertEquals("1,05", BoardRenderer.textBuffer.toString());
	}

	@Test
	public void eachFullMinuteShowsItsMessageOnce() {
		newGame(91);
		// Waits out any message still on screen from the start.
		for(int i = 0; i < 200 && TextRenderer.inputBuffer.length() > 0; i++) {
			GameState.update();
		}
		// 964 ticks: the "2 minutes" message comes one frame after 960, not before.
		Board.baseTime = 8 * 120 + 4;
		runTo(8 * 120, 10);
		assertEquals(0, TextRenderer.inputBuffer.length());
		GameState.update();
		assertEquals("2 minutes left!", TextRenderer.inputBuffer.toString());

		TextRenderer.inputBuffer.setLength(0);
		runTo(8 * 119, 10);
		assertEquals("no repeat in the same minute", 0, TextRenderer.inputBuffer.length());
		// Later ticks in the same minute add no message. The next one comes at 480 ticks.
		Board.baseTime = 8 * 60 + 1;
		runTo(8 * 60, 5);
		GameState.update();
		assertEquals("1 minute left!", TextRenderer.inputBuffer.toString());
	}
}

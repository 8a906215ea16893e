/*
 * Drives Classic mode through the headless host: each test starts a game from the main menu with a
 * fixed seed, then either follows the game's own hint or writes a board with Host.setBoard and
 * edits Board, Game2 and ComboTracker statics before checking the result. All helpers act on the
 * game's shared static state, so a test relies on newClassicGame returning to the menu first. play
 * and playTo run frames until the game waits for a move or a given screen is up, and twistAt
 * steers the cursor with key presses just as a player would.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// Job 3: the Classic game (mode 0) from the menu's new game to the next level and to game over, and the rules it rests on.
public class ClassicTest {
	// a board with no two neighbours of one colour: colour (x + 3y) % 7
	static final String[] PLAIN = {"01234560", "34560123", "60123456", "23456012", "56012345", "12345601", "45601234", "01234560"};

	@BeforeClass
	public static void start() {
		Host.boot();
	}

	// main menu -> New game -> Classic, with the board of the first level dealt from a fixed seed
	static void newClassicGame() {
		// quitToMenu leaves any game that an earlier test left running, so the two menu choices
		// below always start from screen 0.
		Host.toMenu();
		GameState.quitToMenu();
		Host.choose(2);
		Host.choose(10);
		// The seed is set after the menu choice and before play() runs any frames, which is the
		// window in which the first level is dealt.
		Board.random.setSeed(3);
		play();
	}

	static void playTo(int s) {
		// The assert below makes a run that hits Host.playTo's 2000-frame cap fail here, instead
		// of later in the test.
		Host.playTo(s);
		assertEquals(s, GameState.currentIndex);
	}

	static void play() {
		playTo(-1);
		assertEquals(3, Game2.state);
	}

	/**
	 * Cell index is y * 8 + x, so cell 27 is x 3, y 3. Each loop gives up after 16 presses, and
	 * FIRE then twists wherever the cursor stopped.
	 */
	static void twistAt(int cell) {
		for(int i = 0; i < 16 && Game2.cursorX != cell % 8; i++) {
			Host.press(Host.RIGHT);
		}
		for(int i = 0; i < 16 && Game2.cursorY != cell / 8; i++) {
			Host.press(Host.DOWN);
		}
		Host.press(Host.FIRE);
	}

	static String colours(int cell) {
		// Reads the 2x2 square whose top-left corner is the given cell, in the order top-left,
		// top-right, bottom-left, bottom-right; for cell 27 that is cells 27, 28, 35 and 36. The
		// shift binds after the addition, so 1L << cell + 1 means 1L << (cell + 1).
		return "" + Board.pieceIndexOf(1L << cell) + Board.pieceIndexOf(1L << cell + 1) + Board.pieceIndexOf(1L << cell + 8) + Board.pieceIndexOf(1L << cell + 9);
	}

	@Test
	public void twistClearsRunsScoresAndTargetEndsLevel() {
		newClassicGame();
		assertEquals(0, Game2.gameMode);
		assertEquals(0, Game2.levelNumber);
		assertEquals(57, Board.colorTurn);
		Board.findGroups(Board.pieceMasks, false);
		assertEquals(0, Board.groupCount);
		for(int move = 0; move < 80 && Game2.levelNumber == 0 && !Game2.targetReached; move++) {
			int score = Counter2.score;
			int bar = Board.warpTime;
			Board.findAnyMove(false);
			// findAnyMove leaves pendingIndex at a hinted cell; Math.max turns a -1 into cell 0,
			// so the loop still twists when no hint was found.
			twistAt(Math.max(ComboTracker.pendingIndex, 0));
			play();
			if(move == 0) {
				assertTrue(Board.warpTime >= bar + 3);
				assertTrue(Counter2.score >= score + 30);
				Board.findGroups(Board.pieceMasks, false);
				assertEquals(0, Board.groupCount);
				Host.frames(30);
				assertEquals(Counter2.score, Counter2.displayedScore);
			}
		}
		// Five more frames let the game reach state 2 with the level message in the text buffer,
		// before play() runs on into level 1.
		Host.frames(5);
		assertEquals(2, Game2.state);
		assertEquals(TextRenderer.labels[140], GameController.textBuffer.toString());
		assertTrue(GameController.messageTimer >= 0);
		play();
		assertEquals(1, Game2.levelNumber);
		assertEquals(0, Board.warpTime);
		assertEquals(64, Board.colorTurn);
	}

	@Test
	public void findGroupsMergesCrossingRunsSkipsCoalAndDoom() {
		newClassicGame();
		// Row 0 gives the run 0xF. Cells 21 to 23 in row 2 cross column 7's cells 23, 31 and 39,
		// and the two runs merge into one group. Row 5's coal is skipped, and the colour-2 run
		// down column 0 (cells 40, 48, 56) drops out once layer 14 is set on cell 48.
		Host.setBoard(new String[] {"11114560", "34560123", "60123000", "23456010", "56012340", "2ccc5601", "25601234", "21234560"});
		Board.pieceMasks[14] |= 1L << 48;
		Board.findGroups(Board.pieceMasks, true);
		assertEquals(2, Board.groupCount);
		assertEquals(0xFL, Board.groupMasks[0]);
		assertEquals(7L << 21 | 1L << 31 | 1L << 39, Board.groupMasks[1]);
	}

	@Test
	public void runsOfFourFiveSixLeaveSpecialGems() {
		newClassicGame();
		int[] layers = {8, 9, 16};
		for(int n = 4; n <= 6; n++) {
			Host.setBoard(PLAIN);
			// For n = 4 this builds row 3's cells 24 to 27. Exactly one of them must end up in
			// layers[n - 4], and the rest of the run in layer 21.
			long run = (1L << n) - 1 << 24;
			for(int colour = 0; colour < 7; colour++) {
				Board.pieceMasks[colour] &= ~run;
			}
			Board.pieceMasks[2] |= run;
			Board.findGroups(Board.pieceMasks, true);
			Game2.updateBoard();
			long special = Board.pieceMasks[layers[n - 4]];
			assertEquals(1, Bits.bitCount64(special));
			assertEquals(special, special & run);
			assertEquals(run & ~special, Board.pieceMasks[21] & run);
			play();
		}
	}

	@Test
	public void aLoneCoalStoneSparklesWhileTheGameWaits() {
		newClassicGame();
		String[] rows = PLAIN.clone();
		rows[2] = "6012c456";
		Host.setBoard(rows);
		Host.frames(200);
		assertEquals(3, Game2.state);
		assertEquals(39, BoardEffects.highestGroup(20));
	}

	@Test
	public void bombChanceStartsAtZeroAndRisesAlongTheLevelBar() {
		newClassicGame();
		// With colorTurn at 100, fullTime values of 0, 49 and 99 sample the start, middle and end
		// of the bar.
		Board.colorTurn = 100;
		int[] percent = {0, 49, 99};
		int[] chance = new int[3];
		for(int i = 0; i < 3; i++) {
			Board.fullTime = percent[i];
			chance[i] = Board.scaleScore(1000);
		}
		assertEquals(0, chance[0]);
		// the table's second half mirrors the first around its midpoint
		assertEquals(2 * chance[1], chance[2], 1);
	}

	@Test
	public void moreDirtyRectanglesThanTheListHoldsAreDropped() {
		DirtyRects.resetAll();
		for(int x = 0; x < 140; x++) {
			DirtyRects.addDirtyRect(x, 0, 1, 1);
		}
		assertEquals(DirtyRects.rects.length - 4, DirtyRects.rectTop);
		assertTrue(DirtyRects.isRectCovered(127, 0, 1, 1));
	}

	@Test
	public void lockedGemRefusesTwist() {
		newClassicGame();
		Host.setBoard(PLAIN);
		// Layer 10 on cell 36 lies inside the square of cell 27 and blocks that twist. The
		// layer-13 gem on cell 0 keeps its cooldown of 5, which shows the refused twist was not
		// counted as a move.
		Board.pieceMasks[10] |= 1L << 36;
		Board.pieceMasks[13] |= 1L;
		Board.cooldowns[0] = 5;
		twistAt(27);
		assertTrue(BoardEffects.ticksLeft[36] > 0);
		play();
		assertEquals("5612", colours(27));
		assertEquals(5, Board.cooldowns[0]);
	}

	@Test
	public void twistWithoutRunTurnsGemsAndBombAtZeroEndsGameAfterReel() {
		newClassicGame();
		Host.setBoard(PLAIN);
		Board.pieceMasks[13] |= 1L;
		Board.cooldowns[0] = 2;
		Board.searchDepth = 1;
		twistAt(27);
		play();
		// PLAIN's square 5,6 over 1,2 turns clockwise into 1,5 over 2,6. The cooldown on cell 0
		// drops from 2 to 1, so the next twist takes it to 0.
		assertEquals("1526", colours(27));
		assertEquals(1, Board.cooldowns[0]);
		twistAt(27);
		playTo(56);
		// FIRE is pressed up to 300 times until screen 56 closes and the game ends on screen 45,
		// which leaves no save for mode 0.
		for(int i = 0; i < 300 && GameState.currentIndex == 56; i++) {
			Host.press(Host.FIRE);
		}
		playTo(45);
		assertFalse(GameState.hasSaved(0));
		Host.press(Host.FIRE);
		assertEquals(0, GameState.currentIndex);
	}
}

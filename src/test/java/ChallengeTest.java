import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// Job 5: challenges (mode 2) - the list, the goal screen, the goal checked after each move, solved / failed / all done,
// progress saved and the next set unlocked; the Cascade goal counts the current move only.
public class ChallengeTest {
	@BeforeClass
	public static void start() {
		Host.boot();
		Host.toMenu();
	}

	// starts set s at step t from the challenge list; returns its goal (screen 44) and waits for the first move
	static String open(int s, int t) {
		// The step is written before the menu is reached, so the list starts set s at step t; list
		// item 50 + s is set s.
		ScriptRunner.stepCounts[s] = t;
		GameState.quitToMenu();
		Host.choose(2);
		Host.choose(12);
		Host.choose(50 + s);
		Host.playTo(44);
		assertEquals(44, GameState.currentIndex);
		String goal = GameState.bodyOf(44);
		Host.press(Host.FIRE);
		Host.settle(300);
		assertEquals(3, Game2.state);
		return goal;
	}

	// a board without runs ((x + 3y) % 7) where the twist at (2, 2) makes a red column of four
	static void board() {
		Bits.fillLong(Board.pieceMasks, 0L);
		for(int cell = 0; cell < 64; cell++) {
			// Cell 10 (x 2, y 1) lands in layer (2 + 3) % 7 = 5; the stride of 3 keeps equal
			// colours out of neighbouring cells.
			Board.pieceMasks[(cell % 8 + 3 * (cell / 8)) % 7] |= 1L << cell;
		}
		// Pairs of cell and colour layer. Each cell is first taken out of all seven colour layers,
		// so it never ends up in two.
		int[] cells = {2, 0, 10, 0, 26, 0, 27, 0, 34, 6};
		for(int i = 0; i < cells.length; i += 2) {
			for(int c = 0; c < 7; c++) {
				Board.pieceMasks[c] &= ~(1L << cells[i]);
			}
			Board.pieceMasks[cells[i + 1]] |= 1L << cells[i];
		}
	}

	// twists at (x, y) and runs the frames until a screen other than an award is up
	static void twist(int x, int y) {
		Game2.cursorX = x;
		Game2.cursorY = y;
		Host.press(Host.FIRE);
		// Screen 43 is the award popup and is closed with FIRE. -1 means the game itself is up.
		// The loop stops after 400 frames.
		for(int i = 0; i < 400 && (GameState.currentIndex == -1 || GameState.currentIndex == 43); i++) {
			if(GameState.currentIndex == 43) {
				Host.press(Host.FIRE);
			}
			GameState.update();
		}
	}

	@Test
	public void solvingAChallengeFromTheListAdvancesAndSavesItsStep() {
		ScriptRunner.resetStepCounts();
		assertEquals("Red groups: 0/1", open(0, 0));
		board();
		twist(2, 2);
		assertEquals(52, GameState.currentIndex);
		assertEquals(1, ScriptRunner.stepCounts[0]);
		assertEquals(0, ScriptRunner.stepCounts[1]);
		// Every step is overwritten with -1, so the values asserted next can only come from the
		// stored record.
		Bits.fillInt(ScriptRunner.stepCounts, -1);
		assertTrue(ActionHandler.loadRecords());
		ActionHandler.load(-1, true);
		assertEquals(1, ScriptRunner.stepCounts[0]);
		assertEquals(0, ScriptRunner.stepCounts[1]);
		// Set 2 reads back as -1, the value that keeps a set from starting (see the locked-set
		// test).
		assertEquals(-1, ScriptRunner.stepCounts[2]);
		Host.press(Host.FIRE);
		Host.frames(60);
		// FIRE on the solved screen opens the next goal of the same set.
		assertEquals(44, GameState.currentIndex);
		assertEquals("Gems: 0/35", GameState.bodyOf(44));
	}

	@Test
	public void aGoalRunningOutOfMovesOrTimeShowsFailed() {
		open(1, 6);
		Board.progressCount = 14;
		board();
		twist(5, 5);
		assertEquals(54, GameState.currentIndex);
		assertEquals(6, ScriptRunner.stepCounts[1]);
		assertFalse(GameState.hasSaved(2)); // a failed challenge leaves nothing to continue
		Host.press(Host.FIRE);
		Host.frames(60);
		// The goal text is compared without its surrounding spaces.
		assertEquals("Red groups: 0/1", GameState.bodyOf(44).trim());

		open(1, 5);
		assertEquals(60, Board.tickLimit);
		// With delayTicks at 2, four frames are enough for the 60-tick goal to time out. The step
		// stays at 5.
		ScriptRunner.delayTicks = 2;
		Host.frames(4);
		assertEquals(54, GameState.currentIndex);
		assertEquals(5, ScriptRunner.stepCounts[1]);
	}

	@Test
	public void aCoalGoalOpensWithItsTenStonesAndContinuesWithItsOwnGoal() {
		assertEquals("Coal: 0/1", open(2, 5).trim());
		// Layer 7 is coal. The goal opens with exactly ten stones on the board.
		assertEquals(10, Bits.bitCount64(Board.pieceMasks[7]));
		twist(5, 5);
		GameState.quitToMenu();
		Host.choose(1);
		Host.choose(12);
		Host.settle(100);
		// Continue resumes the coal game in slot 2 and prints its own goal, not the list's.
		assertEquals(2, ScriptRunner.slot);
		assertEquals("Coal", ScriptRunner.outBuffer.toString().substring(0, 4));
	}

	@Test
	public void lockedAndFinishedSetsDoNotStartAndTheLastSolveShowsAllDone() {
		// Every set is at step 7, which the final assert shows to be past its end. Only set 11 is
		// at -1.
		Bits.fillInt(ScriptRunner.stepCounts, 7);
		ScriptRunner.stepCounts[11] = -1;
		GameState.quitToMenu();
		Host.choose(2);
		Host.choose(12);
		// Item 61 is locked set 11 and item 50 is finished set 0. Neither one leaves list screen
		// 17.
		Host.choose(61);
		assertEquals(17, GameState.currentIndex);
		Host.choose(50);
		assertEquals(17, GameState.currentIndex);
		ScriptRunner.stepCounts[11] = 7;
		open(12, 6);
		board();
		twist(2, 2);
		// Solving the last step of the last set shows screen 53 rather than the next goal.
		assertEquals(53, GameState.currentIndex);
		assertEquals(7, ScriptRunner.stepCounts[12]);
	}

	// set 2 step 5: the goal counts the runs and cascades of the current move only
	@Test
	public void theCascadeGoalCountsTheCurrentMoveOnly() {
		assertEquals("Cascade: 0/2", open(1, 4));
		board();
		twist(2, 2);
		assertEquals(-1, GameState.currentIndex);
		// The first twist makes one cascade; it is counted, but one of two is not enough to solve.
		assertEquals("Cascade: 1/2", ScriptRunner.outBuffer.toString());
		board();
		twist(5, 5);
		// A move without runs sets the count back to 0, so cascades from earlier moves never add
		// up.
		assertEquals("Cascade: 0/2", ScriptRunner.outBuffer.toString());
		board();
		twist(2, 2);
		assertEquals("Cascade: 0/2", open(1, 4));
		// This board makes two cascades in one move, which solves step 4 and saves step 5.
		Host.setBoard(Host.CASCADE);
		twist(2, 6);
		assertEquals(52, GameState.currentIndex);
		assertEquals(5, ScriptRunner.stepCounts[1]);
	}
}

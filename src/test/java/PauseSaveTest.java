/*
 * Checks pausing, continuing a saved game, Blitz time, the replay of a great move and the record
 * store's handling of damaged data. The @Before method brings each test back to the main menu, so
 * newGame's menu choices always start from screen 0. board() renders layers 0 to 21 and the
 * cooldowns as one string, which lets a test compare whole board states with assertEquals.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Jobs 7, 8, 9: pause (menu and host), save and continue per mode, replay of a great move; the record layer's errors.
public class PauseSaveTest {
	@BeforeClass
	public static void start() {
		Host.boot();
	}

	@Before
	public void toMenu() {
		Host.toMenu();
		if(GameState.currentIndex != 0) {
			GameState.quitToMenu();
		}
	}

	// closes award and goal popups and waits for the next move
	static void settle() {
		for(int i = 0; i < 6; i++) {
			// Award and goal popups can open again after a settle ends, so there are up to six
			// rounds of closing popups and settling. The inner while loop has no cap.
			while(GameState.currentIndex == 43 || GameState.currentIndex == 44) {
				Host.press(Host.FIRE);
			}
			Host.settle(800);
		}
	}

	static void newGame(int item) {
		Host.choose(2);
		Host.choose(item);
		settle();
	}

	// twists where the game's hint finds a match
	static void move() {
		// pendingIndex holds the cell the game's hint found, split here into the column (cell % 8)
		// and the row (cell / 8).
		int cell = ComboTracker.pendingIndex;
		Game2.cursorX = cell % 8;
		Game2.cursorY = cell / 8;
		Host.press(Host.FIRE);
		settle();
		assertEquals(3, Game2.state);
	}

	static String board() {
		return Arrays.toString(Arrays.copyOf(Board.pieceMasks, 22)) + Arrays.toString(Board.cooldowns);
	}

	static void leave() {
		// SOFT_LEFT opens the pause screen (14), and item 28 on it returns to the main menu.
		Host.press(Host.SOFT_LEFT);
		Host.choose(28);
		assertEquals(0, GameState.currentIndex);
	}

	@Test
	public void pauseMenuAndHostPauseFreezeTheGame() {
		newGame(10);
		move();
		String b = board();
		Host.press(Host.SOFT_LEFT);
		assertEquals(14, GameState.currentIndex);
		int ticks = Game2.stateTicks;
		Host.frames(10);
		// stateTicks does not move while screen 14 is up; after item 27 closes it, a single frame
		// advances them again.
		assertEquals(ticks, Game2.stateTicks);
		Host.choose(27);
		assertEquals(-1, GameState.currentIndex);
		Host.frames(1);
		assertNotEquals(ticks, Game2.stateTicks);

		// A host pause sets suspended, and showNotify clears it but brings up screen 30, where the
		// game stays frozen until FIRE. The board must match the state before both pauses.
		Game.instance.pauseApp();
		assertTrue(MainCanvas.suspended);
		MainCanvas.instance.showNotify();
		assertFalse(MainCanvas.suspended);
		assertEquals(30, GameState.currentIndex);
		ticks = Game2.stateTicks;
		Host.frames(10);
		assertEquals(ticks, Game2.stateTicks);
		Host.press(Host.FIRE);
		assertEquals(-1, GameState.currentIndex);
		assertNotEquals(ticks, Game2.stateTicks);
		assertEquals(b, board());
		leave();
	}

	@Test
	public void continueAfterARestartRestoresTheGame() {
		newGame(10);
		move();
		move();
		String b = board();
		int score = Counter2.score, level = Game2.levelNumber;
		leave();
		// a restart: the game is gone from memory and the record is read back from the store
		Game2.resetAll();
		// Setting records to null drops the copy in memory, so loadRecords has to read the store
		// again.
		ActionHandler.records = null;
		assertTrue(ActionHandler.loadRecords());
		ActionHandler.load(-1, true);
		Host.choose(1);
		Host.choose(10);
		assertEquals(3, Game2.state);
		assertEquals(b, board());
		assertEquals(score, Counter2.score);
		assertEquals(level, Game2.levelNumber);
		leave();
	}

	@Test
	public void blitzKeepsItsTimeOnContinue() {
		newGame(91);
		move();
		Host.frames(24);
		int time = Board.baseTime;
		leave();
		Host.choose(1);
		Host.choose(91);
		// A delta of 2 ticks allows for frames that run between the save and the check.
		assertEquals(time, Board.baseTime, 2);
		leave();
	}

	// a move the game itself counts as great: the fall after two columns of three lines up six (+30, and +5 for the cascade)
	@Test
	public void replayOfAGreatMoveReachesTheSameBoard() {
		newGame(11);
		move();
		Host.setBoard(Host.CASCADE);
		Game2.cursorX = 2;
		Game2.cursorY = 6;
		Host.press(Host.FIRE);
		settle();
		assertTrue(Game2.snapshotReady);
		assertEquals(3, KeyState.axisPositions[1]);
		String b = board();
		int score = Counter2.score;
		// SOFT_RIGHT starts the replay, and after settling, the board and the score must be the
		// same as after the move itself.
		Host.press(Host.SOFT_RIGHT);
		assertTrue(Game2.replaying);
		settle();
		assertFalse(Game2.replaying);
		assertEquals(b, board());
		assertEquals(score, Counter2.score);
		move();
		assertTrue(Counter2.score > score);
		leave();
	}

	@Test
	public void missingOrCorruptRecordStartsFresh() throws Exception {
		// 0xCBF43926 is the standard CRC-32 check value for the nine ASCII digits 1 to 9.
		assertEquals(0xCBF43926, Bits.crc32("123456789".getBytes(), 0, 9));
		// Writing a byte at snapshotBase makes the saved record report a mode-0 game, which the
		// next two asserts rely on.
		ActionHandler.records[ActionHandler.snapshotBase] = 1;
		ActionHandler.save(-1, true, false);
		assertTrue(ActionHandler.loadRecords());
		assertTrue(GameState.hasSaved(0));
		byte[] r = RecordStorage.loadRecord(ActionHandler.NAME);
		// One bit is flipped at the first byte, at bytes 5 and 300, and at the last byte. Every
		// copy must be rejected and show no saved game, which needs a record longer than 300
		// bytes.
		int[] spoil = {0, 5, 300, r.length - 1};
		for(int i = 0; i < spoil.length; i++) {
			byte[] bad = (byte[])r.clone();
			bad[spoil[i]] ^= 1;
			RecordStorage.saveRecord(ActionHandler.NAME, bad, 0, bad.length);
			assertFalse(ActionHandler.loadRecords());
			assertFalse(GameState.hasSaved(0));
		}
		// A copy one byte short is rejected as well.
		RecordStorage.saveRecord(ActionHandler.NAME, r, 0, r.length - 1);
		assertFalse(ActionHandler.loadRecords());
		RecordStore.deleteRecordStore(ActionHandler.NAME);
		assertNull(RecordStorage.loadRecord(ActionHandler.NAME));
		assertFalse(ActionHandler.loadRecords());
		// A failed load from a missing store still leaves records at full length, so the next save
		// writes a record that loads again.
		assertEquals(r.length, ActionHandler.records.length);
		ActionHandler.save(-1, true, false);
		assertTrue(ActionHandler.loadRecords());
	}
}

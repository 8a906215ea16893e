// Saved data: settings, progress, records and one saved game per mode, kept in one RecordStore record.
public class ActionHandler {
	static final String NAME = "gemtwist";
	/**
	 * loadRecords checks this value before the CRC, and save writes it into bytes 0..3.
	 */
	static final int MAGIC = 0x47540001;
	// [0..3] magic, [4..7] crc32 of [8..end), [8..snapshotBase) globals,
	// then one slot of snapshotSize bytes per mode 0..3 (first byte: 1 = a saved game)
	static int snapshotBase = 128;
	static int snapshotSize = 1024;
	static byte[] records;
	static int[] bestScores = new int[4];
	static int[] bestLevels = new int[4];
	static boolean saving;
	static int pos;

	/**
	 * The stored record is kept only if its length is exactly 128 + 4 * 1024 = 4224 bytes, it
	 * carries the magic value and its CRC over bytes 8 onwards matches. In any other case records
	 * becomes a zeroed buffer of that size and the method returns false. Every slot flag is then
	 * 0, so hasSaved reports no saved game for any mode. Changing snapshotBase or snapshotSize
	 * changes the expected length, so records stored with the old sizes are rejected.
	 */
	static boolean loadRecords() {
		records = RecordStorage.loadRecord(NAME);
		if(records != null && records.length == snapshotBase + 4 * snapshotSize && Bits.readInt(records, 0, 4) == MAGIC
				&& Bits.readInt(records, 4, 4) == Bits.crc32(records, 8, records.length - 8)) {
			return true;
		}

		records = new byte[snapshotBase + 4 * snapshotSize];
		Bits.fillByte(records, (byte)0);
		return false;
	}

	// First run: keep the defaults the game has set up, write them and ask about sound.
	static void start(int mode, boolean a, boolean b, boolean c) {
		save(mode, true, false);
		GameState.show(20, false);
	}

	static void stop() {
		// globalsOnly is false only while a game is active and Game2.state is 3, so that is the
		// only case in which the running game is written into its slot.
		save(Game2.gameMode, !GameState.gameActive || Game2.state != 3, false);
	}

	// Save: globalsOnly false also stores the running game into the slot of mode;
	// drop clears the slot of mode (no game to continue).
	static void save(int mode, boolean globalsOnly, boolean drop) {
		// io reads or writes according to this flag, so it must be set before globals and snapshot
		// run.
		saving = true;
		// A failed puzzle is never stored as a game to continue.
		if(!globalsOnly && !Game2.puzzleFailed) {
			records[snapshotBase + mode * snapshotSize] = 1;
			pos = snapshotBase + mode * snapshotSize + 1;
			snapshot();
		}

		// This runs after the snapshot write, so a call with globalsOnly false and drop true
		// writes the game bytes but leaves the slot marked empty.
		if(drop) {
			records[snapshotBase + mode * snapshotSize] = 0;
		}

		// When globalsOnly is true and drop is false, mode is never used as an index, which is why
		// GameState.setSound can pass -1. The magic value and CRC are written last because the CRC
		// covers every byte from 8 onwards, slot bytes included.
		globals();
		Bits.writeInt(records, MAGIC, 0, 4);
		Bits.writeInt(records, Bits.crc32(records, 8, records.length - 8), 4, 4);
		RecordStorage.saveRecord(NAME, records, 0, records.length);
	}

	// Load: globalsOnly false copies the saved game of mode into the game, true the globals.
	static void load(int mode, boolean globalsOnly) {
		// With saving false, io reads each field back from records. The slot flag is not checked
		// here, so callers test GameState.hasSaved first.
		saving = false;
		if(globalsOnly) {
			globals();
		} else {
			// The offset skips the one-byte valid flag and matches the position that save uses.
			pos = snapshotBase + mode * snapshotSize + 1;
			snapshot();
		}
	}

	/**
	 * One routine serves both directions: it writes value at pos or returns the stored value, then
	 * advances pos by width. The order of the calls in globals and snapshot is therefore the
	 * format itself. Reordering or inserting a field shifts every later field, and existing saves
	 * would then be read into the wrong fields. For example, a num at pos 8 occupies bytes 8..11
	 * and the next field starts at 12.
	 */
	static long io(long value, int width) {
		if(saving) {
			Bits.writeLong(records, value, pos, width);
		} else {
			value = Bits.readLong(records, pos, width);
		}

		pos += width;
		return value;
	}

	static int num(int value) {
		return (int)io(value, 4);
	}

	static boolean flag(boolean value) {
		// On reading, any nonzero byte counts as true.
		return io(value ? 1 : 0, 1) != 0;
	}

	/**
	 * Layout from byte 8: sound flag 1 byte, doneBits 8, 13 step counts of 1 byte each, then 4
	 * modes of 4 + 4 bytes. That ends at byte 62, inside the 128 bytes before the first slot.
	 */
	static void globals() {
		pos = 8;
		SoundPlayer.setSoundEnabled(flag(SoundPlayer.isSoundEnabled()));
		ComboTracker.doneBits = io(ComboTracker.doneBits, 8);
		for(int i = 0; i < 13; i++) {
			ScriptRunner.stepCounts[i] = (byte)io(ScriptRunner.stepCounts[i], 1);
		}

		for(int m = 0; m < 4; m++) {
			bestScores[m] = num(bestScores[m]);
			bestLevels[m] = num(bestLevels[m]);
		}
	}

	// Everything move resolution and Board.random depend on (pos = first byte after the valid flag).
	static void snapshot() {
		for(int i = 0; i < Board.arrayLength; i++) {
			Board.pieceMasks[i] = io(Board.pieceMasks[i], 8);
		}

		for(int i = 0; i < 64; i++) {
			Board.cooldowns[i] = (short)io(Board.cooldowns[i], 2);
		}

		Board.tokenMask = io(Board.tokenMask, 8);
		Board.liberties = io(Board.liberties, 8);
		Board.deadMask = io(Board.deadMask, 8);
		Board.pendingLifeMask = io(Board.pendingLifeMask, 8);
		Board.focusMask = io(Board.focusMask, 8);
		Board.moveCounter = num(Board.moveCounter);
		Board.repeatCount = num(Board.repeatCount);
		Board.stage = num(Board.stage);
		Board.bonusPoints = num(Board.bonusPoints);
		Board.bonusLevel = num(Board.bonusLevel);
		Board.bonusStreak = num(Board.bonusStreak);
		Board.chainCount = num(Board.chainCount);
		Board.levelNumber = num(Board.levelNumber);
		Board.warpTime = num(Board.warpTime);
		Board.fullTime = num(Board.fullTime);
		Board.colorTurn = num(Board.colorTurn);
		Board.baseTime = num(Board.baseTime);
		Board.tickLimit = num(Board.tickLimit);
		Board.searchDepth = num(Board.searchDepth);
		Board.progressCount = num(Board.progressCount);
		Board.spawnTotal = num(Board.spawnTotal);
		Board.score = num(Board.score);
		Board.captures = num(Board.captures);
		Board.passCount = num(Board.passCount);
		Board.bestSquare = num(Board.bestSquare);
		Board.passCooldown = num(Board.passCooldown);
		Board.retries = num(Board.retries);
		Board.cleanRounds = num(Board.cleanRounds);
		Board.bonusCount = num(Board.bonusCount);
		Board.bonusTotal = num(Board.bonusTotal);
		Board.movesTotal = num(Board.movesTotal);
		Board.roundBonus = num(Board.roundBonus);
		Board.countLayer8 = num(Board.countLayer8);
		Board.countLayer9 = num(Board.countLayer9);
		Board.countLayer12 = num(Board.countLayer12);
		Board.countLayer16 = num(Board.countLayer16);
		Board.speedLevel = num(Board.speedLevel);
		Board.captureFlag = flag(Board.captureFlag);
		Board.blockerFlag = flag(Board.blockerFlag);
		Board.hintUsed = flag(Board.hintUsed);
		Board.shuffleUsed = flag(Board.shuffleUsed);
		Board.comboActive = flag(Board.comboActive);
		Board.stageDone = flag(Board.stageDone);
		Board.firstTurn = flag(Board.firstTurn);
		Board.roundOver = flag(Board.roundOver);
		Board.passFlag = flag(Board.passFlag);
		Board.pendingLayer15 = flag(Board.pendingLayer15);
		Board.pendingSpecial = flag(Board.pendingSpecial);
		Board.pendingRestart = flag(Board.pendingRestart);
		Board.levelPending = flag(Board.levelPending);
		// The random seed is kept in full, 8 bytes.
		Game2.seed = io(Game2.seed, 8);
		Game2.levelNumber = num(Game2.levelNumber);
		Game2.cursorX = num(Game2.cursorX);
		Game2.cursorY = num(Game2.cursorY);
		Game2.clearStreak = num(Game2.clearStreak);
		Game2.clearedTotal = num(Game2.clearedTotal);
		Game2.roundScore = num(Game2.roundScore);
		Game2.failCount = num(Game2.failCount);
		Game2.moveMade = flag(Game2.moveMade);
		Game2.levelAdvanced = flag(Game2.levelAdvanced);
		Game2.puzzleFailed = flag(Game2.puzzleFailed);
		Game2.targetReached = flag(Game2.targetReached);
		Game2.freshStart = flag(Game2.freshStart);
		Game2.hintShown = flag(Game2.hintShown);
		ScriptRunner.slot = num(ScriptRunner.slot);
		ScriptRunner.markValue = num(ScriptRunner.markValue);
		ScriptRunner.matchCount = num(ScriptRunner.matchCount);
		ScriptRunner.selector = num(ScriptRunner.selector);
		ScriptRunner.maxSeen = num(ScriptRunner.maxSeen);
		ScriptRunner.delayTicks = num(ScriptRunner.delayTicks);
		ScriptRunner.countB = num(ScriptRunner.countB);
		ScriptRunner.countJ = num(ScriptRunner.countJ);
		ScriptRunner.countQ = num(ScriptRunner.countQ);
		ScriptRunner.countH = num(ScriptRunner.countH);
		ScriptRunner.countN = num(ScriptRunner.countN);
		ScriptRunner.countM = num(ScriptRunner.countM);
		ScriptRunner.countO = num(ScriptRunner.countO);
		ScriptRunner.countG = num(ScriptRunner.countG);
		ScriptRunner.countF = num(ScriptRunner.countF);
		ScriptRunner.countA = num(ScriptRunner.countA);
		ScriptRunner.rate = num(ScriptRunner.rate);
		ScriptRunner.pitch = num(ScriptRunner.pitch);
		ScriptRunner.specialChance = num(ScriptRunner.specialChance);
		ScriptRunner.lengthValue = num(ScriptRunner.lengthValue);
		ScriptRunner.matched = flag(ScriptRunner.matched);
		ScriptRunner.delayed = flag(ScriptRunner.delayed);
		Counter2.score = num(Counter2.score);
		Counter2.displayedScore = num(Counter2.displayedScore);
		Counter.total = num(Counter.total);
		ComboTracker.hitCount = num(ComboTracker.hitCount);
		ComboTracker.countdown = num(ComboTracker.countdown);
		PlayScreen.round = num(PlayScreen.round);
	}
}

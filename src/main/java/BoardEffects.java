/**
 * Keeps per-cell animation, counter and timer state for an 8x8 board in parallel static arrays
 * indexed by cell number 0–63 (row = cell / 8, column = cell % 8), and turns changes in that state
 * into dirty rectangles for redrawing. tickTurn drives one update: it runs due delayed actions,
 * then the cycle, mode, bonus and respawn timers, and may spend one extra turn every second call.
 * applyAction moves a cell's bit into one of Board.pieceMasks 23–60, either at once or through
 * pendingActions, pendingDelays and pendingMask when the delay is negative. computeCellPosition
 * returns its result through the shared screenX and screenY fields, so callers read them straight
 * after the call. resetState fills the arrays with their sentinels (-1, -1000) and must run before
 * use.
 */
public class BoardEffects {
	/**
	 * Per-cell fall speed; updateAllCells adds Board.fallAcceleration each tick, capped at
	 * BoardRenderer.scaleFactor, and moves accumulates it as the fall distance that
	 * computeCellPosition floors into pixels.
	 */
	static final int[] delays = new int[64];
	static final int[] moves = new int[64];
	static int[] offsetX = new int[64];
	static int[] offsetY = new int[64];
	/**
	 * Non-zero while a cell has an active offset effect; updateAllCells only calls
	 * updateCellEffect for such cells, and clearCell sets it back to 0.
	 */
	static int[] targetOffset = new int[64];
	static int[] durations = new int[64];
	static int[] ticksLeft = new int[64];
	/**
	 * Effect bits read by updateCellEffect: 1 returning toward 0, 2 animate X, 4 animate Y, 8
	 * finish on reaching the target, 0x10 countdown mode.
	 */
	static long[] effectFlags = new long[64];
	public static final int[] emptyTable = {0, 0, 0, 0, 0, 0, 0, 0, 0};
	static boolean pendingFlag;
	/**
	 * Runs 0..10 and wraps when it reaches 11.
	 */
	static int cycleIndex;
	static int turnCounter;
	static long elapsedTime;
	static int idleCounter;
	static final int[] hitCounts = new int[64];
	static final int[] missCounts = new int[64];
	static final int[] stateCounts = new int[64];
	static int selectedCell;
	static int chainCount;
	static int[] scratchCols = new int[125];
	static int[] scratchRows = new int[125];
	static int[] scratchData = new int[125];
	static boolean waitingForInput;
	/**
	 * In mode 0, -1 means the sweep is paused while pauseTimer counts down.
	 */
	static int shakeTimer;
	static int shakeStep;
	static int pauseTimer;
	static int phaseCounter;
	static int mode;
	static int modeRepeats;
	/**
	 * Entries 0–63 are flash timers, -1000 meaning idle; entries 64–127 hold the per-cell value
	 * setCellStatus copies from emptyTable.
	 */
	static final int[] cellFlashTimers = new int[128];
	static int spriteIndex;
	/**
	 * iconTimers -1 means no icon; otherwise it counts ticks of the growing icon rectangle, and
	 * iconLifetimes counts remaining restarts.
	 */
	static final int[] iconTimers = new int[64];
	static final int[] iconCells = new int[64];
	static final int[] iconLifetimes = new int[64];
	/**
	 * Output of computeCellPosition; -1 after resetState.
	 */
	static int screenX;
	static int screenY;
	/**
	 * A pending action sits in pendingActions with a countdown in pendingDelays and the cell's bit
	 * in pendingMask; -1 marks an empty slot.
	 */
	static final int[] pendingActions = new int[64];
	static final int[] pendingDelays = new int[64];
	static long pendingMask;
	/**
	 * -1 means no target; clearTargetIfIdle resets it together with the four masks and
	 * bonusCounter below.
	 */
	static long targetCell;
	static int bonusCounter;
	static long hiddenMask;
	static long statusMask;
	static long flagMask;
	static long lastMask;
	static int fieldOffsetA;
	static int fieldOffsetB;
	static int fieldOffsetC;
	/**
	 * Countdown to the next respawn of a mask-13 or mask-14 cell, reloaded with 25 after each one.
	 */
	static final int[] respawnTimers = new int[64];
	/**
	 * One bit per board row already pulsed by tickHighlightCycle.
	 */
	static long pulseMask;
	static int pulseIndex;
	static int extraTurns;
	static int lastTurn;
	static int turnParity;
	static final int[] cellLocks = new int[64];
	static int fade;

	/**
	 * The fixedDiv arguments give quotients of 1 for fieldOffsetA and fieldOffsetC and 1.5 for
	 * fieldOffsetB; updateCellEffect uses B as the outward step per tick and C as the return step,
	 * so an offset moves out faster than it comes back.
	 */
	final static void initConfig() {
		Motion.fixedSpeed = 16384;
		Motion.halfStep = FixedMath.fixedDiv(1, 2);
		Motion.radius = FixedMath.toFixed(20);
		Motion.fixedLimit = 16384;
		Motion.reset();
		fieldOffsetA = FixedMath.fixedDiv(1 << 16, 1 << 16);
		fieldOffsetB = FixedMath.fixedDiv((1 << 16) + (1 << 15), 1 << 16);
		fieldOffsetC = FixedMath.fixedDiv(1 << 16, 1 << 16);
	}

	final static void updateGameScreen() {
		PlayerPanel.loadImages();
	}

	/**
	 * Sentinels matter: cellFlashTimers must be -1000 and the pending and icon arrays -1, or
	 * tickTimers, tickPendingActions and updateIconTimers would treat every cell as active.
	 */
	final static void resetState() {
		Bits.fillInt(delays, 0);
		Bits.fillInt(moves, 0);
		Bits.fillInt(offsetX, 0);
		Bits.fillInt(offsetY, 0);
		Bits.fillInt(targetOffset, 0);
		Bits.fillInt(durations, 0);
		Bits.fillLong(effectFlags, 0L);
		pendingFlag = false;
		cycleIndex = 0;
		Bits.fillInt(hitCounts, 0);
		Bits.fillInt(missCounts, 0);
		Bits.fillInt(stateCounts, 0);
		selectedCell = -1;
		chainCount = 0;
		waitingForInput = false;
		shakeTimer = 0;
		pauseTimer = 0;
		shakeStep = 0;
		phaseCounter = 0;
		mode = 0;
		modeRepeats = 0;
		GameController.lineIndex = 0;
		GameController.levelIndex = 0;
		Bits.fillInt(cellFlashTimers, -1000);
		spriteIndex = 0;
		screenX = -1;
		screenY = -1;
		Bits.fillInt(pendingActions, -1);
		Bits.fillInt(pendingDelays, -1);
		pendingMask = 0L;
		Bits.fillInt(Config.counters, -1);
		targetCell = -1L;
		bonusCounter = 0;
		hiddenMask = 0L;
		statusMask = 0L;
		flagMask = 0L;
		lastMask = 0L;
		idleCounter = 0;
		elapsedTime = 0L;
		turnCounter = 0;
		Bits.fillInt(respawnTimers, 0);
		pulseMask = 0L;
		pulseIndex = -1;
		Bits.fillInt(iconTimers, -1);
		Bits.fillInt(iconCells, -1);
		Bits.fillInt(iconLifetimes, -1);
		Bits.fillInt(cellLocks, 0);
		extraTurns = 0;
		lastTurn = -1;
		turnParity = 0;
	}

	/**
	 * Due pending actions run before the timers and counters advance, so an action that falls due
	 * this tick is already in the masks for the rest of the update.
	 */
	final static void tickTurn() {
		clearTargetIfIdle();
		tickPendingActions();
		Game2.updateCountdown();
		FloatingText.removeExpired();
		FloatingText.tick();
		advanceCycle();
		updateModeCounters();
		tickBonus();
		GameController.update();
		updateRespawns();
		updateEffectTimers();
		// turnParity only counts while extraTurns is positive, so with extraTurns = 2 the turns
		// are spent on the 2nd and 4th calls; turnParity is not reset between batches, only in
		// resetState.
		if (extraTurns > 0 && ++turnParity % 2 == 0) {
			extraTurns--;
			Board.advanceTurn(true, false);
			GameController.advanceCursor();
		}
	}

	final static void advanceCycle() {
		if (++cycleIndex >= 11) {
			cycleIndex = 0;
		}
		tickTimers();
	}

	/**
	 * A flash started at 0 by setCellStatus redraws its cell for 12 ticks and then returns to
	 * idle.
	 */
	final static void tickTimers() {
		for (int i = 0; i < 64; i++) {
			if (cellFlashTimers[i] != -1000) {
				cellFlashTimers[i]++;
				drawCellSprite(i);
				if (cellFlashTimers[i] == 12) {
					cellFlashTimers[i] = -1000;
				}
			}
		}
	}

	/**
	 * Resetting shakeStep restarts the divide-by-three step counter so the new mode's first step
	 * comes a full three calls later.
	 */
	final static void setMode(int newMode, int newTimer, int newRepeats) {
		mode = newMode;
		shakeTimer = newTimer;
		modeRepeats = newRepeats;
		shakeStep = 0;
	}

	/**
	 * phaseCounter only advances on ticks where Game2.stateTicks is a multiple of 3 (short-circuit
	 * &&), cycling through 0..8.
	 */
	final static void updateModeCounters() {
		if (Game2.stateTicks % 3 == 0 && ++phaseCounter >= 9) {
			phaseCounter = 0;
		}
		if (mode == 0) {
			if (shakeTimer >= 0) {
				// " ".length() is 1, so the sweep ends once shakeTimer passes
				// BoardRenderer.labelsPrimary.length - 1; it steps once every three calls.
				if (++shakeStep % 3 == 0
						&& ++shakeTimer > BoardRenderer.labelsPrimary.length - 1 + " ".length() - 1) {
					shakeTimer = -1;
					pauseTimer = 5;
				}
			} else if (pauseTimer >= 0 && --pauseTimer < 0) {
				shakeStep = 0;
				shakeTimer = 0;
			}
		} else if (mode == 1) {
			if (++shakeStep % 3 == 0
					&& ++shakeTimer > DrawUtil.doubleMinusTwo(" ".length())) {
				shakeTimer = 0;
				if (--modeRepeats <= 0) {
					setMode(0, 0, -1);
				}
			}
		} else if (mode == 2
				&& ++shakeTimer > DrawUtil.doubleMinusTwo(" ".length())) {
			shakeTimer = 0;
			if (--modeRepeats <= 0) {
				setMode(0, 0, -1);
			}
		}
	}

	/**
	 * The rectangle starts at the upper-left of the cursor cell and the given cell on the 21-pixel
	 * grid and grows with their distance: a cell two columns from the cursor gives a width of
	 * halfMaxWidth * 4 + 1.
	 */
	final static void drawCell(int col, int row) {
		int dy = Math.abs(row - Game2.cursorY);
		int dx = Math.abs(col - Game2.cursorX);
		int left = BoardRenderer.boardX
				+ Math.min(Game2.cursorX, col) * 21;
		int top = BoardRenderer.boardY
				+ Math.min(Game2.cursorY, row) * 21;
		DirtyRects.addDirtyRect(left + (short) "\ufffd\ufffd\022\ufffd\047\ufffd\047\022\047\047\022\047\ufffd\047\ufffd\022".charAt(0), top
				+ (short) "\ufffd\ufffd\022\ufffd\047\ufffd\047\022\047\047\022\047\ufffd\047\ufffd\022".charAt(1)
				- MainCanvas.getSpriteHeight(146),
				BoardRenderer.halfMaxWidth * (2 + dx) + 1,
				BoardRenderer.halfMaxWidth * (2 + dy) + 1);
	}

	/**
	 * Walks the set bits of cells; status goes into the flash timer, so 0 starts a flash that
	 * tickTimers runs.
	 */
	final static void setCellStatus(long cells, int status) {
		int first = Bits.nextSetBitIndex(cells, 0);
		for (; first != -1; first = Bits.nextSetBitIndex(cells, first + 1)) {
			int pieceIndex = Board.pieceIndexOf(1L << first);
			cellFlashTimers[first] = status;
			cellFlashTimers[first + 64] = emptyTable[pieceIndex];
		}
	}

	/**
	 * Actions 44–47 are ignored; action 29 on a cell where Board.firstPieceIndex finds a piece
	 * only cancels what is pending there.
	 */
	final static void applyAction(int cell, int action, int delay) {
		if (action == 44 || action == 45
				|| action == 46 || action == 47) {
			return;
		}
		long bit = 1L << cell;
		if (action == 29
				&& Board.firstPieceIndex(bit, true, true, true) != -1) {
			pendingActions[cell] = -1;
			pendingDelays[cell] = -1;
			pendingMask &= ~bit;
			Config.counters[cell] = -1;
			return;
		}
		// groupA indexes Config.groupBits by the new action, so action must be at least 23; groupB
		// uses the cell's group before the change, and highestGroup returns 23 for a cell in no
		// group, giving 0.
		int groupA = action - 23;
		int groupB = highestGroup(cell) - 23;
		// A negative delay only schedules the action; tickPendingActions calls back here with
		// delay 0 once |delay| ticks have passed.
		if (delay < 0) {
			setPendingAction(cell, action, Math.abs(delay));
			return;
		}
		if (Game2.state != 2
				&& (action == 24
						|| action == 31
						|| action == 32)) {
			KeyDispatcher.dispatchKey(32);
		} else if (Game2.state != 2 && action == 26) {
			KeyDispatcher.dispatchKey(50);
		}
		// Any earlier pending action on this cell is dropped because the new one replaces it.
		pendingActions[cell] = -1;
		pendingDelays[cell] = -1;
		pendingMask &= ~bit;
		Config.counters[cell] = -1;
		// Follow-ups from the old group run only when its lowest set bit is 1 (bit 0 clear, bit 1
		// set), and then cover bits 2 and up.
		int first = Bits.nextSetBitIndex(Config.groupBits[groupB], 0);
		if (first == 1) {
			for (int second = Bits.nextSetBitIndex(
					Config.groupBits[groupB], first + 1);
					second != -1 && second != 0;
					second = Bits.nextSetBitIndex(
							Config.groupBits[groupB], second + 1)) {
				applyFollowup(cell, second);
			}
		}
		// The loop stops at the first bit it finds if that is 0 or 1, so the new group's
		// follow-ups run only when both those bits are clear.
		for (int second = Bits.nextSetBitIndex(
				Config.groupBits[groupA], 0);
				second != -1 && second != 0 && second != 1;
				second = Bits.nextSetBitIndex(
						Config.groupBits[groupA], second + 1)) {
			applyFollowup(cell, second);
		}
		// Clearing the bit from masks 23–60 first keeps each cell in at most one of them.
		for (int i = 23; i < 61; i++) {
			Board.pieceMasks[i] &= ~bit;
		}
		Board.pieceMasks[action] |= bit;
		// hitCounts takes the delay, which is never negative on this path; groupOfCell treats a
		// negative value as group 0.
		hitCounts[cell] = delay;
		missCounts[cell] = 0;
		stateCounts[cell] = 0;
		drawCellSprite(cell);
	}

	/**
	 * Only follow-up 9 has an effect: it starts a flash on the cell.
	 */
	final static void applyFollowup(int cell, int action) {
		if (action == 9) {
			setCellStatus(1L << cell, 0);
		}
	}

	final static void applyActionToMask(long cells, int action, int delay) {
		for (int cell = Bits.nextSetBitIndex(cells, 0);
				cell != -1 && cell < 64;
				cell = Bits.nextSetBitIndex(cells, cell + 1)) {
			applyAction(cell, action, delay);
		}
	}

	/**
	 * Scans upward, so it returns the lowest mask index 23–60 containing the cell; a cell in no
	 * such mask also gives 23.
	 */
	final static int highestGroup(int cell) {
		for (int i = 23; i < 61; i++) {
			if ((1L << cell & Board.pieceMasks[i]) != 0L) {
				return i;
			}
		}
		return 23;
	}

	/**
	 * Returns false without stepping when the cell has no group or piece, or its piece index lies
	 * outside Config.cellLabels for the group.
	 */
	final static boolean updateCell(int cell) {
		long bit = 1L << cell;
		int group = groupOfCell(cell);
		int pieceIndex = Board.pieceIndexOf(bit);
		if (group == -1 || pieceIndex < 0
				|| pieceIndex >= Config.cellLabels[group].length()) {
			return false;
		}
		// Config.variant picks which of the three counters is primary, the only one allowed to
		// fire the group's action: 0 hits, 1 misses, 2 state.
		int action = Config.primaryAction[group];
		int variant = Config.variant[group];
		boolean useMiss;
		if (variant == 1) {
			useMiss = true;
		} else {
			useMiss = false;
		}
		boolean missChanged = stepCounter(cell, action, group,
				Config.cellFlags[group],
				Config.cellBaseX[group], missCounts, useMiss);
		boolean useHit;
		if (variant == 0) {
			useHit = true;
		} else {
			useHit = false;
		}
		boolean hitChanged = stepCounter(cell, action, group,
				Config.hintFlags[group],
				Config.hintBaseX[group], hitCounts, useHit);
		boolean useState;
		if (variant == 2) {
			useState = true;
		} else {
			useState = false;
		}
		boolean stateChanged = stepCounter(cell, action, group,
				Config.overlayFlags[group],
				Config.overlayBaseX[group], stateCounts, useState);
		if (missChanged || hitChanged || stateChanged) {
			drawCellSprite(cell);
		}
		return true;
	}

	/**
	 * Steps one counter and returns whether it changed. When the primary counter reaches
	 * threshold, or the group's call limit expires, it fires the action, and applyAction then
	 * zeroes all three counters.
	 */
	final static boolean stepCounter(int cell, int action, int group, long flags,
			int threshold, int[] counts, boolean primary) {
		int before = counts[cell];
		int expired = 0;
		int keepGoing = 1;
		// With a limit in Config.maxCounts, Config.counters counts calls and keepGoing is 0, so
		// only reaching that limit, not the threshold, can fire.
		if (primary && Config.maxCounts[group] != -1) {
			keepGoing = 0;
			if (++Config.counters[cell] >= Config.maxCounts[group]) {
				expired = 1;
			}
		}
		// Rate flags are tested in order and the first set one wins: 0x10, 0x20, 0x40 and 0x2000
		// step on ticks divisible by 2, 3, 4 and 10.
		int fire = 1;
		if ((flags & 0x10L) != 0L) {
			if (Game2.stateTicks % 2 == 0) {
				fire = 1;
			} else {
				fire = 0;
			}
		} else if ((flags & 0x20L) != 0L) {
			if (Game2.stateTicks % 3 == 0) {
				fire = 1;
			} else {
				fire = 0;
			}
		} else if ((flags & 0x40L) != 0L) {
			if (Game2.stateTicks % 4 == 0) {
				fire = 1;
			} else {
				fire = 0;
			}
		} else if ((flags & 0x2000L) != 0L) {
			if (Game2.stateTicks % 10 == 0) {
				fire = 1;
			} else {
				fire = 0;
			}
		}
		if (fire != 0) {
			if ((flags & 1L) != 0L) {
				counts[cell]++;
			} else if ((flags & 2L) != 0L) {
				counts[cell]++;
				// Flag 2 steps normally but raises the threshold for this call only: 5 becomes 8.
				threshold = threshold * 2 - 2;
			} else if ((flags & 8L) != 0L) {
				counts[cell] = 0;
			} else if ((flags & 4L) != 0L) {
				counts[cell] = Bits.nextRandom(threshold);
			} else if ((flags & 0x1000L) != 0L) {
				counts[cell]++;
				if (Bits.nextRandom(10) == 0) {
					counts[cell]++;
				}
			} else {
				counts[cell]++;
			}
		}
		// && binds tighter than ||, so an expired limit fires even for a non-primary counter or a
		// cell with a pending action.
		if (counts[cell] >= threshold || expired != 0) {
			if (primary
					&& action != -1
					&& keepGoing != 0 && pendingActions[cell] == -1 || expired != 0) {
				// Action -2 applies action 28 and starts a flash; other negative actions leave the
				// counter at or above threshold.
				if (action < 0) {
					if (action == -2) {
						applyAction(cell, 28, 0);
						setCellStatus(1L << cell, 0);
					}
				} else {
					applyAction(cell, action, 0);
				}
			} else {
				// A counter that reached threshold but may not fire restarts at 0.
				counts[cell] = 0;
			}
		}
		return counts[cell] != before;
	}

	/**
	 * In state 6, waitingForInput is set on each call and cleared once any cell is displaced, and
	 * icons keep growing without expiring.
	 */
	final static void updateAllCells() {
		if (Game2.state == 6) {
			waitingForInput = true;
			updateIconTimers(true);
		}
		for (int i = 0; i < 64; i++) {
			long bit = 1L << i;
			if (Game2.state == 6 && waitingForInput
					&& computeCellPosition(i, false, true)) {
				waitingForInput = false;
			}
			if (targetOffset[i] != 0) {
				updateCellEffect(i);
			}
			updateCell(i);
			if (Game2.state != 7 && Game2.state != 14) {
				// Resting cells in masks 17–20 are redrawn every call.
				if (delays[i] == 0 && moves[i] == 0) {
					if (Board.maskHas(bit, 17)) {
						drawCellSprite(i);
					} else if (Board.maskHas(bit,
							18)) {
						drawCellSprite(i);
					} else if (Board.maskHas(bit,
							19)) {
						drawCellSprite(i);
					} else if (Board.maskHas(bit,
							20)) {
						drawCellSprite(i);
					}
				} else {
					// The old position is captured before the fall advances so drawClipped covers
					// both the old and new spot.
					computeCellPosition(i, false, true);
					int prevX = screenX;
					int prevY = screenY;
					delays[i] += Board.fallAcceleration;
					if (delays[i] > BoardRenderer.scaleFactor) {
						delays[i] = BoardRenderer.scaleFactor;
					}
					moves[i] += delays[i];
					drawClipped(i, prevX, prevY);
				}
			}
		}
		updateIconTimers(false);
	}

	/**
	 * Moves a cell's X and/or Y offset out to targetOffset and back. Without flag 0x10 it first
	 * waits out ticksLeft, and returns without redrawing while waiting.
	 */
	final static void updateCellEffect(int cell) {
		computeCellPosition(cell, false, true);
		int prevX = screenX;
		int prevY = screenY;
		int dur = durations[cell];
		int useHidden = 0;
		int finished = 0;
		if ((effectFlags[cell] & 0x10L) == 0L) {
			if (ticksLeft[cell] > 0) {
				ticksLeft[cell] = Math.max(ticksLeft[cell] - 1, 0);
				if (ticksLeft[cell] > 0) {
					return;
				}
			}
			// With flag 8 the step is durations[cell], from setEffect's last argument; otherwise
			// it is fieldOffsetB outward or fieldOffsetC on the return.
			if ((effectFlags[cell] & 8L) == 0L) {
				if ((effectFlags[cell] & 1L) != 0L) {
					useHidden = 1;
					dur = fieldOffsetC;
				} else {
					dur = fieldOffsetB;
				}
			}
			// useHidden was fixed at the start, so an axis that reaches its target this call only
			// starts back on the next call; the return direction follows the sign of targetOffset.
			if ((effectFlags[cell] & 2L) != 0L) {
				if (useHidden != 0) {
					if (targetOffset[cell] > 0) {
						offsetX[cell] = Math.max(0,
								offsetX[cell] - dur);
					} else {
						offsetX[cell] = Math.min(0,
								offsetX[cell] + dur);
					}
					if (offsetX[cell] == 0) {
						effectFlags[cell] &= ~2L;
					}
				} else {
					if (targetOffset[cell] > 0) {
						offsetX[cell] = Math.min(
								targetOffset[cell],
								offsetX[cell] + dur);
					} else {
						offsetX[cell] = Math.max(
								targetOffset[cell],
								offsetX[cell] - dur);
					}
					if (offsetX[cell] == targetOffset[cell]) {
						if ((effectFlags[cell] & 8L) != 0L) {
							finished = 1;
						} else {
							effectFlags[cell] |= 1L;
						}
					}
				}
			}
			if ((effectFlags[cell] & 4L) != 0L) {
				if (useHidden != 0) {
					if (targetOffset[cell] > 0) {
						offsetY[cell] = Math.max(0,
								offsetY[cell] - dur);
					} else {
						offsetY[cell] = Math.min(0,
								offsetY[cell] + dur);
					}
					if (offsetY[cell] == 0) {
						effectFlags[cell] &= ~4L;
					}
				} else {
					if (targetOffset[cell] > 0) {
						offsetY[cell] = Math.min(
								targetOffset[cell],
								offsetY[cell] + dur);
					} else {
						offsetY[cell] = Math.max(
								targetOffset[cell],
								offsetY[cell] - dur);
					}
					if (offsetY[cell] == targetOffset[cell]) {
						if ((effectFlags[cell] & 8L) != 0L) {
							finished = 1;
						} else {
							effectFlags[cell] |= 1L;
						}
					}
				}
			}
			// The effect ends when a flag-8 axis arrives, or once both axis flags have been
			// cleared by returning to 0; for example, target 3.0 with step 1.5 arrives in two
			// calls, then returns at step 1.0.
			if (finished != 0
					|| (effectFlags[cell] & 2L) == 0L
					&& (effectFlags[cell] & 4L) == 0L) {
				clearCell(cell);
			}
			drawClipped(cell, prevX, prevY);
			return;
		}
		// Countdown mode ends after ticksLeft calls; until then both offsets are recomputed from
		// targetOffset on every call.
		if (--ticksLeft[cell] == 0) {
			clearCell(cell);
		} else {
			int half = FixedMath.fixedDiv(targetOffset[cell],
					32768);
			offsetY[cell] = BufferLimits.clampSize(0, targetOffset[cell])
					- half;
			offsetX[cell] = BufferLimits.clampSize(0, targetOffset[cell])
					- half;
		}
		drawClipped(cell, prevX, prevY);
	}

	/**
	 * Zeroing targetOffset is what stops updateAllCells from calling updateCellEffect and lets
	 * noCellsPending report true.
	 */
	final static void clearCell(int cell) {
		targetOffset[cell] = 0;
		offsetX[cell] = 0;
		offsetY[cell] = 0;
	}

	final static void noopMask(long mask) {
	}

	/**
	 * Ignored for negative cells; unless forced, also ignored for cells in mask 21, in
	 * Board.deadMask or already offset. follow sets X animation, pending sets Y, count is the
	 * target and |time| the start delay.
	 */
	final static void setEffect(int cell, int follow, int pending, int count,
			int time, long flags, boolean force, int icon) {
		if (cell < 0) {
			return;
		}
		if (force
				|| (Board.pieceMasks[21] & 1L << cell) == 0L
				&& (Board.deadMask & 1L << cell) == 0L
				&& offsetX[cell] == 0 && offsetY[cell] == 0) {
			offsetX[cell] = 0;
			offsetY[cell] = 0;
			targetOffset[cell] = count;
			effectFlags[cell] = flags;
			ticksLeft[cell] = Math.abs(time);
			durations[cell] = icon;
			if (follow != 0) {
				effectFlags[cell] |= 2L;
			}
			if (pending != 0) {
				effectFlags[cell] |= 4L;
			}
		}
	}

	/**
	 * reset gives the plain grid position without BoardRenderer.offsetDelta; otherwise the fall,
	 * drop and effect offsets are added and the result says whether the cell is displaced.
	 */
	final static boolean computeCellPosition(int cell, boolean reset, boolean withOffsets) {
		int col = cell % 8;
		int row = cell / 8;
		boolean moved = false;
		if (reset) {
			screenX = BoardRenderer.boardX
					+ col * 21;
			screenY = BoardRenderer.boardY
					+ row * 21;
			return moved;
		}
		int dy = 0;
		int dx = 0;
		if (withOffsets) {
			long bit = 1L << cell;
			if (Game2.state != 4 && Game2.state != 11) {
				if (delays[cell] != 0 || moves[cell] != 0) {
					dy = FixedMath
							.fixedFloor(moves[cell]);
				}
				// A non-negative drop distance d starts the cell d rows up: with d = 2 and 10
				// fallen pixels, dy = -42 + 10 = -32, and dy is 0 once 42 pixels have fallen.
				if (Board.dropDistances[cell] >= 0) {
					if (Board.dropDistances[cell] == 0) {
						dy = 0;
					} else if (dy >= Board.dropDistances[cell] * 21) {
						dy = 0;
					} else {
						dy = -(Board.dropDistances[cell] * 21)
								+ dy;
						moved = true;
					}
				} else {
					// A negative drop distance packs two counts into the negated value, upper 16
					// bits and lower 16 bits, the first shifting the fall by thirds of a cell.
					int hi = -Board.dropDistances[cell] >> 16;
					int lo = -Board.dropDistances[cell] & 0xFFFF;
					int shifted = dy - hi
							* BoardRenderer.thirdCell;
					if (shifted > lo
							* 21) {
						dy = 0;
					} else {
						dy = -(21 * lo)
								+ shifted;
						moved = true;
					}
				}
				// Effect offsets count only once the start delay is over, or at once in countdown
				// mode.
				if (targetOffset[cell] != 0
						&& (ticksLeft[cell] == 0 || (effectFlags[cell] & 0x10L) != 0L)) {
					dx += FixedMath
							.fixedFloor(offsetX[cell]);
					dy += FixedMath
							.fixedFloor(offsetY[cell]);
					moved = true;
				}
			} else if ((Board.pieceMasks[17] & bit) != 0L) {
				dx = Math.abs(Board.pending) - 21;
			} else if ((Board.pieceMasks[18] & bit) != 0L) {
				dx = -Math.abs(Board.pending)
						+ 21;
			} else if ((Board.pieceMasks[19] & bit) != 0L) {
				dy = -Math.abs(Board.pending)
						+ 21;
			} else if ((Board.pieceMasks[20] & bit) != 0L) {
				dy = Math.abs(Board.pending) - 21;
			}
		}
		screenX = BoardRenderer.boardX + dx
				+ col * 21
				+ BoardRenderer.offsetDelta;
		screenY = BoardRenderer.boardY + dy
				+ row * 21
				+ BoardRenderer.offsetDelta;
		return moved;
	}

	/**
	 * Marks the union of the cell's old position (x, y) and new position, each cellSize square,
	 * clipped to the 168-pixel board; nothing is added when it lies wholly outside.
	 */
	final static void drawClipped(int cell, int x, int y) {
		computeCellPosition(cell, false, true);
		int minX = Math.min(screenX, x);
		int minY = Math.min(screenY, y);
		int maxX = Math.max(screenX, x);
		int maxY = Math.max(screenY, y);
		int w = Math.abs(maxX - minX) + BoardRenderer.cellSize;
		int h = Math.abs(maxY - minY) + BoardRenderer.cellSize;
		int boardX = BoardRenderer.boardX;
		int right = boardX + 8 * 21;
		int boardY = BoardRenderer.boardY;
		int bottom = boardY + 8 * 21;
		if (minX + w < boardX || minX > right
				|| minY + h < boardY
				|| minY > bottom) {
			return;
		}
		if (minX < boardX) {
			w -= Math.abs(boardX - minX);
			minX = boardX;
		} else if (minX + w > right) {
			w = Math.abs(right - minX);
		}
		if (minY < boardY) {
			h -= Math.abs(boardY - minY);
			minY = boardY;
		} else if (minY + h > bottom) {
			h = Math.abs(bottom - minY);
		}
		DirtyRects.addDirtyRect(minX, minY, w, h);
	}

	/**
	 * A cell without a piece keeps w and h at 0, so its rectangle has zero size at the cell's
	 * centre.
	 */
	final static void drawCellSprite(int cell) {
		computeCellPosition(cell, false, true);
		int group = groupOfCell(cell);
		int cellX = screenX;
		int cellY = screenY;
		int w = 0;
		int h = 0;
		if (Board.pieceIndexOf(1L << cell) >= 0) {
			// Bits 0–6 of 0x7F skip drawing in state 2 when subState is 0..6.
			if (Game2.state == 2
					&& (0x7FL & 1L << Game2.subState) != 0L) {
				return;
			}
			int maxWidth = group == -1 ? -1 : Math.max(
					Config.cellWidths[group],
					Math.max(Config.hintWidths[group],
							Config.overlayWidths[group]));
			// With no sized group, only a running flash or groups whose index plus 23 is 49 or 60
			// get a one-cell rectangle.
			if (group == -1 || maxWidth == -1) {
				if (cellFlashTimers[cell] == -1000
						&& group + 23 != 49
						&& group + 23 != 60) {
					return;
				}
				w = 21;
				h = 21;
			} else {
				int maxHeight = Math.max(
						Config.cellWidths[group],
						Math.max(
								Config.hintWidths[group],
								Config.overlayWidths[group]));
				w = maxWidth;
				h = maxHeight;
			}
		}
		// Centres the larger sprite on the cell: w = 31 puts left 5 pixels before the cell.
		int left = cellX - (w - 21) / 2;
		int top = cellY - (h - 21) / 2;
		int boardX = BoardRenderer.boardX;
		int right = boardX + 8 * 21;
		int boardY = BoardRenderer.boardY;
		int bottom = boardY + 8 * 21;
		if (left + w < boardX || left > right
				|| top + h < boardY
				|| top > bottom) {
			return;
		}
		if (left < boardX) {
			w -= Math.abs(boardX - left);
			left = boardX;
		} else if (left + w > right) {
			w = Math.abs(right - left);
		}
		if (top < boardY) {
			h -= Math.abs(boardY - top);
			top = boardY;
		} else if (top + h > bottom) {
			h = Math.abs(bottom - top);
		}
		DirtyRects.addDirtyRect(left, top, w, h);
	}

	/**
	 * For each saved dirty rectangle, taken four ints at a time from the newest down, sets a bit
	 * in DirtyRects.rectMasks for every cell whose square overlaps it; index 0 is the newest
	 * rectangle.
	 */
	final static void buildOverlay() {
		if (DirtyRects.rectTop > -1) {
			copyOverlayCells();
			int savedTop = DirtyRects.savedRectTop;
			int rectIndex = 0;
			int span = BoardRenderer.cellSize - 1;
			while (savedTop >= 0) {
				int rx = DirtyRects.rectInfo[savedTop + 0];
				int ry = DirtyRects.rectInfo[savedTop + 1];
				int rw = DirtyRects.rectInfo[savedTop + 2] - 1;
				int rh = DirtyRects.rectInfo[savedTop + 3] - 1;
				for (int cell = 0; cell < 64; cell++) {
					computeCellPosition(cell, false, true);
					int cellX = screenX;
					int cellY = screenY;
					// Two ranges overlap when either one's start lies inside the other, tested on
					// both axes.
					if ((cellX >= rx
							&& cellX <= rx + rw || rx >= cellX
							&& rx <= cellX + span)
							&& (cellY >= ry
									&& cellY <= ry + rh || ry >= cellY
									&& ry <= cellY + span)) {
						DirtyRects.rectMasks[rectIndex] |= 1L << cell;
					}
				}
				savedTop -= 4;
				rectIndex++;
			}
		}
	}

	/**
	 * rectTop indexes the newest rectangle's first int, so rectTop + 4 ints copy every rectangle.
	 */
	final static void copyOverlayCells() {
		Bits.fillInt(DirtyRects.rectInfo, 0);
		System.arraycopy(DirtyRects.rects, 0, DirtyRects.rectInfo,
				0, DirtyRects.rectTop + 4);
		DirtyRects.savedRectTop = DirtyRects.rectTop;
	}

	/**
	 * Marks the whole panel dirty before rebuilding the cell masks, so every cell lands in the
	 * first rectangle.
	 */
	final static void refreshOverlay() {
		DirtyRects.addDirtyRect(0, 0, BoardRenderer.panelHeight,
				BoardRenderer.panelWidth);
		buildOverlay();
	}

	/**
	 * Overwrites any earlier pending action on the cell.
	 */
	final static void setPendingAction(int cell, int action, int delay) {
		pendingActions[cell] = action;
		pendingDelays[cell] = Math.abs(delay);
		pendingMask |= 1L << cell;
	}

	/**
	 * A delay of 1 fires on the next call; a slot with delay 0 never counts down and stays until
	 * applyAction clears it.
	 */
	final static void tickPendingActions() {
		if (pendingMask != 0L) {
			for (int i = 0; i < pendingActions.length; i++) {
				if (pendingDelays[i] > 0
						&& --pendingDelays[i] == 0
						&& pendingActions[i] != -1) {
					applyAction(i, pendingActions[i], 0);
					pendingActions[i] = -1;
					pendingDelays[i] = -1;
					pendingMask &= ~(1L << i);
				}
			}
		}
	}

	/**
	 * The constant long is read as a set of piece-mask indices; input is refused while any of
	 * those masks has cells or a counting pending action targets one of them.
	 */
	final static boolean canAcceptInput() {
		for (int type = Bits.nextSetBitIndex(
				2035063394423275520L, 0); type != -1; type = Bits
				.nextSetBitIndex(2035063394423275520L, type + 1)) {
			if (Board.pieceMasks[type] != 0L) {
				return false;
			}
		}
		if (pendingMask > 0L) {
			for (int i = 0; i < pendingActions.length; i++) {
				if (pendingDelays[i] > 0
						&& pendingActions[i] != -1) {
					for (int type = Bits.nextSetBitIndex(
							2035063394423275520L, 0); type != -1; type = Bits
							.nextSetBitIndex(2035063394423275520L, type + 1)) {
						if (pendingActions[i] == type) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Only checked when Board.focusMask is not -1; it fails if any of masks 44–47 or 59 holds
	 * cells or is the action of any pending slot.
	 */
	final static boolean hasActiveTarget() {
		if (Board.focusMask != -1L) {
			if (Board.pieceMasks[59] != 0L
					|| Board.pieceMasks[47] != 0L
					|| Board.pieceMasks[46] != 0L
					|| Board.pieceMasks[44] != 0L
					|| Board.pieceMasks[45] != 0L) {
				return false;
			}
			if (pendingMask == 0L) {
				return true;
			}
			for (int i = 0; i < pendingActions.length; i++) {
				if (pendingActions[i] == 59
						|| pendingActions[i] == 47
						|| pendingActions[i] == 46
						|| pendingActions[i] == 44
						|| pendingActions[i] == 45) {
					return false;
				}
			}
		}
		return true;
	}

	final static boolean noCellsPending() {
		for (int i = 0; i < 64; i++) {
			if (targetOffset[i] != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Unlike highestGroup, a cell in no group gives -1, and a negative hitCounts value forces
	 * group 0.
	 */
	static int groupOfCell(int cell) {
		if (hitCounts[cell] < 0) {
			return 0;
		}
		for (int i = 23; i < 61; i++) {
			if ((Board.pieceMasks[i] & 1L << cell) != 0L) {
				return i - 23;
			}
		}
		return -1;
	}

	/**
	 * Without an explicit action, the cell's masks choose one in priority order: 7, 13, 12, 8, 14,
	 * then state 8, else 40; masks 12 and 8 are passed over in state 2.
	 */
	final static void queueCellAction(int cell, int delay, int action) {
		long bit = 1L << cell;
		int chosen;
		if (action != -1) {
			chosen = action;
		} else if ((Board.pieceMasks[7] & bit) != 0L) {
			chosen = 41;
		} else if ((Board.pieceMasks[13] & bit) != 0L) {
			chosen = 36;
			noopMask(Board.rowMaskOf(cell));
		} else if ((Board.pieceMasks[12] & bit) != 0L
				&& Game2.state != 2) {
			chosen = 43;
		} else if ((Board.pieceMasks[8] & bit) != 0L
				&& Game2.state != 2) {
			chosen = 50;
		} else if ((Board.pieceMasks[14] & bit) != 0L) {
			chosen = 58;
		} else if (Game2.state == 8) {
			chosen = 53;
		} else {
			chosen = 40;
		}
		// A non-negative delay applies at once and its value is not used.
		if (delay < 0) {
			setPendingAction(cell, chosen, Math.abs(delay));
		} else {
			applyAction(cell, chosen, 0);
		}
	}

	final static void queueMaskAction(long cells, int delay) {
		for (int cell = Bits.nextSetBitIndex(cells, 0);
				cell != -1 && cell < 64;
				cell = Bits.nextSetBitIndex(cells, cell + 1)) {
			queueCellAction(cell, delay, -1);
		}
	}

	/**
	 * The target is kept while masks 37, 38 or 42 hold cells or an action 37 or 42 is pending.
	 */
	final static void clearTargetIfIdle() {
		if (targetCell != -1L
				&& Board.pieceMasks[37] == 0L
				&& Board.pieceMasks[38] == 0L
				&& Board.pieceMasks[42] == 0L) {
			if (pendingMask != 0L) {
				for (int i = 0; i < pendingActions.length; i++) {
					if (pendingActions[i] == 42
							|| pendingActions[i] == 37) {
						return;
					}
				}
			}
			targetCell = -1L;
			lastMask = 0L;
			flagMask = 0L;
			statusMask = 0L;
			hiddenMask = 0L;
			bonusCounter = 0;
		}
	}

	/**
	 * More mask-7 cells shorten the wait: 4 cells give max = 80, so idleCounter caps at 79, and
	 * from 19 cells on max stays 8.
	 */
	final static void tickBonus() {
		int count = Bits.bitCount64(Board.pieceMasks[7]);
		if (count > 0 && Game2.state != 8) {
			int max = Math.max(100 - count * 5, 8);
			idleCounter = Math.min(idleCounter + 1, max - 1);
			// After half of max, the nextRandom bound max - idleCounter shrinks as the counter
			// climbs, down to 1 at the cap.
			if (idleCounter > max / 2
					&& Bits.nextRandom(max - idleCounter) == 0) {
				// Outside state 3 the counter keeps its value; in state 3 only the highest mask-7
				// cell, in no group and outside mask 21, gets action 39.
				if (Game2.state == 3) {
					idleCounter = 0;
					int cell = Bits
							.highestSetBitIndex(Board.pieceMasks[7]);
					if (cell != -1
							&& highestGroup(cell) == 23 && (Board.pieceMasks[21] & 1L << cell) == 0L) {
						applyAction(cell, 39, 0);
					}
				}
			}
		}
	}

	/**
	 * The lifetime is clamped to 1..5 using integer division: cooldownFor(13) = 20 and cooldown 5
	 * give (20 - 8) / 2 = 6, clamped to 5.
	 */
	static void spawnHiddenCells() {
		for (int i = 0; i < 64; i++) {
			long bit = 1L << i;
			if ((Board.pieceMasks[27] & bit) != 0L
					|| (Board.pieceMasks[34] & bit) != 0L) {
				if ((Board.pieceMasks[21] & bit) == 0L
						&& Board.cooldowns[i] > 0
						&& pendingActions[i] == -1) {
					startIcon(
							i,
							Math.min(
									Math.max((
													Board
															.cooldownFor(13)
															- (Board.cooldowns[i] + 3)) / 2,
											1), 5), false, -1);
				}
			}
		}
	}

	/**
	 * Runs only in state 3; each mask-13 cell with nothing pending counts down and respawns with
	 * action 34. Once one fires, triggered makes every cell fire.
	 */
	static void updateRespawns() {
		if (Game2.state == 3) {
			boolean triggered = false;
			for (int cell = Bits
					.nextSetBitIndex(Board.pieceMasks[13], 0); cell != -1; cell = Bits
					.nextSetBitIndex(
							Board.pieceMasks[13], cell + 1)) {
				if (pendingActions[cell] == -1) {
					if (--respawnTimers[cell] <= 0 || triggered) {
						applyAction(cell, 34, 0);
						// The icon gets lifetime 1 only for a short cooldown with no icon running;
						// lifetime 0 makes startIcon do nothing.
						if (Board.cooldowns[cell] <= 5
								&& iconTimers[cell] == -1) {
							startIcon(cell, 1, true, -1);
						} else {
							startIcon(cell, 0, true, -1);
						}
						respawnTimers[cell] = 25;
						if (!triggered) {
							triggered = true;
							// restart the scan so every remaining cell respawns too
							cell = -1;
						}
					}
				}
			}
			// Mask-14 cells are forced after any mask-13 respawn, and otherwise only tick when
			// mask 13 is empty and mask 14 is not.
			if (triggered
					|| Bits
							.bitCount64(
									Board.pieceMasks[13]) == 0
							&& Bits.bitCount64(
									Board.pieceMasks[14]) > 0) {
				updateRespawnsFor(triggered);
			}
		}
	}

	static void updateRespawnsFor(boolean force) {
		if (Game2.state == 3) {
			for (int cell = Bits
					.nextSetBitIndex(Board.pieceMasks[14], 0); cell != -1; cell = Bits
					.nextSetBitIndex(
							Board.pieceMasks[14], cell + 1)) {
				// force skips both the pending check and the countdown, so the timer is not
				// decremented.
				if (force
						|| pendingActions[cell] == -1 && --respawnTimers[cell] <= 0) {
					applyAction(cell, 57, 0);
					startIcon(cell, 0, true, -1);
					respawnTimers[cell] = 25;
				}
			}
		}
	}

	/**
	 * max is 1, so step equals pulseIndex and each call pulses row pulseIndex and its mirror: rows
	 * 0 and 7, then 1 and 6, and so on, each only once per pulseMask.
	 */
	final static void tickHighlightCycle() {
		pulseIndex++;
		int max = Math.max(0, 1);
		int step = pulseIndex + (max - 1);
		if (pulseIndex == 0) {
			step = 0;
		}
		if (step % max == 0) {
			int row = 0;
			if (step > 0) {
				row = step / max;
			}
			long rowMask = 255L << row * 8;
			if ((pulseMask & 1L << row) == 0L) {
				long targets = rowMask
						& ~(Board.pieceMasks[8]
								| Board.pieceMasks[9]
								| Board.pieceMasks[12] | Board.pieceMasks[16]);
				// The row is marked done even when Board.pendingRestart skips the actions.
				if (!Board.pendingRestart) {
					queueMaskAction(targets, 0);
				}
				pulseMask |= 1L << row;
			}
			int mirrorRow = 7 - row;
			if ((pulseMask & 1L << mirrorRow) == 0L) {
				long targets = 255L << mirrorRow * 8
						& ~(Board.pieceMasks[8]
								| Board.pieceMasks[9]
								| Board.pieceMasks[12] | Board.pieceMasks[16]);
				if (!Board.pendingRestart) {
					queueMaskAction(targets, 0);
				}
				pulseMask |= 1L << mirrorRow;
			}
		}
	}

	/**
	 * The cell argument only sets screenX and screenY before the loop; cells with a pending action
	 * or in Board.deadMask are skipped.
	 */
	final static void drawMaskCells(long cells, int action, int cell, int delay) {
		computeCellPosition(cell, false, true);
		for (int target = Bits.nextSetBitIndex(cells, 0);
				target != -1; target = Bits.nextSetBitIndex(cells,
						target + 1)) {
			if (pendingActions[target] == -1
					&& (Board.deadMask & 1L << target) == 0L) {
				computeCellPosition(target, false, true);
				applyAction(target, action, delay);
			}
		}
	}

	/**
	 * The icon rectangle grows 4 pixels per tick from 12, reaching 24 at tick 3; piece indexes 3,
	 * 4 and 5 get a 4-pixel larger box moved 2 pixels up-left, and 5 and 3 are also shifted by
	 * size / 8.
	 */
	final static void updateIconTimers(boolean keepAlive) {
		for (int cell = 0; cell < iconTimers.length; cell++) {
			if (iconTimers[cell] >= 0) {
				iconTimers[cell]++;
				computeCellPosition(cell, false, true);
				int size = 12 + 4 * iconTimers[cell];
				int x = screenX + BoardRenderer.cellSize
						/ 2 - size
						/ 2;
				int pieceIndex = Board.pieceIndexOf(1L << cell);
				int y;
				if (pieceIndex == 5) {
					y = screenY + BoardRenderer.cellSize
							/ 2 - size / 8
							- size / 2;
					x -= 2;
					y -= 2;
					size += 4;
				} else if (pieceIndex == 3) {
					y = screenY + BoardRenderer.cellSize
							/ 2 + size / 8 - size / 2;
					x -= 2;
					y -= 2;
					size += 4;
				} else if (pieceIndex == 4) {
					y = screenY + BoardRenderer.cellSize
							/ 2 - size / 2;
					x -= 2;
					y -= 2;
					size += 4;
				} else {
					y = screenY + BoardRenderer.cellSize
							/ 2 - size / 2;
				}
				DirtyRects.addDirtyRect(x, y, size, size);
				// A cell in mask 21 loses its icon at once.
				if ((Board.pieceMasks[21] & 1L << cell) != 0L) {
					iconTimers[cell] = -1;
				} else if (!keepAlive && iconTimers[cell] >= 3) {
					if (--iconLifetimes[cell] > 0
							&& Game2.state != 2) {
						iconTimers[cell] = 0;
					} else {
						iconTimers[cell] = -1;
					}
				}
			}
		}
	}

	/**
	 * Ignored in state 2 or for lifetime 0 or below; otherwise it restarts the icon from tick 0
	 * even if one is running.
	 */
	final static void startIcon(int cell, int lifetime, boolean force, int extra) {
		if (Game2.state == 2) {
			return;
		}
		if (lifetime > 0) {
			iconTimers[cell] = 0;
			iconCells[cell] = Board.pieceIndexOf(1L << cell);
			iconLifetimes[cell] = lifetime;
		}
	}

	/**
	 * Each of the two axis slots at position 3 triggers one call, and only the bottom-left corner
	 * is checked.
	 */
	static void updateEffectTimers() {
		for (int i = 0; i < 2; i++) {
			if (KeyState.axisPositions[i] == 3) {
				drawEdgeHighlights(true, false);
			}
		}
	}

	/**
	 * A keyIndexMap value of 1 counts as left and any other as right; the right check marks the
	 * bottom-left corner and the left check the bottom-right, both sized by the same sprite.
	 */
	static void drawEdgeHighlights(boolean checkRight, boolean checkLeft) {
		boolean leftHeld = false;
		boolean rightHeld = false;
		for (int i = 0; i < 2; i++) {
			int keyIndex = KeyState.axisPositions[i];
			if (keyIndex != -1) {
				if (KeyState.keyIndexMap[keyIndex] == 1) {
					leftHeld = true;
				} else {
					rightHeld = true;
				}
			}
		}
		boolean bothHeld = leftHeld & checkLeft;
		if (rightHeld & checkRight) {
			char charAt = "\063\064\065\066".charAt(0);
			int width = MainCanvas.getSpriteWidth(charAt);
			int height = MainCanvas.getSpriteHeight(charAt);
			DirtyRects.addDirtyRect(0, MainCanvas.designHeight - 0
					- height, width, height);
		}
		if (bothHeld) {
			char charAt = "\063\064\065\066".charAt(0);
			int width = MainCanvas.getSpriteWidth(charAt);
			int height = MainCanvas.getSpriteHeight(charAt);
			DirtyRects.addDirtyRect(MainCanvas.designWidth
					- 0 - width, MainCanvas.designHeight
					- 0 - height, width, height);
		}
	}

	/**
	 * False while replaying, in states 2, 8, 9 or 12, or when the current GameState entry has
	 * flags 6.
	 */
	final static boolean isInputAllowed() {
		return !Game2.replaying && Game2.state != 8
				&& Game2.state != 9
				&& Game2.state != 2
				&& (GameState.currentIndex == -1 || GameState
						.flagsFor(GameState.currentIndex) != 6)
				&& Game2.state != 12;
	}
}

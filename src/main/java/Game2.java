/**
 * Runs the per-tick game state machine for a 64-cell board whose cells are indexed row times 8
 * plus column, with `state` choosing the branch in `tick` and `subState` driving the end-of-level
 * phase in `processPhase`. A move flows from `tryMove` into placement animation (state 4), then
 * `finishFrame` and `applyTurn` mark groups, states 14, 15, 7 and 6 resolve and settle them, and
 * `updateBoard` and `spawnNext` either cascade again, return to waiting (state 3) or branch to
 * selection (states 8 and 9). Nearly all state is static and shared with `Board`, `BoardEffects`,
 * `ScriptRunner` and other collaborators. `setState` and `setSubState` set their tick counters to
 * -1 so the next increment gives 0. `initGame` must run before `tick`, because it ends with
 * `resetAll`, which seeds `Board.random`.
 */
public class Game2 {
	/**
	 * When true, `spawnNext` takes a snapshot even if `Board.score` is under its threshold, though
	 * only while the target is unreached and the mode is not 2 or 3.
	 */
	static boolean forceSnapshot = false;
	static int subStateTicks;
	static boolean gameOver;
	static boolean puzzleFailed;
	static int levelNumber;
	/**
	 * Stays -1 until the first `setState`, so no `tick` branch matches before then; `resetFields`
	 * does not reset it.
	 */
	static int state = -1;
	static int subState;
	static int stateTicks;
	/**
	 * Compared against 0 to 3 throughout. Mode 2 routes through `ScriptRunner` and mode 3 runs the
	 * countdown in `updateTimer`.
	 */
	static int gameMode = -1;
	/**
	 * Set when the warp or full time reaches `Board.colorTurn`. While set, `rollSpecial` returns
	 * before rolling and `spawnNext` skips the selection branch. It is cleared whenever `setState`
	 * leaves state 2.
	 */
	static boolean targetReached = false;
	/**
	 * Raised on each target hit or finished growth. It is part of the divisor that scales down
	 * every `rollSpecial` chance and is reset per level in `finishTurn`.
	 */
	static int clearStreak;
	static boolean freshStart = true;
	static int clearedTotal = 0;
	static int roundScore = 0;
	static boolean settleFlag;
	static boolean[] optionFlags = new boolean[4];
	static boolean[] enabledOptions = new boolean[4];
	/**
	 * Taken from the clock for each live move and reapplied to `Board.random` in `tryMove`, so a
	 * replayed move redraws the same random numbers.
	 */
	static long seed;
	static int cursorX;
	static int cursorY;
	static boolean moveMade;
	static boolean menuFlag;
	static boolean replaying;
	/**
	 * Holds one per-mode slice of `ActionHandler.records`. `applyState` fills it and `applyBest`
	 * writes it back before a replay.
	 */
	static byte[] snapshot = new byte[1024];
	static boolean snapshotReady;
	/**
	 * A copy of layer 12 taken on entering sub-state 9, then emptied one bit at a time from the
	 * highest cell.
	 */
	static long revealMask;
	static boolean levelAdvanced;
	static boolean chainStarted;
	/**
	 * Shared by state 14 (`growCounters` adds 2 up to 10) and state 15 (adds 1 up to 6). It is
	 * reset at state 14's first tick and in `setState(15)`.
	 */
	static int growStep;
	static boolean selectionShown;
	/**
	 * `showHint` indexes this by tier and passes one character of the chosen entry to `showText`
	 * as a message id.
	 */
	static final String[] hintTexts = new String[] {
		"\144", "\145", "\146"
	};
	/**
	 * The literal holds six characters, so `COUNT` is 6 and `LAST_INDEX` and `finalStage` are both
	 * 5.
	 */
	public static final int COUNT = "\004\005\006\007\010\010".length();
	public static final int LAST_INDEX = Game2.COUNT - 1;
	static final int finalStage = LAST_INDEX;
	static int failCount;
	static boolean hintShown;
	static int savedTimer;

	static void init() {
	}

	static void idle() {
	}

	static void onTargetSelected() {
	}

	/**
	 * Sets up every collaborator's static data first, marks all 64 effect timers idle with -1, and
	 * turns on options 0 and 1 only. It finishes with `resetAll` so per-game state is built on top
	 * of the initialised statics.
	 */
	static void initGame() {
		Board.initStatics();
		Counter2.init();
		FloatingText.onInit();
		GameController.initBuffer();
		ScriptRunner.resetStepCounts();
		ComboTracker.clearDone();
		BoardRenderer.initLayout();
		BoardEffects.initConfig();
		DirtyRects.clearPending();
		PlayerPanel.loadImages();
		Level.init();
		for (int cell = 0; cell < 64; cell++) {
			BoardEffects.ticksLeft[cell] = -1;
		}

		enabledOptions[0] = true;
		enabledOptions[1] = true;
		enabledOptions[3] = false;
		enabledOptions[2] = false;
		levelAdvanced = false;
		menuFlag = false;
		resetAll();
	}

	static void resetAll() {
		// Game2's own fields go first, so the seed is chosen before the collaborators reset.
		resetFields();
		Board.reset();
		ScriptRunner.resetAll();
		BoardEffects.resetState();
		DirtyRects.resetAll();
		FloatingText.resetAll();
		ComboTracker.reset();
		Achievements.reset();
		Counter2.reset();
		GameController.resetState();
		KeyDispatcher.reset();
	}

	static void resetFields() {
		subStateTicks = 0;
		subState = -1;
		stateTicks = 0;
		gameMode = -1;
		targetReached = false;
		puzzleFailed = false;
		clearStreak = 0;
		freshStart = true;
		clearedTotal = 0;
		settleFlag = false;
		// Reseeding from the clock here makes each new game's random sequence differ.
		seed = System.currentTimeMillis();
		Board.random.setSeed(seed);
		moveMade = false;
		roundScore = 0;
		replaying = false;
		snapshotReady = false;
		gameOver = false;
		TextRenderer.reset();
		Bits.fillByte(snapshot, (byte)0);
		chainStarted = false;
		growStep = 0;
		Counter.pending = 0;
		selectionShown = false;
	}

	/**
	 * Clears per-round counters after a round's score has been submitted. `Board.levelNumber` is
	 * the cascade depth within a round, not the level stored in `levelNumber`.
	 */
	static void resetRound() {
		roundScore = 0;
		clearStreak = 0;
		moveMade = false;
		clearedTotal = 0;
		Board.levelNumber = 1;
		Board.lastGroupCount = 0;
		Board.bonusCount = 0;
		Counter2.elapsed = 0L;
	}

	static void tick() {
		// If the tracker consumes this tick, everything else is skipped, including the
		// `stateTicks` increment, so state timers freeze while it fires.
		if(ComboTracker.fireNext(true, false)) {
			return;
		}

		BoardEffects.tickTurn();
		updateScript();
		BoardEffects.updateAllCells();
		Board.resolveCandidates();
		// State 3 waits for a move. Once no groups remain and the target is hit, it enters the
		// end-of-level phase (state 2).
		if(state == 3) {
			showClearedCount();
			if(Board.groupCount == 0 && targetReached) {
				setState(2);
			} else {
				ComboTracker.tickCountdown();
			}
		} else if(state == 4) {
			// A `pending` value of -1 means no placement is animating, so the offset is only
			// advanced while it is 0 or more.
			if(Board.pending != -1) {
				// The fast path steps half a cell per tick and the slow path a quarter. For
				// example, with `halfCell` 10 and `cellSize` 20, the fast path passes 20 on the
				// third tick (30) and the slow path on the fifth (25).
				if(Board.speedLevel < 0 && !replaying) {
					Board.pending += BoardRenderer.halfCell;
				} else {
					Board.pending += BoardRenderer.halfCell / 2;
				}
			}

			if(Math.abs(Board.pending) > BoardRenderer.cellSize) {
				clearPending();
				finishFrame(true);
			}

			// Redraws the cells of the four moving-piece layers (17 to 20) every tick while they
			// slide.
			long held = Board.pieceMasks[17] | Board.pieceMasks[18] | Board.pieceMasks[19] | Board.pieceMasks[20];
			for(int cell = Bits.nextSetBitIndex(held, 0); cell != -1; cell = Bits.nextSetBitIndex(held, cell + 1)) {
				BoardEffects.drawCellSprite(cell);
			}
		} else if(state == 14) {
			// State 14 runs a chain from the lowest focused cell. Action 59 starts it on the first
			// tick, and liberties are recomputed exactly once, after layer 59 empties, guarded by
			// `chainStarted`.
			int chainIndex = Bits.nextSetBitIndex(Board.focusMask, 0);
			if(stateTicks == 0) {
				BoardEffects.applyAction(chainIndex, 59, 0);
				growStep = 0;
			} else if(stateTicks % 4 == 0) {
				long targets = Board.pieceMasks[Board.pieceIndexOf(1L << chainIndex)] & ~(Board.deadMask | Board.pieceMasks[14]);

				for(int cell = Bits.nextSetBitIndex(targets, 0); cell != -1; cell = Bits.nextSetBitIndex(targets, cell + 1)) {
					long cellMask = 1L << cell;
				}
			}

			growCounters();
			if(!chainStarted && Board.pieceMasks[59] == 0L) {
				Board.updateLiberties(Board.focusMask, false);
				chainStarted = true;
			}

			if(BoardEffects.hasActiveTarget()) {
				// Setting focus back to -1 marks that no chain is active. `applyPending` and
				// `finishFrame` test for that value.
				Board.focusMask = -1L;
				chainStarted = false;
				setState(7);
			}

			if(Board.liberties != 0L) {
				applyPending();
			}
		} else if(state == 7) {
			if(Board.liberties != 0L) {
				applyPending();
			}

			// Re-checking `state == 7` matters because `applyPending` above may have switched to
			// state 14 in this same tick, and settling must then wait.
			if(BoardEffects.canAcceptInput() && BoardEffects.noCellsPending() && Board.pendingLifeMask == 0L && state == 7) {
				addMoves(Board.pieceMasks[21] & Board.pieceMasks[13]);
				Board.markGroups(Board.pieceMasks[21]);
				Board.shiftBoard();
				settleCells();
				Board.findGroups(Board.pieceMasks, true);
				if(Board.groupCount == 0) {
					// The deferred capture and blocker flags set by `rollSpecial` only fire events
					// once the board has stopped producing groups.
					if(Board.captureFlag) {
						Board.handleEvent(13);
					}

					if(Board.blockerFlag) {
						Board.handleEvent(7);
					}
				}

				setState(6);
			}
		} else if(state == 6) {
			// State 6 clears every per-cell animation value once effects ask for input. New groups
			// mean a cascade, which raises `Board.levelNumber` and so the `rollSpecial` divisor.
			// Otherwise the cleared-cell layer 21 is emptied before `updateBoard` runs.
			if(BoardEffects.waitingForInput) {
				for(int cell = 63; cell >= 0; --cell) {
					BoardEffects.delays[cell] = 0;
					BoardEffects.moves[cell] = 0;
					BoardEffects.offsetX[cell] = 0;
					BoardEffects.offsetY[cell] = 0;
					BoardEffects.targetOffset[cell] = 0;
					BoardEffects.durations[cell] = 0;
					Board.dropDistances[cell] = 0;
				}

				if(Board.groupCount == 0) {
					Board.pieceMasks[21] = 0L;
				} else {
					++Board.levelNumber;
				}

				KeyDispatcher.dispatchKey(9);
				updateBoard();
			}
		} else if(state == 2) {
			processPhase();
		} else if(state == 8) {
			checkProgress();
		} else if(state == 9) {
			if(stateTicks >= 8) {
				PlayScreen.startLevel(PlayScreen.level);
			}
		} else if(state == 11) {
			// State 11 waits 8 ticks, then repeats the recorded cursor move with `replay` true,
			// which skips validation and reuses the stored seed.
			if(stateTicks >= 8) {
				if(moveMade) {
					tryMove(cursorY * 8 + cursorX, true);
				} else {
					setState(3);
				}
			}
		} else if(state == 12) {
			if(stateTicks == 1) {
				TextRenderer.scrollLine = 1;
				TextRenderer.scrollOffset = 0;
			}

			// Waits at least 8 ticks and for the text input buffer to drain before the script
			// moves on.
			if(stateTicks >= 8 && TextRenderer.inputBuffer.length() == 0) {
				ScriptRunner.advance();
			}
		} else if(state == 13) {
			if(stateTicks == 4) {
				KeyDispatcher.dispatchKey(53);
			}

			// State 13 restarts a stage after a timed pause. Any suggested best square is placed
			// first, then stage counters are rewound by 2 and the level is restarted.
			if(stateTicks >= 8 && BufferLimits.remaining <= 0 && Board.stageDone) {
				if(Board.bestSquare != -1) {
					Board.pickSquare(1L << Board.bestSquare, 12, 54, true, true);
					Board.bestSquare = -1;
				}

				Board.collapseFlag = false;
				Board.stageDone = false;
				ComboTracker.claimSlot(26);
				Board.stage -= 2;
				Board.repeatCount = 1;
				GameController.startLevel();
				spawnNext();
			}
		} else if(state == 15) {
			boolean done = false;
			// State 15 grows counters every third tick for up to 6 steps. The selected cell
			// (`PlayScreen.level`) joins the clear set instead of growing. `done` stays true only
			// when no layer-13 cell advanced and layer 14 is empty, and either condition ends the
			// growth early.
			if(growStep < 6 && stateTicks % 3 == 0) {
				done = true;
				++growStep;

				for(int cell = Bits.nextSetBitIndex(Board.pieceMasks[13], 0); cell != -1; cell = Bits.nextSetBitIndex(Board.pieceMasks[13], cell + 1)) {
					if(cell != PlayScreen.level) {
						if(Board.cooldowns[cell] < 19 && (Board.pieceMasks[21] & 1L << cell) == 0L) {
							++Board.cooldowns[cell];
							BoardEffects.startIcon(cell, 1, true, 0);
							if(growStep == 6) {
								BoardEffects.applyAction(cell, 34, 0);
							}

							done = false;
						}
					} else {
						Board.pieceMasks[21] |= 1L << cell;
						BoardEffects.applyAction(cell, 28, 0);
					}
				}

				int cell = Bits.nextSetBitIndex(Board.pieceMasks[14], 0);
				while(cell != -1) {
					if(Board.cooldowns[cell] < 19 && (Board.pieceMasks[21] & 1L << cell) == 0L) {
						++Board.cooldowns[cell];
					}

					BoardEffects.startIcon(cell, 0, true, 0);
					cell = Bits.nextSetBitIndex(Board.pieceMasks[14], cell + 1);
					done = false;
				}

				if(done) {
					setState(7);
				}
			}

			// Ending growth marks the round over and counts toward `clearStreak`, which lowers
			// later special-piece chances.
			if(growStep >= 6 || done) {
				setState(7);
				Board.roundOver = true;
				++clearStreak;
			}
		}

		// Mode 2 does not call `Counter2.update` here.
		if(gameMode != 2) {
			Counter2.update();
		}

		BoardEffects.buildOverlay();
		if(gameMode == 3) {
			updateTimer();
		}

		// Runs after any `setState` above, so a state entered this tick is seen with `stateTicks`
		// 0 on the next tick.
		++stateTicks;
	}

	/**
	 * Steps the end-of-level sub-states. The order is 7, then 8 (skipped in mode 2), then 4, 6, 5,
	 * then `restartPhase` to 0, then 1, 2, 3, 9, and finally `finishTurn` returns play to state 3.
	 * The line index shrinks on every even state tick. The method always returns true.
	 */
	static boolean processPhase() {
		++subStateTicks;
		if(stateTicks % 2 == 0) {
			GameController.lineIndex = Math.max(GameController.lineIndex - 1, 0);
		}

		if(subState == 7) {
			if(gameMode == 2) {
				setSubState(4);
				KeyDispatcher.dispatchKey(44);
			} else if(TextRenderer.inputBuffer.length() == 0) {
				setSubState(8);
			}
		} else if(subState == 8) {
			if(GameController.mode == 12) {
				setSubState(4);
				KeyDispatcher.dispatchKey(44);
			}
		} else if(subState == 4) {
			BoardEffects.refreshOverlay();
			if(subStateTicks == 4) {
				setSubState(6);
				Achievements.award(3L);
			} else if(gameMode != 3 && !gameOver || gameMode == 3 && gameOver && !selectionShown) {
				BoardEffects.tickHighlightCycle();
			}
		} else if(subState == 6) {
			if(subStateTicks == 16) {
				setSubState(5);
			}
		} else if(subState == 5) {
			// The literal has four characters, so sub-state 5 lasts until its fourth tick.
			if(subStateTicks == "\070\071\072\073".length()) {
				restartPhase();
			}
		} else if(subState == 0) {
			if(subStateTicks == 0) {
				BoardEffects.fade = 0;
			}

			// Fade rises by 3 per call and the cursor opens first. From 0, fade first reaches 100
			// or more on the 34th call.
			BoardEffects.fade += 3;
			if(Cursor.position < Cursor.openLimit) {
				Cursor.position += Cursor.openStep;
			} else if(BoardEffects.fade >= 100 && Counter.pending == 0 && Counter.mode != 3) {
				// Modes 0 and 1 move on at once. Modes 2 and 3 move on only once the screen
				// renderer is active or a level is pending.
				if(Board.levelPending || (gameMode != 2 || ScreenRenderer.isActive) && (gameMode != 3 || ScreenRenderer.isActive)) {
					setSubState(1);
				}

				if(ScreenRenderer.isActive) {
					GameState.setPaused(false);
					if(gameMode == 2) {
						Bits.fillLong(Board.pieceMasks, 0L);
						Board.search(Board.pieceMasks, -1L, false);
						ScriptRunner.execute(ScriptRunner.currentKey(), false);
					}

					ScreenRenderer.isActive = false;
				}
			}
		} else if(subState == 1) {
			BoardEffects.fade += 2;
			if(Cursor.position > Cursor.closeLimit) {
				Cursor.position -= Cursor.closeStep;
				// Clamps the cursor so the next call sees it at the close limit and advances to
				// sub-state 2.
				if(Cursor.position < Cursor.closeLimit) {
					Cursor.position = Cursor.closeLimit;
				}
			} else {
				setSubState(2);
			}
		} else if(subState == 2) {
			if(subStateTicks == "\070\071\072\073".length()) {
				setSubState(3);
				KeyDispatcher.dispatchKey(43);
			}
		} else if(subState == 3) {
			GameController.lineIndex = Math.min(GameController.lineIndex + 1, Board.repeatCount);
			BoardEffects.refreshOverlay();
			if(subStateTicks == 4) {
				setSubState(9);
			}
		} else if(subState == 9) {
			boolean finished = false;
			if(Board.pieceMasks[12] != 0L && revealMask != 0L) {
				// Clears the highest remaining cell every fifth tick, or at once while the mask
				// still equals layer 12. For bits 10 and 3, tick 0 clears 10, tick 5 clears 3, and
				// tick 6 finds the mask empty and finishes.
				if(subStateTicks % 5 == 0 || Board.pieceMasks[12] == revealMask) {
					int cell = Bits.floorLog2(revealMask);
					revealMask &= ~(1L << cell);
				}
			} else {
				finished = true;
			}

			if(finished) {
				finishTurn();
				setState(3);
				if(gameMode == 2) {
					GameState.show(44, false);
				}

				BoardEffects.fade = 0;
				KeyDispatcher.dispatchKey(6);
			}
		}

		// When a sub-state changes during this call, its counter is normalised from -1 to 0, so
		// the next call sees 1. A sub-state set from outside, such as by `setState(2)`, is next
		// seen at 0.
		if(subStateTicks == -1) {
			subStateTicks = 0;
		}

		return true;
	}

	static void restartPhase() {
		setSubState(0);
		// Records the result once per game over, then clears the flag so a restarted phase does
		// not record it again.
		if(gameOver) {
			gameOver = false;
			Achievements.recordResult(gameMode, puzzleFailed);
		}

	}

	static void finishFrame(boolean rotated) {
		// The pending flag set by `clearPending` forces groups to be found on the final board
		// before the turn is applied.
		if(BoardEffects.pendingFlag) {
			BoardEffects.pendingFlag = false;
			Board.findGroups(Board.pieceMasks, true);
		}

		applyTurn(rotated);
		if(Board.groupCount == 0) {
			updateBoard();
		} else {
			BoardEffects.setMode(1, 0, -1);
			// A focus of -1 means no chain is active, so the groups go straight to settling.
			// Otherwise the chain state 14 runs first.
			if(Board.focusMask == -1L) {
				setState(7);
			} else {
				setState(14);
			}
		}
	}

	static void updateBoard() {
		// Runs only when the board is stable. It applies deferred specials, then overflow rolls
		// after a combo, then either stage completion or the next spawn. A cascade goes back
		// through `finishFrame`.
		if(Board.groupCount == 0) {
			Board.promoteCandidate();
			Board.expireTokens();
			// Once the target is reached, deferred specials are dropped instead of placed.
			if(targetReached) {
				Board.pendingSpecial = false;
				Board.pendingLayer15 = false;
			}

			if(Board.pendingSpecial) {
				Board.randomPlace(Board.rowMask);
				Board.pendingSpecial = false;
			}

			// The layer-15 request stays pending when no square can be picked, so it is retried on
			// the next stable board.
			if(Board.pendingLayer15 && Board.pickSquare(Board.rowMask, 15, 56, false, true) != -1) {
				Board.passCooldown++;
				Board.pendingLayer15 = false;
				KeyDispatcher.dispatchKey(33);
			}

			if(Board.comboActive) {
				rollSpecial(Board.fullBoard, true, false, false);
			}

			Board.endRound(Board.comboActive);
			if(Board.stageDone) {
				setState(13);
			} else {
				spawnNext();
				Board.findAnyMove(false);
			}
		} else {
			finishFrame(false);
		}
	}

	static void setState(int newState) {
		// Leaving state 2 always clears the target flag, whatever the new state is.
		if(state == 2) {
			targetReached = false;
		}

		switch(newState) {
		case 2:
			// Records the counts of layers 8, 9, 12 and 16 so `settleAll` can place the same
			// number of each on the next level.
			Board.countLayer8 = Bits.bitCount64(Board.pieceMasks[8]);
			Board.countLayer9 = Bits.bitCount64(Board.pieceMasks[9]);
			Board.countLayer12 = Bits.bitCount64(Board.pieceMasks[12]);
			Board.countLayer16 = Bits.bitCount64(Board.pieceMasks[16]);
			setSubState(7);
			break;
		case 3:
			ComboTracker.fireNext(false, false);
			break;
		case 6:
			settleFlag = false;
			BoardEffects.waitingForInput = false;
			break;
		case 7:
			// `afterChain` is skipped when coming from the chain state 14.
			if(Board.groupCount != 0 && state != 14) {
				afterChain();
			}
			break;
		case 13:
			Board.suggestMove();
			break;
		case 14:
			chainStarted = false;
			break;
		case 15:
			growStep = 0;
			break;
		default:
			break;
		}

		state = newState;
		// Set to -1 so the end-of-tick increment makes the new state's first observed tick 0.
		stateTicks = -1;
	}

	static void setSubState(int newSubState) {
		subState = newSubState;
		subStateTicks = -1;
		if(subState == 7) {
			// The message depends on the outcome. A mode-3 game without a selection gets 148, a
			// game over gets 138, and anything else gets 140 with a key event and a reset blink
			// counter.
			if(gameMode == 3 && !selectionShown) {
				GameController.showText(148, -1, true, false);
			} else if(gameOver) {
				GameController.showText(138, -1, true, false);
			} else {
				GameController.showText(140, -1, true, true);
				KeyDispatcher.dispatchKey(41);
				GameController.tickCounter = 3;
				GameController.blinkTimer = -1;
			}
		} else if(subState == 8) {
			GameController.animState = 8;
			BoardEffects.pulseMask = 0L;
			BoardEffects.pulseIndex = -1;
		} else if(subState == 4) {
			BoardEffects.pulseMask = 0L;
			BoardEffects.pulseIndex = -1;
			BoardEffects.refreshOverlay();
		} else if(subState == 0) {
			if(Board.levelPending) {
				KeyDispatcher.dispatchKey(47);
			}
		} else if(subState == 3) {
			// `settleAll` runs unless a restart is pending without a pending level.
			if(!Board.pendingRestart || Board.levelPending) {
				settleAll();
			}
		} else if(subState == 9) {
			revealMask = Board.pieceMasks[12];
		} else if(subState == 5) {
			Board.warpTime = 0;
			Board.fullTime = 0;
		}

	}

	static boolean isGameRunning() {
		return state == 3;
	}

	/**
	 * Moves the cursor over a 7-by-7 area (0 to 6) with wraparound. Up has priority over down and
	 * left over right, and the vertical and horizontal moves can combine in one call. For example,
	 * pressing right at (6, 2) gives (0, 2), cell index 16. The incoming `changed` value is kept
	 * and returned.
	 */
	static boolean moveCursor(boolean changed) {
		int oldX = cursorX;
		int oldY = cursorY;
		if((GameState.keys & GameState.UP) != 0 || GameState.isRepeating(GameState.UP, 5)) {
			if(cursorY > 0) {
				--cursorY;
				changed = true;
			} else {
				cursorY = 6;
				changed = true;
			}
		} else if((GameState.keys & GameState.DOWN) != 0 || GameState.isRepeating(GameState.DOWN, 5)) {
			if(cursorY < 6) {
				++cursorY;
				changed = true;
			} else {
				cursorY = 0;
				changed = true;
			}
		}

		if((GameState.keys & GameState.LEFT) != 0 || GameState.isRepeating(GameState.LEFT, 5)) {
			if(cursorX > 0) {
				--cursorX;
				changed = true;
			} else {
				cursorX = 6;
				changed = true;
			}
		} else if((GameState.keys & GameState.RIGHT) != 0 || GameState.isRepeating(GameState.RIGHT, 5)) {
			if(cursorX < 6) {
				++cursorX;
				changed = true;
			} else {
				cursorX = 0;
				changed = true;
			}
		}

		// Select only acts in state 3, where moves are accepted.
		if((GameState.keys & 65536) != 0 && isGameRunning()) {
			tryMove(cursorY * 8 + cursorX, false);
		}

		// Redraws the previous cursor cell so its highlight is removed.
		BoardEffects.drawCell(oldX, oldY);
		return changed;
	}

	static void handleInput() {
		// Cursor input is ignored during replay and in the end-level and selection states 2, 8 and
		// 9.
		if(!replaying && state != 2 && state != 8 && state != 9 && moveCursor(false)) {
		}

		if((GameState.keys & GameState.BACK) != 0) {
			handleSoftKey(1);
		}

		if((GameState.keys & 4194304) != 0) {
			handleSoftKey(0);
		}

	}

	static void handleSoftKey(int side) {
		// Each of the two axis slots holds an action, and the table maps that action to a soft-key
		// side. Only actions on the pressed side run: action 3 starts a replay if a snapshot
		// exists, and action 2 opens a screen or menu.
		for(int slot = 0; slot < 2; ++slot) {
			int action = KeyState.axisPositions[slot];
			if(action != -1 && "\000\001\000\001".charAt(action) == side) {
				if(action == 3) {
					if(snapshotReady) {
						startReplay();
					}
				} else if(action == 2) {
					if(state == 2) {
						KeyDispatcher.dispatchKeyAction(1, true);
						GameState.show(14, false);
					} else {
						Achievements.openMenu(gameMode);
					}
				}
			}
		}

	}

	static void tryMove(int position, boolean replay) {
		// A replay skips the square check and the bookkeeping, so the seed stored from the live
		// move is reused below.
		if(replay || Board.checkSquare(position, true, Board.pieceMasks, true)) {
			moveMade = true;
			if(!replay) {
				Board.progressCount++;
				if(Board.progressCount >= 2) {
					ComboTracker.claimSlot(9);
				}

				seed = System.currentTimeMillis();
				// Saves before the move takes effect, and `resume` then drops the previous
				// snapshot.
				ActionHandler.save(gameMode, false, false);
				resume();
			}

			Board.random.setSeed(seed);
			setState(4);
			Board.pending = 0;
			// Any clean round gives speed level -1, which selects fast placement in state 4.
			// Otherwise the level drops by one toward -1.
			if(Board.cleanRounds > 0) {
				Board.speedLevel = -1;
			} else {
				Board.speedLevel = Math.max(-1, Board.speedLevel - 1);
			}

		}
	}

	static void applyTurn(boolean rotated) {
		FloatingText.clearOwners();
		// Larger groups can create new pieces only after a level advance or in modes 2 and 3.
		boolean canGrow = levelAdvanced || gameMode == 3 || gameMode == 2;
		Board.deadMask = 0L;
		Bits.fillInt(Counter2.groupMarks, -1);

		// Every found group joins the clear set (layer 21), and its cells are copied to
		// `groupBlocks` for the size checks below.
		for(int group = 0; group < Board.groupCount; ++group) {
			Board.pieceMasks[21] |= Board.groupMasks[group];
			Board.groupBlocks[group] = Board.groupMasks[group];
		}

		if(Board.groupCount > 0) {
			long hit = Board.pieceMasks[21] & Board.pieceMasks[13];

			for(int cell = Bits.nextSetBitIndex(hit, 0); cell != -1; cell = Bits.nextSetBitIndex(hit, cell + 1)) {
				Board.playEvent(13, cell);
			}
		}

		if(gameMode == 2) {
			ScriptRunner.scanOptions();
		}

		// These flags make keys 39 and 40 dispatch at most once per turn, however many groups
		// touch layers 13 or 10.
		boolean layer13Played = false;
		boolean layer10Played = false;

		for(int group = 0; group < Board.groupCount; ++group) {
			long copy = Board.groupBlocks[group];
			long onLayer10 = Board.groupMasks[group] & Board.pieceMasks[10];
			if(!layer13Played && (Board.groupMasks[group] & Board.pieceMasks[13]) != 0L) {
				KeyDispatcher.dispatchKey(39);
				layer13Played = true;
			}

			if(!layer10Played && (Board.groupMasks[group] & Board.pieceMasks[10]) != 0L) {
				KeyDispatcher.dispatchKey(40);
				layer10Played = true;
			}

			if(onLayer10 == 0L && (Board.groupMasks[group] & Board.pieceMasks[13]) == 0L && (Board.groupMasks[group] & Board.pieceMasks[7]) == 0L && (Board.groupMasks[group] & Board.pieceMasks[15]) == 0L
					&& (Board.groupMasks[group] & Board.pieceMasks[14]) == 0L && (Board.groupMasks[group] & Board.pieceMasks[11]) != 0L) {
			}

			int size = Bits.bitCount64(Board.groupBlocks[group]);
			Counter2.showGroup(group, copy, onLayer10, -1);
			// The largest connected part of the group picks the reward. Six or more cells try
			// layer 16 (action 32), five try layer 9 (24), and four try layer 8 (31). A five-cell
			// group whose part is three or fewer tries a pattern instead.
			if(size > 3 && canGrow) {
				int expanded = Bits.bitCount64(Board.largestGroup(Board.groupBlocks[group]));
				if(expanded > 3) {
					if(expanded >= 6) {
						if(Board.tryPlace(group, -1, 16, 32)) {
							ComboTracker.claimSlot(3);
						}
					} else if(expanded >= 5) {
						if(Board.tryPlace(group, -1, 9, 24)) {
							ComboTracker.claimSlot(2);
							++ScriptRunner.countF;
						}
					} else if(expanded >= 4 && Board.tryPlace(group, -1, 8, 31)) {
						ComboTracker.claimSlot(1);
						++ScriptRunner.countA;
					}
				} else if(size == 5) {
					Board.tryPattern(group, true);
				}
			} else {
				// Groups that do not grow have their cleared cells animated, except layer-12
				// cells.
				BoardEffects.queueMaskAction(Board.groupMasks[group] & Board.pieceMasks[21] & ~Board.pieceMasks[12], 0);
			}

			Counter2.finishGroup(group);
		}

		if(rotated) {
			Board.endTurn(rotated);
		}

		Board.refreshLiberties(true);
		// Pending liberties are applied only when no chain is running. State 14 applies them
		// itself.
		if(Board.focusMask == -1L && Board.liberties != 0L) {
			applyPending();
		}

		if(gameMode == 2) {
			ScriptRunner.execute(ScriptRunner.currentKey(), true);
		}

	}

	/**
	 * Triggers specials touching current liberties in a fixed order: spread from layer 9, capture
	 * layer 8, extend from layer 16, then chain from layer 12. Spread, extend and chain each start
	 * only while no effect target is active (-1).
	 */
	static void applyPending() {
		if(BoardEffects.targetCell == -1L && (Board.pieceMasks[9] & Board.liberties) != 0L) {
			Board.spreadMask(1L << Bits.nextSetBitIndex(Board.pieceMasks[9] & Board.liberties, 0), true);
		}

		Board.processCaptures(Board.pieceMasks[8] & Board.liberties, true);
		if(BoardEffects.targetCell == -1L && (Board.pieceMasks[16] & Board.liberties) != 0L) {
			Board.extendGroup(1L << Bits.nextSetBitIndex(Board.pieceMasks[16] & Board.liberties, 0));
		}

		if(BoardEffects.targetCell == -1L && (Board.pieceMasks[12] & Board.liberties) != 0L) {
			// Inside a chain, layer-12 cells of the focused piece are captured directly. Outside a
			// chain, the lowest such cell becomes the focus and state 14 begins.
			if(state == 14) {
				int group = Board.pieceIndexOf(1L << Bits.nextSetBitIndex(Board.focusMask, 0));
				long cells = Board.pieceMasks[12] & Board.pieceMasks[group] & Board.liberties & ~Board.focusMask;
				if(cells != 0L) {
					Board.processCaptures(cells, true);
				}
			} else if(Board.focusMask == -1L) {
				Board.focusMask = 1L << Bits.nextSetBitIndex(Board.pieceMasks[12] & Board.liberties, 0);
				setState(14);
			}
		}

	}

	static void settleCells() {
		addMatches(Board.pieceMasks[21]);

		for(int cell = 0; cell < 64; ++cell) {
			// In modes 0 and 1, each cleared cell advances `warpTime`, capped at `colorTurn`.
			// Reaching the cap sets `targetReached` and adds to `clearStreak`.
			if((gameMode == 0 || gameMode == 1) && (Board.pieceMasks[21] & 1L << cell) != 0L) {
				Board.warpTime++;
				if(Board.warpTime >= Board.colorTurn) {
					targetReached = true;
					++clearStreak;
					Board.warpTime = Board.colorTurn;
				}
			}

			// Removes cleared cells from every layer except 21 itself. The masking is idempotent,
			// so repeating it per cell leaves the same result.
			for(int layer = 0; layer < Board.arrayLength; ++layer) {
				if(layer != 21) {
					Board.pieceMasks[layer] &= ~Board.pieceMasks[21];
				}
			}
		}

		long cleared = Board.pieceMasks[21];
		Board.search(Board.pieceMasks, cleared, false);
		if(cleared != 0L) {
			// The first roll only defers its outcome as flags. Mode 3 gets a second roll when the
			// first left nothing pending.
			rollSpecial(cleared, false, false, false);
			boolean pending = Board.pendingLayer15 || Board.pendingSpecial || Board.captureFlag || Board.blockerFlag;
			if(gameMode == 3 && !pending) {
				rollSpecial(cleared, false, false, true);
			}
		}

		// Layer 22 keeps the just-cleared cells after layer 21 is emptied for the next turn.
		Board.pieceMasks[22] = Board.pieceMasks[21];
		Board.pieceMasks[21] = 0L;
		if(gameMode == 2) {
			ScriptRunner.execute(ScriptRunner.currentKey(), true);
		}

	}

	/**
	 * Counts all cleared cells toward the totals and script counters, and layer-7 cells toward
	 * their own counters.
	 */
	static final void addMatches(long cells) {
		int count = Bits.bitCount64(cells);
		clearedTotal += count;
		ScriptRunner.countO += count;
		ScriptRunner.countG += count;
		int layer7Count = Bits.bitCount64(Board.pieceMasks[7] & cells);
		ScriptRunner.countB += layer7Count;
		ScriptRunner.countJ += layer7Count;
	}

	static final void addBonus(long cells) {
		int count = Bits.bitCount64(cells);
		ScriptRunner.countQ += count;
		ScriptRunner.countH += count;
		Board.bonusTotal += count;
	}

	static final void addCombo(long cells) {
		int count = Bits.bitCount64(cells);
		ScriptRunner.countN += count;
		ScriptRunner.countM += count;
	}

	static final void addMoves(long cells) {
		Board.movesTotal += Bits.bitCount64(cells);
	}

	static void afterChain() {
	}

	/**
	 * Decides whether a special piece appears among `cells` and returns -1 when nothing is placed
	 * now. It returns 3 for a layer-15 pass or a placed layer-7 piece, 2 for a layer-13 choice, or
	 * `randomPlace`'s result. When `applyNow` is false, the choice is deferred through the Board
	 * flags instead. Mode 1 and mode 0 at level 0 never roll.
	 */
	static int rollSpecial(long cells, boolean overflow, boolean applyNow, boolean second) {
		boolean pending = Board.pendingLayer15 || Board.pendingSpecial || Board.captureFlag || Board.blockerFlag;
		if(gameMode != 1 && (gameMode != 0 || levelNumber > 0)) {
			int chance = 0;
			int occupied = Bits.bitCount64(Board.pieceMasks[10] | Board.pieceMasks[11] | Board.pieceMasks[15] | Board.pieceMasks[14]);
			boolean special = occupied < 15 && Board.movesTotal >= 1;
			if(special && gameMode == 0 && levelNumber < 3) {
				special = false;
			}

			boolean layer13 = !overflow;
			if(layer13 && gameMode == 0 && levelNumber < 1) {
				layer13 = false;
			}

			boolean layer7 = !overflow && Board.bonusTotal >= 1;
			int specialShare = 90;
			if(gameMode == 0) {
				int base;
				if(overflow) {
					int filled = occupied + Bits.bitCount64(Board.pieceMasks[13]);
					base = Math.min(Math.max((levelNumber - 2 - filled) * 1, 0), 50);
				} else {
					int filled = Bits.bitCount64(Board.pieceMasks[7]) + Bits.bitCount64(Board.pieceMasks[13]) + Bits.bitCount64(Board.pieceMasks[14]);
					base = Math.max((levelNumber - filled) * 10, 0);
				}

				chance = Board.scaleScore(base);
				// The chance is divided by twice the sum of extra bonuses, cascade depth and
				// streak. For example, a bonus count of 2, depth 1 and streak 0 give divisor 1,
				// which halves the chance.
				int divisor = Math.max(Board.bonusCount - 1, 0) + (Board.levelNumber - 1) + clearStreak;
				if(divisor > 0) {
					chance /= 2 * divisor;
				}
			} else if(gameMode == 3) {
				if(overflow) {
					return -1;
				}

				if(second) {
					// A mode-3 second roll loses 2 points per layer-7 cell, so 10 or more such
					// cells leave no chance.
					chance = 20 - Bits.bitCount64(Board.pieceMasks[7]) * 2;
					layer13 = false;
				} else {
					chance = 20;
				}

				int divisor = Math.max(Board.bonusCount - 1, 0) + (Board.levelNumber - 1) + clearStreak;
				if(divisor > 0) {
					chance /= 2 * divisor;
				}

				special = false;
			} else if(gameMode == 2) {
				if(ScriptRunner.rate > 0) {
					if(overflow || Bits.bitCount64(Board.pieceMasks[7]) >= 30) {
						return -1;
					}

					chance = ScriptRunner.rate;
					layer13 = false;
					special = false;
				} else if(ScriptRunner.pitch > 0) {
					if(ScriptRunner.specialChance > 0) {
						specialShare = 80;
					}

					chance = ScriptRunner.pitch;
					layer7 = false;
					int divisor = Math.max(Board.bonusCount - 1, 0) + (Board.levelNumber - 1) + clearStreak;
					if(divisor > 0) {
						chance /= 2 * divisor;
					}

					if(overflow) {
						special = true;
						if(ScriptRunner.specialChance > 0) {
							chance = ScriptRunner.specialChance * 3;
						}
					} else if(Bits.bitCount64(Board.pieceMasks[13]) != 0 && (Bits.bitCount64(Board.pieceMasks[15]) != 0 || Bits.bitCount64(Board.pieceMasks[14]) != 0)) {
						if(Bits.bitCount64(Board.pieceMasks[13]) >= 15) {
							layer13 = false;
						}

						special = occupied < 15;
					} else {
						layer13 = true;
						special = false;
						chance = 100;
						clearStreak = 0;
					}
				}
			}

			// Returns before drawing, so a reached target consumes no random numbers.
			if(targetReached) {
				return -1;
			}

			if(chance > 0) {
				if(Bits.nextBoundedInt(100, Board.random) < chance) {
					// A hit while something is already deferred does not stack a second special.
					if(pending) {
						return -1;
					}

					if(Board.shouldPass() && Bits.bitCount64(cells) > 0) {
						if(applyNow) {
							if(Board.pickSquare(Board.rowMask, 15, 56, false, true) != -1) {
								Board.passCooldown++;
								KeyDispatcher.dispatchKey(33);
							}
						} else {
							Board.pendingLayer15 = true;
						}

						return 3;
					}

					// When both kinds are possible, `specialShare` out of 100 favours layer 13
					// over the special piece.
					if(special && layer13) {
						if(Bits.nextBoundedInt(100, Board.random) < specialShare) {
							special = false;
						} else {
							layer13 = false;
						}
					}

					if(!special) {
						int count7 = Bits.bitCount64(Board.pieceMasks[7]);
						int count13 = Bits.bitCount64(Board.pieceMasks[13]);
						// Layer 13 is preferred when it has no more pieces than layer 7 or layer 7
						// is off, and a tie is a coin flip. Counts 2 and 5 pick 13, 6 and 4 pick
						// 7, and 3 and 3 flip.
						boolean pick13 = layer13 && (count13 <= count7 || !layer7) && Bits.bitCount64(cells) > 0;
						if(pick13 && layer7 && count13 == count7) {
							pick13 = Bits.nextBoundedInt(2, Board.random) == 0;
						}

						if(pick13) {
							if(applyNow) {
								Board.pickSquare(cells, 13, 34, false, true);
							} else {
								Board.captureFlag = true;
							}

							return 2;
						}

						if(layer7) {
							if(applyNow) {
								if(Board.pickSquare(cells, 7, -1, false, true) != -1) {
									return 3;
								}
							} else {
								Board.blockerFlag = true;
							}
						}
					} else if(special) {
						if(applyNow) {
							return Board.randomPlace(Board.rowMask);
						}

						Board.pendingSpecial = true;
					}
				} else {
					// A failed roll cancels every deferred flag.
					Board.blockerFlag = false;
					Board.captureFlag = false;
					Board.pendingSpecial = false;
					Board.pendingLayer15 = false;
				}
			}

			return -1;
		}
		return -1;
	}

	static void updateScript() {
		if(gameMode == 2) {
			ScriptRunner.tick();
		}

	}

	static void showClearedCount() {
		// Ten or more cleared cells in the round are shown as a chain count.
		if(clearedTotal > 0 && clearedTotal >= 10) {
			BoardEffects.chainCount = clearedTotal;
			BoardEffects.selectedCell = 0;
		}

	}

	static void updateCountdown() {
		// `fullTime` follows `warpTime` one step per call. Reaching `colorTurn` sets the target
		// and pins both times there.
		if(gameMode == 0 || gameMode == 1) {
			if(Board.fullTime >= Board.colorTurn) {
				targetReached = true;
				++clearStreak;
				Board.warpTime = Board.fullTime = Board.colorTurn;
			} else if(Board.warpTime > 0 && Board.fullTime < Board.warpTime) {
				++Board.fullTime;
			}
		}

	}

	static void clearPending() {
		// Ends the placement animation. The four moving-piece cells are redrawn, their layers
		// emptied and `pending` set to -1 so state 4 stops stepping. The flag makes `finishFrame`
		// re-find groups.
		Board.rotationDone = true;
		Board.pending = -1;
		BoardEffects.drawCellSprite(Bits.nextSetBitIndex(Board.pieceMasks[17], 0));
		BoardEffects.drawCellSprite(Bits.nextSetBitIndex(Board.pieceMasks[18], 0));
		BoardEffects.drawCellSprite(Bits.nextSetBitIndex(Board.pieceMasks[19], 0));
		BoardEffects.drawCellSprite(Bits.nextSetBitIndex(Board.pieceMasks[20], 0));
		Board.pieceMasks[17] = 0L;
		Board.pieceMasks[18] = 0L;
		Board.pieceMasks[19] = 0L;
		Board.pieceMasks[20] = 0L;
		BoardEffects.pendingFlag = true;
		Board.comboActive = true;
	}

	static final void updateTimer() {
		// During a replay the timer is pinned to the value saved by `startReplay`, so it does not
		// run down.
		if(replaying) {
			Board.baseTime = savedTimer;
		}

		if(state != 2 && state != 8) {
			// `tickLimit` is `baseTime` divided by 8, refreshed on multiples of 8. For example,
			// 3841 drops to 3840 and sets `tickLimit` to 480. The next call has `onSecond` true at
			// 3840, so 480 gives `minutes` 8 and message 147.
			boolean onSecond = Board.baseTime % 8 == 0 || replaying;
			Board.baseTime = Math.max(Board.baseTime - 1, 0);
			if(Board.baseTime % 8 == 0 || replaying) {
				Board.tickLimit = Math.max(Board.baseTime / 8, 0);
			}

			Board.warpTime = Board.fullTime = Board.baseTime;
			// Running out while a move is awaited takes the same game-over path as `abort`.
			if(Board.baseTime == 0 && state == 3) {
				ComboTracker.claimSlot(17);
				setSubState(8);
				gameOver = true;
				setState(2);
				KeyDispatcher.dispatchKey(41);
			} else if(onSecond && Board.tickLimit % 60 == 0) {
				int minutes = Board.tickLimit / 60;
				if(minutes > 0) {
					int message = 146;
					if(minutes > 1) {
						message = 147;
					}

					GameController.showText(message, minutes, false, false);
					if(minutes != 5) {
						KeyDispatcher.dispatchKey(33);
					}
				}
			}
		}

	}

	static void startReplay() {
		applyBest();
		// Writes the stored snapshot back into the records before resuming from them, and restores
		// the tracker bits read beforehand once the resume is done.
		long savedAwards = ComboTracker.heldBits;
		savedTimer = Board.baseTime;
		Board.resumeGame(gameMode, true);
		ComboTracker.heldBits = savedAwards;
		replaying = true;
		GameController.setBusy(true);
		GameController.flashMarker = 0;
	}

	static final void refreshView() {
		GameController.flashMarker = -1;
		GameController.setBusy(false);
		BoardEffects.drawCell(cursorX, cursorY);
	}

	static final void spawnNext() {
		boolean toSelection = false;
		boolean scriptDone = false;
		// A free layer-14 slot takes priority over a layer-13 one. In mode 0 a layer-13 slot goes
		// straight to `selectCell` and returns before clean rounds are counted.
		int layer13Branch = Board.findFreeSlot(13);
		int layer14Branch = Board.findFreeSlot(14);
		if(!targetReached && (layer14Branch != -1 || layer13Branch != -1)) {
			if(layer14Branch != -1) {
				PlayScreen.level = layer14Branch;
				toSelection = true;
				if(gameMode == 2) {
					puzzleFailed = true;
				}
			} else if(layer13Branch != -1) {
				if(gameMode == 0) {
					selectCell(layer13Branch);
					return;
				}

				toSelection = true;
				PlayScreen.level = layer13Branch;
				if(gameMode == 2) {
					puzzleFailed = true;
				}
			}
		} else {
			// Otherwise the round is closed. The hint, script and score submission must run before
			// `resetRound` zeroes the totals they read.
			showHint();
			if(gameMode == 2) {
				scriptDone = ScriptRunner.tryExecute();
			}

			ScriptRunner.resetCounters();
			int stage = Math.max(0, Board.levelNumber);
			Counter2.submitScore(roundScore, clearedTotal, stage, Board.roundBonus);
			Counter2.showScore(roundScore, clearedTotal, stage, Board.roundBonus);
			resetRound();
			// A snapshot is kept only in modes 0 and 1, with the target unreached and a high
			// enough score, unless `forceSnapshot` is set.
			if(!targetReached && gameMode != 2 && gameMode != 3 && (forceSnapshot || Board.score >= 30)) {
				applyState();
			} else {
				replaying = false;
			}

			Board.score = 0;
			ComboTracker.fireNext(false, false);
			ActionHandler.save(gameMode, false, false);
		}

		// A round without a combo counts as clean, and clean rounds claim tracker slots 9 at one
		// and 10 at five.
		if(!Board.comboActive) {
			Board.cleanRounds++;
		}

		if(Board.cleanRounds >= 1) {
			ComboTracker.claimSlot(9);
		}

		if(Board.cleanRounds >= 5) {
			ComboTracker.claimSlot(10);
		}

		if(toSelection) {
			setState(8);
		} else if(!scriptDone) {
			setState(3);
		}

	}

	static void onSelect() {
		// A search depth of 0 goes to state 8. A single layer-13 piece with no layer-14 pieces is
		// cleared at once. Otherwise the counters grow in state 15.
		if(Board.searchDepth == 0) {
			setState(8);
		} else if(Bits.bitCount64(Board.pieceMasks[13]) == 1 && Board.pieceMasks[14] == 0L) {
			Board.pieceMasks[21] |= 1L << PlayScreen.level;
			BoardEffects.applyAction(PlayScreen.level, 28, 0);
			BoardEffects.cellLocks[PlayScreen.level] = -1;
			setState(7);
		} else {
			BoardEffects.applyAction(PlayScreen.level, 28, 0);
			BoardEffects.cellLocks[PlayScreen.level] = -1;
			setState(15);
		}

	}

	static final void finishTurn() {
		if(gameMode == 0 || gameMode == 1) {
			// A pending restart keeps the same level. Otherwise the level rises, capped at 99, and
			// the timer is set up for it. At 98 it becomes 99, and the next-level message is then
			// skipped.
			if(!Board.pendingRestart) {
				Counter2.recordLevel(levelNumber);
				levelNumber = Math.min(levelNumber + 1, 99);
				levelAdvanced = true;
				Board.setupTimer(gameMode, levelNumber, false);
			}

			Counter2.displayedScore = Counter2.score;
			Board.pendingRestart = false;
			if(levelNumber < 99) {
				GameController.showText(141, Math.min(levelNumber + 1, 99), true, false);
			}

			clearStreak = 0;
			Bits.fillInt(BoardEffects.moves, 0);
			Bits.fillInt(BoardEffects.delays, 0);
		}

		// Recentres the cursor at (3, 3), cell 27, for the new level.
		cursorY = 3;
		cursorX = 3;
		BoardEffects.drawCell(cursorX, cursorY);
		if(gameMode != 2) {
			GameController.startLevel();
			GameController.setMode(13);
		} else if(gameMode == 2) {
			ScriptRunner.execute(ScriptRunner.currentKey(), true);
		}

		Board.levelPending = false;
		ActionHandler.save(gameMode, false, false);
	}

	static void selectCurrent() {
		showSelection(PlayScreen.level);
	}

	static void showSelection(int cell) {
		selectionShown = true;
		BoardEffects.applyActionToMask(Board.pieceMasks[13], 27, 0);
		// Membership in layer 14 picks action 58 instead of 52 for the selected cell.
		if((Board.pieceMasks[14] & 1L << cell) == 0L) {
			BoardEffects.applyAction(cell, 52, 0);
		} else {
			BoardEffects.applyAction(cell, 58, 0);
		}

	}

	static void checkProgress() {
		if(stateTicks == 0) {
			selectCurrent();
		}

		// Key 42 fires at once for a layer-14 cell, otherwise at the tick given by the config
		// entry. After 32 ticks, once effects are idle, the game-over phase starts.
		if(stateTicks == 0 && (Board.pieceMasks[14] & 1L << PlayScreen.level) != 0L) {
			KeyDispatcher.dispatchKey(42);
		} else if(stateTicks == Config.cellBaseX[29]) {
			KeyDispatcher.dispatchKey(42);
		}

		if(stateTicks >= 32 && BoardEffects.canAcceptInput()) {
			setSubState(8);
			gameOver = true;
			setState(2);
		}

	}

	static void resetViews() {
		BoardEffects.drawEdgeHighlights(true, true);
		KeyState.resetAxes();
		KeyState.mapAxis(2);
	}

	/**
	 * Ends the game through sub-state 8, then state 2, the same path as a timer run-out.
	 */
	static void abort() {
		BoardEffects.refreshOverlay();
		setSubState(8);
		gameOver = true;
		setState(2);
	}

	static void applyState() {
		// Each mode owns one slice of the records, `snapshotSize` bytes starting at `snapshotBase
		// + gameMode * snapshotSize`.
		int base = ActionHandler.snapshotBase + gameMode * ActionHandler.snapshotSize;

		for(int index = 0; index < ActionHandler.snapshotSize; ++index) {
			snapshot[index] = ActionHandler.records[base + index];
		}

		if(replaying) {
			refreshView();
		}

		replaying = false;
		// Marks the snapshot as usable by soft-key action 3, which calls `startReplay`.
		snapshotReady = true;
		KeyState.mapAxis(3);
		ComboTracker.claimSlot(21);
	}

	static void applyBest() {
		int base = ActionHandler.snapshotBase + gameMode * ActionHandler.snapshotSize;

		for(int index = 0; index < ActionHandler.snapshotSize; ++index) {
			ActionHandler.records[base + index] = snapshot[index];
		}

	}

	static void resume() {
		resetViews();
		// A live move invalidates the snapshot until `spawnNext` takes a new one.
		snapshotReady = false;
	}

	static final void selectCell(int cell) {
		PlayScreen.level = cell;
		BoardEffects.applyAction(PlayScreen.level, 35, 0);
		BoardEffects.startIcon(PlayScreen.level, 3, false, -1);
		// State 9 starts the level at this cell after 8 ticks.
		setState(9);
	}

	static final void growCounters() {
		// Runs every fourth tick until `growStep` reaches 10, so five rounds of 2. Cooldowns rise
		// by 2 and are capped at 19, so 18 becomes 19. Layer-13 cells get action 34 on the last
		// round.
		if(growStep < 10 && stateTicks % 4 == 0) {
			growStep = Math.min(19, growStep + 2);

			for(int cell = Bits.nextSetBitIndex(Board.pieceMasks[13], 0); cell != -1; cell = Bits.nextSetBitIndex(Board.pieceMasks[13], cell + 1)) {
				if(Board.cooldowns[cell] < 19 && (Board.pieceMasks[21] & 1L << cell) == 0L) {
					Board.cooldowns[cell] = Math.min(19, Board.cooldowns[cell] + 2);
					BoardEffects.startIcon(cell, 1, true, 0);
					if(growStep == 10) {
						BoardEffects.applyAction(cell, 34, 0);
					}
				}
			}

			for(int cell = Bits.nextSetBitIndex(Board.pieceMasks[14], 0); cell != -1; cell = Bits.nextSetBitIndex(Board.pieceMasks[14], cell + 1)) {
				if(Board.cooldowns[cell] < 19 && (Board.pieceMasks[21] & 1L << cell) == 0L) {
					Board.cooldowns[cell] = Math.min(19, Board.cooldowns[cell] + 2);
					BoardEffects.startIcon(cell, 0, true, 0);
				}
			}
		}

	}

	static final void settleAll() {
		// Rebuilds the board from empty. Mode 0 from level 3 adds one layer-7 piece, and a second
		// when `Bits.nextRandom(100)` is below 30.
		Bits.fillLong(Board.pieceMasks, 0L);
		Board.search(Board.pieceMasks, -1L, false);
		if(Board.levelPending) {
			Board.setupTimer(gameMode, ScriptRunner.slot, true);
		}

		if(gameMode == 0 && levelNumber >= 3) {
			Board.pickSquare(Board.fullBoard, 7, -1, false, true);
			if(Bits.nextRandom(100) < 30) {
				Board.pickSquare(Board.fullBoard, 7, -1, false, true);
			}
		}

		// Places the layer counts recorded by `setState(2)` again.
		Board.applyRepeated(8, Board.countLayer8, 31);
		Board.applyRepeated(9, Board.countLayer9, 24);
		Board.applyRepeated(12, Board.countLayer12, 26);
		Board.applyRepeated(16, Board.countLayer16, 32);
		BoardEffects.elapsedTime = 0L;
		GameController.lineIndex = 0;
	}

	static final void showHint() {
		// Adds 5 to the score for each cascade level beyond the first.
		Board.score += Math.max(Board.levelNumber - 1, 0) * 5;
		if(gameMode != 2 && Board.score >= (short)"\012\024\036".charAt(0) && !targetReached) {
			int tier = 0;

			// The tier is the last threshold index the score exceeds, stopping at the first one it
			// does not. Scores at or above the first threshold reach this point, so tier 0 is the
			// minimum.
			for(int index = 0; index < "\012\024\036".length() && Board.score > (short)"\012\024\036".charAt(index); ++index) {
				tier = index;
			}

			int length = hintTexts[tier].length();
			char text = hintTexts[tier].charAt(0);
			if(length > 1) {
				// Entries longer than one character give a random character as the message id.
				text = hintTexts[tier].charAt(Bits.nextRandom(length));
			}

			GameController.showText(text, -1, false, true);
		}

	}
}

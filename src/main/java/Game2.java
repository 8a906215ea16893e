public class Game2 {
	static boolean forceSnapshot = false;
	static int subStateTicks;
	static boolean gameOver;
	static boolean puzzleFailed;
	static int levelNumber;
	static int state = -1;
	static int subState;
	static int stateTicks;
	static int gameMode = -1;
	static boolean targetReached = false;
	static int clearStreak;
	static boolean freshStart = true;
	static int clearedTotal = 0;
	static int roundScore = 0;
	static boolean settleFlag;
	static boolean[] optionFlags = new boolean[4];
	static boolean[] enabledOptions = new boolean[4];
	static long seed;
	static int cursorX;
	static int cursorY;
	static boolean moveMade;
	static boolean menuFlag;
	static boolean replaying;
	static byte[] snapshot = new byte[1024];
	static boolean snapshotReady;
	static long revealMask;
	static boolean levelAdvanced;
	static boolean chainStarted;
	static int growStep;
	static boolean selectionShown;
	static final String[] hintTexts = new String[] {
		"", "", ""
	};
	public static final int COUNT = "".length();
	public static final int LAST_INDEX = Game2.COUNT - 1;
	static int savedTimer;

	static void init() {
	}

	static void initGame() {
		Board.startGroup();
		Counter2.init();
		FloatingText.init();
		GameController.init();
		ScriptRunner.init();
		ComboTracker.init();
		BoardRenderer.init();
		BoardEffects.init();
		DirtyRects.init();
		PlayerPanel.preIcons();
		Level.init();
		for (int cell = 0; cell < 64; cell++) {
			BoardEffects.flashTimer[cell] = -1;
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
		resetFields();
		Board.reset();
		ScriptRunner.reset();
		BoardEffects.reset();
		DirtyRects.reset();
		FloatingText.reset();
		ComboTracker.reset();
		Achievements.reset();
		Counter2.reset();
		GameController.reset();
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
		seed = System.currentTimeMillis();
		Board.random.setSeed(seed);
		moveMade = false;
		roundScore = 0;
		replaying = false;
		snapshotReady = false;
		gameOver = false;
		TextRenderer.reset();
		Bits.fillBytes(snapshot, (byte)0);
		chainStarted = false;
		growStep = 0;
		Counter.pending = 0;
		selectionShown = false;
	}

	static void resetRound() {
		roundScore = 0;
		clearStreak = 0;
		moveMade = false;
		clearedTotal = 0;
		Board.stage = 1;
		Board.bonusCount = 0;
		Counter2.elapsed = 0L;
	}

	static void tick() {
		if(ComboTracker.process(true, false)) {
			return;
		}

		BoardEffects.beginFrame();
		updateScript();
		BoardEffects.animate();
		Board.resolveCandidates();
		if(state == 3) {
			showClearedCount();
			if(Board.branchCount == 0 && targetReached) {
				setState(2);
			} else {
				ComboTracker.updateIdle();
			}
		} else if(state == 4) {
			if(Board.rotation != -1) {
				if(Board.speedLevel < 0 && !replaying) {
					Board.rotation += BoardRenderer.rotateStep;
				} else {
					Board.rotation += BoardRenderer.rotateStep / 2;
				}
			}

			if(Math.abs(Board.rotation) > BoardRenderer.rotateLimit) {
				clearPending();
				finishFrame(true);
			}

			long held = Board.layers[17] | Board.layers[18] | Board.layers[19] | Board.layers[20];
			for(int cell = Bits.nextSetBit(held, 0); cell != -1; cell = Bits.nextSetBit(held, cell + 1)) {
				BoardEffects.releaseCell(cell);
			}
		} else if(state == 14) {
			int chainIndex = Bits.nextSetBit(Board.chainCell, 0);
			if(stateTicks == 0) {
				BoardEffects.playEffect(chainIndex, 59, 0);
				growStep = 0;
			} else if(stateTicks % 4 == 0) {
				int strength = 16384 * Math.min(5, stateTicks / 4 + 1);
				long targets = Board.layers[Board.getGroupIndex(1L << chainIndex)] & ~(Board.lockedMask | Board.layers[14]);

				for(int cell = Bits.nextSetBit(targets, 0); cell != -1; cell = Bits.nextSetBit(targets, cell + 1)) {
					long cellMask = 1L << cell;
				}
			}

			growCounters();
			if(!chainStarted && Board.layers[59] == 0L) {
				Board.markCells(Board.chainCell, false);
				chainStarted = true;
			}

			if(BoardEffects.chainFinished()) {
				Board.chainCell = -1L;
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

			if(BoardEffects.isIdle() && BoardEffects.animsDone() && Board.animMask == 0L && state == 7) {
				addMoves((long)Bits.bitCount(Board.layers[21] & Board.layers[13]));
				Board.removeCells(Board.layers[21]);
				Board.refresh();
				settleCells();
				Board.fillGroups(Board.layers, true);
				if(Board.branchCount == 0) {
					if(Board.pendingLayer13) {
						Board.fillRegion(13);
					}

					if(Board.pendingLayer7) {
						Board.fillRegion(7);
					}
				}

				setState(6);
			}
		} else if(state == 6) {
			if(BoardEffects.settled) {
				for(int cell = 63; cell >= 0; --cell) {
					BoardEffects.moveTimers[cell] = 0;
					BoardEffects.moveOffsets[cell] = 0;
					BoardEffects.scaleTimers[cell] = 0;
					BoardEffects.fadeTimers[cell] = 0;
					BoardEffects.spinTimers[cell] = 0;
					BoardEffects.glowTimers[cell] = 0;
					Board.lightNibble[cell] = 0;
				}

				if(Board.branchCount == 0) {
					Board.layers[21] = 0L;
				} else {
					++Board.stage;
				}

				KeyDispatcher.play(9);
				updateBoard();
			}
		} else if(state == 2) {
			processPhase();
		} else if(state == 8) {
			checkProgress();
		} else if(state == 9) {
			if(stateTicks >= 8) {
				PlayScreen.open(PlayScreen.activeRegion);
			}
		} else if(state == 11) {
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

			if(stateTicks >= 8 && TextRenderer.pendingText.length() == 0) {
				ScriptRunner.advance();
			}
		} else if(state == 13) {
			if(stateTicks == 4) {
				KeyDispatcher.play(53);
			}

			if(stateTicks >= 8 && BufferLimits.remaining <= 0 && Board.branchCollapsed) {
				if(Board.pendingIndex != -1) {
					Board.spawnOnLayer(1L << Board.pendingIndex, 12, 54, true, true);
					Board.pendingIndex = -1;
				}

				Board.collapseFlag = false;
				Board.branchCollapsed = false;
				ComboTracker.unlock(26);
				Board.reserve -= 2;
				Board.repeatCount = 1;
				GameController.clearMessages();
				spawnNext();
			}
		} else if(state == 15) {
			boolean done = false;
			if(growStep < 6 && stateTicks % 3 == 0) {
				done = true;
				++growStep;

				for(int cell = Bits.nextSetBit(Board.layers[13], 0); cell != -1; cell = Bits.nextSetBit(Board.layers[13], cell + 1)) {
					if(cell != PlayScreen.activeRegion) {
						if(Board.cellLevel[cell] < 19 && (Board.layers[21] & 1L << cell) == 0L) {
							++Board.cellLevel[cell];
							BoardEffects.bumpCell(cell, 1, true, 0);
							if(growStep == 6) {
								BoardEffects.playEffect(cell, 34, 0);
							}

							done = false;
						}
					} else {
						Board.layers[21] |= 1L << cell;
						BoardEffects.playEffect(cell, 28, 0);
					}
				}

				int cell = Bits.nextSetBit(Board.layers[14], 0);
				while(cell != -1) {
					if(Board.cellLevel[cell] < 19 && (Board.layers[21] & 1L << cell) == 0L) {
						++Board.cellLevel[cell];
					}

					BoardEffects.bumpCell(cell, 0, true, 0);
					cell = Bits.nextSetBit(Board.layers[14], cell + 1);
					done = false;
				}

				if(done) {
					setState(7);
				}
			}

			if(growStep >= 6 || done) {
				setState(7);
				Board.roundNeedsReset = true;
				++clearStreak;
			}
		}

		if(gameMode != 2) {
			Counter2.update();
		}

		BoardEffects.endFrame();
		if(gameMode == 3) {
			updateTimer();
		}

		++stateTicks;
	}

	static boolean processPhase() {
		++subStateTicks;
		if(stateTicks % 2 == 0) {
			GameController.highlight = Math.max(GameController.highlight - 1, 0);
		}

		if(subState == 7) {
			if(gameMode == 2) {
				setSubState(4);
				KeyDispatcher.play(44);
			} else if(TextRenderer.pendingText.length() == 0) {
				setSubState(8);
			}
		} else if(subState == 8) {
			if(GameController.animFrame == 12) {
				setSubState(4);
				KeyDispatcher.play(44);
			}
		} else if(subState == 4) {
			BoardEffects.updateCursor();
			if(subStateTicks == 4) {
				setSubState(6);
				Achievements.award(3L);
			} else if(gameMode != 3 && !gameOver || gameMode == 3 && gameOver && !selectionShown) {
				BoardEffects.drawIntro();
			}
		} else if(subState == 6) {
			if(subStateTicks == 16) {
				setSubState(5);
			}
		} else if(subState == 5) {
			if(subStateTicks == "".length()) {
				restartPhase();
			}
		} else if(subState == 0) {
			if(subStateTicks == 0) {
				BoardEffects.fade = 0;
			}

			BoardEffects.fade += 3;
			if(Cursor.position < Cursor.openLimit) {
				Cursor.position += Cursor.openStep;
			} else if(BoardEffects.fade >= 100 && Counter.pending == 0 && Counter.mode != 3) {
				if(Board.levelPending || (gameMode != 2 || ScreenRenderer.resumePending) && (gameMode != 3 || ScreenRenderer.resumePending)) {
					setSubState(1);
				}

				if(ScreenRenderer.resumePending) {
					GameState.setPaused(false);
					if(gameMode == 2) {
						Bits.fillLongs(Board.layers, 0L);
						Board.markLayers(Board.layers, -1L, false);
						ScriptRunner.sync(ScriptRunner.current(), false);
					}

					ScreenRenderer.resumePending = false;
				}
			}
		} else if(subState == 1) {
			BoardEffects.fade += 2;
			if(Cursor.position > Cursor.closeLimit) {
				Cursor.position -= Cursor.closeStep;
				if(Cursor.position < Cursor.closeLimit) {
					Cursor.position = Cursor.closeLimit;
				}
			} else {
				setSubState(2);
			}
		} else if(subState == 2) {
			if(subStateTicks == "".length()) {
				setSubState(3);
				KeyDispatcher.play(43);
			}
		} else if(subState == 3) {
			GameController.highlight = Math.min(GameController.highlight + 1, Board.repeatCount);
			BoardEffects.updateCursor();
			if(subStateTicks == 4) {
				setSubState(9);
			}
		} else if(subState == 9) {
			boolean finished = false;
			if(Board.layers[12] != 0L && revealMask != 0L) {
				if(subStateTicks % 5 == 0 || Board.layers[12] == revealMask) {
					int cell = Bits.bitIndex(revealMask);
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
				KeyDispatcher.play(6);
			}
		}

		if(subStateTicks == -1) {
			subStateTicks = 0;
		}

		return true;
	}

	static void restartPhase() {
		setSubState(0);
		if(gameOver) {
			gameOver = false;
			Achievements.recordResult(gameMode, puzzleFailed);
		}

	}

	static void finishFrame(boolean rotated) {
		if(BoardEffects.rotationPending) {
			BoardEffects.rotationPending = false;
			Board.fillGroups(Board.layers, true);
		}

		applyTurn(rotated);
		if(Board.branchCount == 0) {
			updateBoard();
		} else {
			BoardEffects.startChain(1, 0, -1);
			if(Board.chainCell == -1L) {
				setState(7);
			} else {
				setState(14);
			}
		}
	}

	static void updateBoard() {
		if(Board.branchCount == 0) {
			Board.populateGrid();
			Board.refillGrid();
			if(targetReached) {
				Board.pendingSpecial = false;
				Board.pendingLayer15 = false;
			}

			if(Board.pendingSpecial) {
				Board.spawnSpecial(Board.blockMask);
				Board.pendingSpecial = false;
			}

			if(Board.pendingLayer15 && Board.spawnOnLayer(Board.blockMask, 15, 56, false, true) != -1) {
				Board.specialsSpawned++;
				Board.pendingLayer15 = false;
				KeyDispatcher.play(33);
			}

			if(Board.overflowed) {
				rollSpecial(Board.spawnMask, true, false, false);
			}

			Board.applyOverflow(Board.overflowed);
			if(Board.branchCollapsed) {
				setState(13);
			} else {
				spawnNext();
				Board.endRound(false);
			}
		} else {
			finishFrame(false);
		}
	}

	static void setState(int newState) {
		if(state == 2) {
			targetReached = false;
		}

		switch(newState) {
		case 2:
			Board.countLayer8 = Bits.bitCount(Board.layers[8]);
			Board.countLayer9 = Bits.bitCount(Board.layers[9]);
			Board.countLayer12 = Bits.bitCount(Board.layers[12]);
			Board.countLayer16 = Bits.bitCount(Board.layers[16]);
			setSubState(7);
			break;
		case 3:
			ComboTracker.process(false, false);
			break;
		case 6:
			settleFlag = false;
			BoardEffects.settled = false;
			break;
		case 7:
			if(Board.branchCount != 0 && state != 14) {
				afterChain();
			}
			break;
		case 13:
			Board.prepareBranch();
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
		stateTicks = -1;
	}

	static void setSubState(int newSubState) {
		subState = newSubState;
		subStateTicks = -1;
		if(subState == 7) {
			if(gameMode == 3 && !selectionShown) {
				GameController.showMessage(148, -1, true, false);
			} else if(gameOver) {
				GameController.showMessage(138, -1, true, false);
			} else {
				GameController.showMessage(140, -1, true, true);
				KeyDispatcher.play(41);
				GameController.messageStyle = 3;
				GameController.messageTimer = -1;
			}
		} else if(subState == 8) {
			GameController.textSpeed = 8;
			BoardEffects.highlightMask = 0L;
			BoardEffects.highlightIndex = -1;
		} else if(subState == 4) {
			BoardEffects.highlightMask = 0L;
			BoardEffects.highlightIndex = -1;
			BoardEffects.updateCursor();
		} else if(subState == 0) {
			if(Board.levelPending) {
				KeyDispatcher.play(47);
			}
		} else if(subState == 3) {
			if(!Board.retryLevel || Board.levelPending) {
				settleAll();
			}
		} else if(subState == 9) {
			revealMask = Board.layers[12];
		} else if(subState == 5) {
			Board.progress = 0;
			Board.displayProgress = 0;
		}

	}

	static boolean isGameRunning() {
		return state == 3;
	}

	static boolean moveCursor(boolean changed) {
		int oldX = cursorX;
		int oldY = cursorY;
		if((GameState.keys & 16384) != 0 || GameState.isRepeating(16384, 5)) {
			if(cursorY > 0) {
				--cursorY;
				changed = true;
			} else {
				cursorY = 6;
				changed = true;
			}
		} else if((GameState.keys & 32768) != 0 || GameState.isRepeating(32768, 5)) {
			if(cursorY < 6) {
				++cursorY;
				changed = true;
			} else {
				cursorY = 0;
				changed = true;
			}
		}

		if((GameState.keys & 4096) != 0 || GameState.isRepeating(4096, 5)) {
			if(cursorX > 0) {
				--cursorX;
				changed = true;
			} else {
				cursorX = 6;
				changed = true;
			}
		} else if((GameState.keys & 8192) != 0 || GameState.isRepeating(8192, 5)) {
			if(cursorX < 6) {
				++cursorX;
				changed = true;
			} else {
				cursorX = 0;
				changed = true;
			}
		}

		if((GameState.keys & 65536) != 0 && isGameRunning()) {
			tryMove(cursorY * 8 + cursorX, false);
		}

		BoardEffects.setCursor(oldX, oldY);
		return changed;
	}

	static void handleInput() {
		if(!replaying && state != 2 && state != 8 && state != 9 && moveCursor(false)) {
		}

		if((GameState.keys & 8388608) != 0) {
			handleSoftKey(1);
		}

		if((GameState.keys & 4194304) != 0) {
			handleSoftKey(0);
		}

	}

	static void handleSoftKey(int side) {
		for(int slot = 0; slot < 2; ++slot) {
			int action = KeyState.softKeys[slot];
			if(action != -1 && "".charAt(action) == side) {
				if(action == 3) {
					if(snapshotReady) {
						startReplay();
					}
				} else if(action == 2) {
					if(state == 2) {
						KeyDispatcher.playForced(1, true);
						GameState.show(14, false);
					} else {
						Achievements.openMenu(gameMode);
					}
				}
			}
		}

	}

	static void tryMove(int position, boolean replay) {
		if(replay || Board.rotateAt(position, true, Board.layers, true)) {
			moveMade = true;
			if(!replay) {
				Board.moveNumber++;
				if(Board.moveNumber >= 2) {
					ComboTracker.unlock(9);
				}

				seed = System.currentTimeMillis();
				ActionHandler.moveMarker(gameMode, false, false);
				resume();
			}

			Board.random.setSeed(seed);
			setState(4);
			Board.rotation = 0;
			if(Board.cleanRounds > 0) {
				Board.speedLevel = -1;
			} else {
				Board.speedLevel = Math.max(-1, Board.speedLevel - 1);
			}

		}
	}

	static void applyTurn(boolean rotated) {
		FloatingText.clear();
		long mask = 0L;
		boolean canGrow = levelAdvanced || gameMode == 3 || gameMode == 2;
		Board.lockedMask = 0L;
		Bits.fillInts(Counter2.groupMarks, -1);

		for(int group = 0; group < Board.branchCount; ++group) {
			Board.layers[21] |= Board.groups[group];
			Board.groupCopies[group] = Board.groups[group];
		}

		if(Board.branchCount > 0) {
			long hit = Board.layers[21] & Board.layers[13];

			for(int cell = Bits.nextSetBit(hit, 0); cell != -1; cell = Bits.nextSetBit(hit, cell + 1)) {
				Board.clearLayerBit(13, cell);
			}
		}

		if(gameMode == 2) {
			ScriptRunner.prepareTurn();
		}

		boolean layer13Played = false;
		boolean layer10Played = false;

		for(int group = 0; group < Board.branchCount; ++group) {
			long copy = Board.groupCopies[group];
			long onLayer10 = Board.groups[group] & Board.layers[10];
			if(!layer13Played && (Board.groups[group] & Board.layers[13]) != 0L) {
				KeyDispatcher.play(39);
				layer13Played = true;
			}

			if(!layer10Played && (Board.groups[group] & Board.layers[10]) != 0L) {
				KeyDispatcher.play(40);
				layer10Played = true;
			}

			if(onLayer10 == 0L && (Board.groups[group] & Board.layers[13]) == 0L && (Board.groups[group] & Board.layers[7]) == 0L && (Board.groups[group] & Board.layers[15]) == 0L
					&& (Board.groups[group] & Board.layers[14]) == 0L && (Board.groups[group] & Board.layers[11]) != 0L) {
			}

			int size = Bits.bitCount(Board.groupCopies[group]);
			Counter2.showGroup(group, copy, onLayer10, -1);
			if(size > 3 && canGrow) {
				int expanded = Bits.bitCount(Board.expandGroup(Board.groupCopies[group]));
				if(expanded > 3) {
					if(expanded >= 6) {
						if(Board.spawnFromGroup(group, -1, 16, 32)) {
							ComboTracker.unlock(3);
						}
					} else if(expanded >= 5) {
						if(Board.spawnFromGroup(group, -1, 9, 24)) {
							ComboTracker.unlock(2);
							++ScriptRunner.bigSpawns;
						}
					} else if(expanded >= 4 && Board.spawnFromGroup(group, -1, 8, 31)) {
						ComboTracker.unlock(1);
						++ScriptRunner.smallSpawns;
					}
				} else if(size == 5) {
					Board.bonusGroup(group, true);
				}
			} else {
				BoardEffects.popCells(Board.groups[group] & Board.layers[21] & ~Board.layers[12], 0);
			}

			Counter2.finishGroup(group);
		}

		if(rotated) {
			Board.finalizeGroups(rotated);
		}

		Board.settle(true);
		if(Board.chainCell == -1L && Board.liberties != 0L) {
			applyPending();
		}

		if(gameMode == 2) {
			ScriptRunner.sync(ScriptRunner.current(), true);
		}

	}

	static void applyPending() {
		if(BoardEffects.activeMask == -1L && (Board.layers[9] & Board.liberties) != 0L) {
			Board.detonate(1L << Bits.nextSetBit(Board.layers[9] & Board.liberties, 0), true);
		}

		Board.triggerCells(Board.layers[8] & Board.liberties, true);
		if(BoardEffects.activeMask == -1L && (Board.layers[16] & Board.liberties) != 0L) {
			Board.sweep(1L << Bits.nextSetBit(Board.layers[16] & Board.liberties, 0));
		}

		if(BoardEffects.activeMask == -1L && (Board.layers[12] & Board.liberties) != 0L) {
			if(state == 14) {
				int group = Board.getGroupIndex(1L << Bits.nextSetBit(Board.chainCell, 0));
				long cells = Board.layers[12] & Board.layers[group] & Board.liberties & ~Board.chainCell;
				if(cells != 0L) {
					Board.triggerCells(cells, true);
				}
			} else if(Board.chainCell == -1L) {
				Board.chainCell = 1L << Bits.nextSetBit(Board.layers[12] & Board.liberties, 0);
				setState(14);
			}
		}

	}

	static void settleCells() {
		addMatches(Board.layers[21]);

		for(int cell = 0; cell < 64; ++cell) {
			if((gameMode == 0 || gameMode == 1) && (Board.layers[21] & 1L << cell) != 0L) {
				Board.progress++;
				if(Board.progress >= Board.target) {
					targetReached = true;
					++clearStreak;
					Board.progress = Board.target;
				}
			}

			for(int layer = 0; layer < Board.arrayLength; ++layer) {
				if(layer != 21) {
					Board.layers[layer] &= ~Board.layers[21];
				}
			}
		}

		long cleared = Board.layers[21];
		Board.markLayers(Board.layers, cleared, false);
		if(cleared > 0L) {
			rollSpecial(cleared, false, false, false);
			boolean pending = Board.pendingLayer15 || Board.pendingSpecial || Board.pendingLayer13 || Board.pendingLayer7;
			if(gameMode == 3 && !pending) {
				rollSpecial(cleared, false, false, true);
			}
		}

		Board.layers[22] = Board.layers[21];
		Board.layers[21] = 0L;
		if(gameMode == 2) {
			ScriptRunner.sync(ScriptRunner.current(), true);
		}

	}

	static final void addMatches(long cells) {
		int count = Bits.bitCount(cells);
		clearedTotal += count;
		ScriptRunner.cleared += count;
		ScriptRunner.clearedAll += count;
		int layer7Count = Bits.bitCount(Board.layers[7] & cells);
		ScriptRunner.clearedLayer7 += layer7Count;
		ScriptRunner.clearedLayer7All += layer7Count;
	}

	static final void addBonus(long cells) {
		int count = Bits.bitCount(cells);
		ScriptRunner.bonus += count;
		ScriptRunner.bonusAll += count;
		Board.bonusTotal += count;
	}

	static final void addCombo(long cells) {
		int count = Bits.bitCount(cells);
		ScriptRunner.combos += count;
		ScriptRunner.combosAll += count;
	}

	static final void addMoves(long cells) {
		Board.movesTotal += Bits.bitCount(cells);
	}

	static void afterChain() {
	}

	static int rollSpecial(long cells, boolean overflow, boolean applyNow, boolean second) {
		boolean pending = Board.pendingLayer15 || Board.pendingSpecial || Board.pendingLayer13 || Board.pendingLayer7;
		if(gameMode != 1 && (gameMode != 0 || levelNumber > 0)) {
			int chance = 0;
			int penalty = 0;
			int occupied = Bits.bitCount(Board.layers[10] | Board.layers[11] | Board.layers[15] | Board.layers[14]);
			boolean special = occupied < 15 && Board.movesTotal >= 1;
			if(special && gameMode == 0 && levelNumber < 3) {
				special = false;
			}

			boolean layer13 = !overflow;
			if(layer13 && gameMode == 0 && levelNumber < 1) {
				layer13 = false;
			}

			boolean layer7 = !overflow && Board.bonusTotal >= 1;
			int enabled = 1;
			int specialShare = 90;
			if(gameMode == 0) {
				int extra = 0;
				int base;
				if(overflow) {
					int filled = occupied + Bits.bitCount(Board.layers[13]);
					base = Math.min(Math.max((levelNumber - 2 - filled) * 1, 0), 50);
				} else {
					int filled = Bits.bitCount(Board.layers[7]) + Bits.bitCount(Board.layers[13]) + Bits.bitCount(Board.layers[14]);
					base = Math.max((levelNumber - filled) * 10, 0);
				}

				chance = Board.scaleChance(base);
				int divisor = Math.max(Board.bonusCount - 1, 0) + (Board.stage - 1) + clearStreak;
				if(divisor > 0) {
					chance /= 2 * divisor;
				}
			} else if(gameMode == 3) {
				if(overflow) {
					return -1;
				}

				if(second) {
					chance = 20 - Bits.bitCount(Board.layers[7]) * 2;
					layer13 = false;
				} else {
					chance = 20;
				}

				int divisor = Math.max(Board.bonusCount - 1, 0) + (Board.stage - 1) + clearStreak;
				if(divisor > 0) {
					chance /= 2 * divisor;
				}

				special = false;
			} else if(gameMode == 2) {
				if(ScriptRunner.forcedChance > 0) {
					if(overflow || Bits.bitCount(Board.layers[7]) >= 30) {
						return -1;
					}

					chance = ScriptRunner.forcedChance;
					layer13 = false;
					special = false;
					int extra = 0;
				} else if(ScriptRunner.spawnChance > 0) {
					if(ScriptRunner.specialChance > 0) {
						specialShare = 80;
					}

					chance = ScriptRunner.spawnChance;
					layer7 = false;
					int divisor = Math.max(Board.bonusCount - 1, 0) + (Board.stage - 1) + clearStreak;
					if(divisor > 0) {
						chance /= 2 * divisor;
					}

					if(overflow) {
						special = true;
						if(ScriptRunner.specialChance > 0) {
							chance = ScriptRunner.specialChance * 3;
						}
					} else if(Bits.bitCount(Board.layers[13]) != 0 && (Bits.bitCount(Board.layers[15]) != 0 || Bits.bitCount(Board.layers[14]) != 0)) {
						if(Bits.bitCount(Board.layers[13]) >= 15) {
							layer13 = false;
						}

						special = occupied < 15;
					} else {
						layer13 = true;
						special = false;
						chance = 100;
						int extra = 0;
						clearStreak = 0;
					}
				}
			}

			if(targetReached) {
				return -1;
			}

			if(chance > 0) {
				if(Bits.randomInt(100, Board.random) < chance) {
					if(pending) {
						return -1;
					}

					if(Board.canSpawnSpecial() && Bits.bitCount(cells) > 0) {
						if(applyNow) {
							if(Board.spawnOnLayer(Board.blockMask, 15, 56, false, true) != -1) {
								Board.specialsSpawned++;
								KeyDispatcher.play(33);
							}
						} else {
							Board.pendingLayer15 = true;
						}

						return 3;
					}

					if(special && layer13) {
						if(Bits.randomInt(100, Board.random) < specialShare) {
							special = false;
						} else {
							layer13 = false;
						}
					}

					if(!special) {
						int count7 = Bits.bitCount(Board.layers[7]);
						int count13 = Bits.bitCount(Board.layers[13]);
						boolean pick13 = layer13 && (count13 <= count7 || !layer7) && Bits.bitCount(cells) > 0;
						if(pick13 && layer7 && count13 == count7) {
							pick13 = Bits.randomInt(2, Board.random) == 0;
						}

						if(pick13) {
							if(applyNow) {
								Board.spawnOnLayer(cells, 13, 34, false, true);
							} else {
								Board.pendingLayer13 = true;
							}

							return 2;
						}

						if(layer7) {
							if(applyNow) {
								if(Board.spawnOnLayer(cells, 7, -1, false, true) != -1) {
									return 3;
								}
							} else {
								Board.pendingLayer7 = true;
							}
						}
					} else if(special) {
						if(applyNow) {
							return Board.spawnSpecial(Board.blockMask);
						}

						Board.pendingSpecial = true;
					}
				} else {
					Board.pendingLayer7 = false;
					Board.pendingLayer13 = false;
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
			ScriptRunner.update();
		}

	}

	static void showClearedCount() {
		if(clearedTotal > 0 && clearedTotal >= 10) {
			BoardEffects.countValue = clearedTotal;
			BoardEffects.countTimer = 0;
		}

	}

	static void updateCountdown() {
		if(gameMode == 0 || gameMode == 1) {
			if(Board.displayProgress >= Board.target) {
				targetReached = true;
				++clearStreak;
				Board.progress = Board.displayProgress = Board.target;
			} else if(Board.progress > 0 && Board.displayProgress < Board.progress) {
				++Board.displayProgress;
			}
		}

	}

	static void clearPending() {
		Board.rotationDone = true;
		Board.rotation = -1;
		BoardEffects.releaseCell(Bits.nextSetBit(Board.layers[17], 0));
		BoardEffects.releaseCell(Bits.nextSetBit(Board.layers[18], 0));
		BoardEffects.releaseCell(Bits.nextSetBit(Board.layers[19], 0));
		BoardEffects.releaseCell(Bits.nextSetBit(Board.layers[20], 0));
		Board.layers[17] = 0L;
		Board.layers[18] = 0L;
		Board.layers[19] = 0L;
		Board.layers[20] = 0L;
		BoardEffects.rotationPending = true;
		Board.overflowed = true;
	}

	static final void updateTimer() {
		if(replaying) {
			Board.timerTicks = savedTimer;
		}

		if(state != 2 && state != 8) {
			boolean onSecond = Board.timerTicks % 8 == 0 || replaying;
			Board.timerTicks = Math.max(Board.timerTicks - 1, 0);
			if(Board.timerTicks % 8 == 0 || replaying) {
				Board.timerSeconds = Math.max(Board.timerTicks / 8, 0);
			}

			Board.progress = Board.displayProgress = Board.timerTicks;
			if(Board.timerTicks == 0 && state == 3) {
				ComboTracker.unlock(17);
				setSubState(8);
				gameOver = true;
				setState(2);
				KeyDispatcher.play(41);
			} else if(onSecond && Board.timerSeconds % 60 == 0) {
				int minutes = Board.timerSeconds / 60;
				if(minutes > 0) {
					int message = 146;
					if(minutes > 1) {
						message = 147;
					}

					GameController.showMessage(message, minutes, false, false);
					if(minutes != 5) {
						KeyDispatcher.play(33);
					}
				}
			}
		}

	}

	static void startReplay() {
		applyBest();
		long savedTime = ComboTracker.timestamp;
		savedTimer = Board.timerTicks;
		Board.restoreLevel(gameMode, true);
		ComboTracker.timestamp = savedTime;
		replaying = true;
		GameController.setReplay(true);
		GameController.replayTicks = 0;
	}

	static final void refreshView() {
		GameController.replayTicks = -1;
		GameController.setReplay(false);
		BoardEffects.setCursor(cursorX, cursorY);
	}

	static final void spawnNext() {
		boolean toSelection = false;
		boolean scriptDone = false;
		int layer13Branch = Board.getActiveBranch(13);
		int layer14Branch = Board.getActiveBranch(14);
		if(!targetReached && (layer14Branch != -1 || layer13Branch != -1)) {
			if(layer14Branch != -1) {
				PlayScreen.activeRegion = layer14Branch;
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
				PlayScreen.activeRegion = layer13Branch;
				if(gameMode == 2) {
					puzzleFailed = true;
				}
			}
		} else {
			showHint();
			if(gameMode == 2) {
				scriptDone = ScriptRunner.checkGoal();
			}

			ScriptRunner.endRound();
			int stage = Math.max(0, Board.stage);
			Counter2.submitScore(roundScore, clearedTotal, stage, Board.roundBonus);
			Counter2.showScore(roundScore, clearedTotal, stage, Board.roundBonus);
			resetRound();
			if(!targetReached && gameMode != 2 && gameMode != 3 && (forceSnapshot || Board.roundPoints >= 30)) {
				applyState();
			} else {
				replaying = false;
			}

			Board.roundPoints = 0;
			ComboTracker.process(false, false);
			ActionHandler.moveMarker(gameMode, false, false);
		}

		if(!Board.overflowed) {
			Board.cleanRounds++;
		}

		if(Board.cleanRounds >= 1) {
			ComboTracker.unlock(9);
		}

		if(Board.cleanRounds >= 5) {
			ComboTracker.unlock(10);
		}

		if(toSelection) {
			setState(8);
		} else if(!scriptDone) {
			setState(3);
		}

	}

	static void onSelect() {
		if(Board.remaining == 0) {
			setState(8);
		} else if(Bits.bitCount(Board.layers[13]) == 1 && Board.layers[14] == 0L) {
			Board.layers[21] |= 1L << PlayScreen.activeRegion;
			BoardEffects.playEffect(PlayScreen.activeRegion, 28, 0);
			BoardEffects.cellMarks[PlayScreen.activeRegion] = -1;
			setState(7);
		} else {
			BoardEffects.playEffect(PlayScreen.activeRegion, 28, 0);
			BoardEffects.cellMarks[PlayScreen.activeRegion] = -1;
			setState(15);
		}

	}

	static final void finishTurn() {
		if(gameMode == 0 || gameMode == 1) {
			if(!Board.retryLevel) {
				Counter2.recordLevel(levelNumber);
				levelNumber = Math.min(levelNumber + 1, 99);
				levelAdvanced = true;
				Board.loadLevel(gameMode, levelNumber, false);
			}

			Counter2.displayedScore = Counter2.score;
			Board.retryLevel = false;
			if(levelNumber < 99) {
				GameController.showMessage(141, Math.min(levelNumber + 1, 99), true, false);
			}

			clearStreak = 0;
			Bits.fillInts(BoardEffects.moveOffsets, 0);
			Bits.fillInts(BoardEffects.moveTimers, 0);
		}

		cursorY = 3;
		cursorX = 3;
		BoardEffects.setCursor(cursorX, cursorY);
		if(gameMode != 2) {
			GameController.clearMessages();
			GameController.showPanel(13);
		} else if(gameMode == 2) {
			ScriptRunner.sync(ScriptRunner.current(), true);
		}

		Board.levelPending = false;
		ActionHandler.moveMarker(gameMode, false, false);
	}

	static void selectCurrent() {
		showSelection(PlayScreen.activeRegion);
	}

	static void showSelection(int cell) {
		selectionShown = true;
		long area = -1L;
		int lowX = -1;
		int lowY = -1;
		int highX = -1;
		int highY = -1;
		int found = -1;
		FixedMath.scale(BoardEffects.shake, 65536);
		BoardEffects.playEffectOnMask(Board.layers[13], 27, 0);
		if((Board.layers[14] & 1L << cell) == 0L) {
			BoardEffects.playEffect(cell, 52, 0);
		} else {
			BoardEffects.playEffect(cell, 58, 0);
		}

	}

	static void checkProgress() {
		if(stateTicks == 0) {
			selectCurrent();
		}

		if(stateTicks == 0 && (Board.layers[14] & 1L << PlayScreen.activeRegion) != 0L) {
			KeyDispatcher.play(42);
		} else if(stateTicks == Config.time[29]) {
			KeyDispatcher.play(42);
		}

		if(stateTicks >= 32 && BoardEffects.isIdle()) {
			setSubState(8);
			gameOver = true;
			setState(2);
		}

	}

	static void resetViews() {
		BoardEffects.resetAnims(true, true);
		KeyState.clear();
		KeyState.setMode(2);
	}

	static void abort() {
		BoardEffects.updateCursor();
		setSubState(8);
		gameOver = true;
		setState(2);
	}

	static void applyState() {
		int base = ActionHandler.snapshotBase + gameMode * ActionHandler.snapshotSize;

		for(int index = 0; index < ActionHandler.snapshotSize; ++index) {
			snapshot[index] = ActionHandler.records[base + index];
		}

		if(replaying) {
			refreshView();
		}

		replaying = false;
		snapshotReady = true;
		KeyState.setMode(3);
		ComboTracker.unlock(21);
	}

	static void applyBest() {
		int base = ActionHandler.snapshotBase + gameMode * ActionHandler.snapshotSize;

		for(int index = 0; index < ActionHandler.snapshotSize; ++index) {
			ActionHandler.records[base + index] = snapshot[index];
		}

	}

	static void resume() {
		resetViews();
		snapshotReady = false;
	}

	static final void selectCell(int cell) {
		PlayScreen.activeRegion = cell;
		BoardEffects.playEffect(PlayScreen.activeRegion, 35, 0);
		BoardEffects.bumpCell(PlayScreen.activeRegion, 3, false, -1);
		setState(9);
	}

	static final void growCounters() {
		if(growStep < 10 && stateTicks % 4 == 0) {
			growStep = Math.min(19, growStep + 2);

			for(int cell = Bits.nextSetBit(Board.layers[13], 0); cell != -1; cell = Bits.nextSetBit(Board.layers[13], cell + 1)) {
				if(Board.cellLevel[cell] < 19 && (Board.layers[21] & 1L << cell) == 0L) {
					Board.cellLevel[cell] = Math.min(19, Board.cellLevel[cell] + 2);
					BoardEffects.bumpCell(cell, 1, true, 0);
					if(growStep == 10) {
						BoardEffects.playEffect(cell, 34, 0);
					}
				}
			}

			for(int cell = Bits.nextSetBit(Board.layers[14], 0); cell != -1; cell = Bits.nextSetBit(Board.layers[14], cell + 1)) {
				if(Board.cellLevel[cell] < 19 && (Board.layers[21] & 1L << cell) == 0L) {
					Board.cellLevel[cell] = Math.min(19, Board.cellLevel[cell] + 2);
					BoardEffects.bumpCell(cell, 0, true, 0);
				}
			}
		}

	}

	static final void settleAll() {
		Bits.fillLongs(Board.layers, 0L);
		Board.markLayers(Board.layers, -1L, false);
		if(Board.levelPending) {
			Board.loadLevel(gameMode, ScriptRunner.levelIndex, true);
		}

		if(gameMode == 0 && levelNumber >= 3) {
			Board.spawnOnLayer(Board.spawnMask, 7, -1, false, true);
			if(Bits.randomBelow(100) < 30) {
				Board.spawnOnLayer(Board.spawnMask, 7, -1, false, true);
			}
		}

		Board.placeRandom(8, Board.countLayer8, 31);
		Board.placeRandom(9, Board.countLayer9, 24);
		Board.placeRandom(12, Board.countLayer12, 26);
		Board.placeRandom(16, Board.countLayer16, 32);
		BoardEffects.glowMask = 0L;
		GameController.highlight = 0;
	}

	static final void showHint() {
		Board.roundPoints += Math.max(Board.stage - 1, 0) * 5;
		if(gameMode != 2 && Board.roundPoints >= (short)"".charAt(0) && !targetReached) {
			int tier = 0;

			for(int index = 0; index < "".length() && Board.roundPoints > (short)"".charAt(index); ++index) {
				tier = index;
			}

			int length = hintTexts[tier].length();
			char text = hintTexts[tier].charAt(0);
			if(length > 1) {
				text = hintTexts[tier].charAt(Bits.randomBelow(length));
			}

			GameController.showMessage(text, -1, false, true);
		}

	}
}

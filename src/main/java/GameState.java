// Screen and menu state machine, and the per-frame driver of the game.
public class GameState {
	static final int COUNT = 57;
	// per screen id: kind 0..7 (see flagsFor)
	static final String KINDS = "\001\001\001\001\003\003\007\001\002\002\002\002\002\000\001\002\002\001\001\002\000\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\002\004\004\004\002\002\004\002\002\002\000\002\000\002\006";
	// per screen id: text id of the dialog body, -1 = none or built in bodyOf
	static final String BODIES = "\uffff\uffff\uffff\uffff\uffff\uffff\uffff\uffff\uffff\uffff\uffff\uffff\uffff\054\uffff\uffff\uffff\uffff\uffff\uffff\031\uffff\uffff\uffff\uffff\uffff\uffff\uffff\uffff\uffff\035\uffff\uffff\uffff\uffff\uffff\uffff\uffff\uffff\uffff\uffff\uffff\036\uffff\uffff\uffff\uffff\uffff\uffff\uffff\uffff\uffff\041\043\045\uffff\uffff";
	// main menu item text id -> screen it opens
	static final String MAIN_TARGETS = "\000\002\001\006\007\003\004\005\000\015";
	// mode menu item text ids, in mode order
	static final String MODE_ITEMS = "\012\013\014\133";
	static final int UP = 16384;
	static final int DOWN = 32768;
	static final int LEFT = 4096;
	static final int RIGHT = 8192;
	/**
	 * The three key bits are combined, so any one of them counts as select.
	 */
	static final int SELECT = 65536 | 4194304 | 32;
	static final int BACK = 8388608;

	static boolean ready;
	static int frame;
	static int keys;
	static int held;
	static int heldFrames;
	/**
	 * The value -1 means no screen is open; update then runs the game, or falls back to the main
	 * menu.
	 */
	static int currentIndex = -1;
	static boolean gameActive;
	static boolean moreGames;
	static int phase = -1;
	static boolean useAltScene;
	static boolean[] activeFlags = new boolean[COUNT];
	static boolean[] dimFlags = new boolean[COUNT];
	static int[] scrollPos = new int[COUNT];
	static int[] selectedRow = new int[COUNT];
	static int[] returnTo = new int[COUNT];
	static int[] items = new int[32];
	static int itemCount;
	static int bodyHeight;
	static int pageHeight;
	static int clipX, clipY, clipWidth, clipHeight, viewWidth, viewHeight, baseX, baseY;
	static int contentX, contentWidth, originY, listHeight, visibleRows;
	static int barLeft, barTop, barWidth, barHeight;

	/**
	 * Game2.initGame and the sprite-based PageRenderer sizes come first because the content
	 * rectangle below is built from them. ready is set last, so update and show do nothing until
	 * the layout exists.
	 */
	static void reset() {
		Game2.initGame();
		KeyState.loadKeyTables("\022\023\024\025", "\000\001\000\001");
		KeyState.resetAxes();
		PageRenderer.minHeight = MainCanvas.getSpriteHeight(79);
		PageRenderer.spareOffset = MainCanvas.getSpriteWidth(79);
		PageRenderer.sideMargin = MainCanvas.getSpriteWidth(87);
		PageRenderer.bottomOffset = MainCanvas.getSpriteWidth(38);
		PageRenderer.footerHeight = MainCanvas.getSpriteHeight(38);
		PageRenderer.footerInset = MainCanvas.getSpriteHeight(24);
		ScreenRenderer.initLayout();
		SplashScreen.unloadImages();
		barLeft = 6;
		barTop = 40;
		barWidth = MainCanvas.designWidth - 12;
		barHeight = MainCanvas.designHeight - 58;
		baseX = barLeft;
		baseY = barTop;
		viewWidth = barWidth;
		viewHeight = barHeight;
		contentX = barLeft + PageRenderer.sideMargin;
		contentWidth = barWidth - 2 * PageRenderer.sideMargin;
		// The content starts below a title area that is the height of a font-3 glyph plus 8.
		originY = barTop + getFillHeight(0);
		listHeight = barHeight - getFillHeight(0) - PageRenderer.footerHeight;
		clipX = contentX + 4;
		clipY = originY + 4;
		clipWidth = contentWidth - 8;
		clipHeight = listHeight - 8;
		setScreen(-1);
		gameActive = false;
		ready = true;
	}

	static void update() {
		if(!ready) {
			return;
		}

		frame++;
		keys = KeyState.takePressedKeys();
		int now = KeyState.getCurrentKeys();
		KeyState.takeReleasedKeys();
		// heldFrames counts consecutive frames with no new press and an unchanged set of held
		// keys, and any change restarts it at 0.
		if(keys != 0 || now != held) {
			heldFrames = 0;
		} else {
			heldFrames++;
		}

		held = now;
		if(currentIndex != -1) {
			handleKeys(currentIndex);
		} else if(gameActive) {
			// The step count is taken before input and tick, so in mode 2 checkFinished runs only
			// on frames where the current slot's count changed.
			int step = ScriptRunner.stepCounts[ScriptRunner.slot];
			Game2.handleInput();
			// handleInput can open a screen; the tick is then skipped for that frame.
			if(currentIndex == -1) {
				Game2.tick();
				if(Game2.gameMode == 2 && ScriptRunner.stepCounts[ScriptRunner.slot] != step) {
					ScriptRunner.checkFinished();
				}
			}
		} else {
			quitToMenu();
		}
	}

	static boolean isRepeating(int mask, int frames) {
		return (held & mask) != 0 && heldFrames >= frames;
	}

	/**
	 * Keys held unchanged for 5 frames report a press on every following frame, which gives key
	 * repeat in lists and pages.
	 */
	static boolean pressed(int mask) {
		return (keys & mask) != 0 || isRepeating(mask, 5);
	}

	static void handleKeys(int s) {
		int kind = flagsFor(s);
		boolean select = (keys & SELECT) != 0;
		boolean back = (keys & BACK) != 0;
		if(kind == 1) {
			int row = selectedRow[s];
			if(pressed(UP)) {
				row--;
			} else if(pressed(DOWN)) {
				row++;
			}

			// Skipping the modulo when there are no items avoids a division by zero. For example,
			// with 5 items row -1 wraps to 4 and row 5 wraps to 0.
			if(itemCount > 0) {
				row = (row + itemCount) % itemCount;
			}

			selectedRow[s] = row;
			// The scroll window follows the selection so that the selected row always lies within
			// the visibleRows shown.
			if(row < scrollPos[s]) {
				scrollPos[s] = row;
			} else if(row >= scrollPos[s] + visibleRows) {
				scrollPos[s] = row - visibleRows + 1;
			}

			if(select && itemCount > 0) {
				choose(s, items[row]);
			} else if(back) {
				goBack(s);
			}
		} else if(kind == 0) {
			// Two-choice screens hold index 0 or 1 in selectedRow, and choose receives that index
			// instead of a text id. Back always picks 1.
			if((keys & (LEFT | RIGHT)) != 0) {
				selectedRow[s] ^= 1;
			}

			if(select) {
				choose(s, selectedRow[s]);
			} else if(back) {
				choose(s, 1);
			}
		} else if(kind == 3) {
			int line = FontTable.getGlyphHeight(getFontIndex(s));
			if(pressed(UP)) {
				TextRenderer.pageScroll = Math.max(0, TextRenderer.pageScroll - line);
			} else if(pressed(DOWN)) {
				// The inner min stops scrolling at the end of the page, and the outer max keeps 0
				// when the page is shorter than the viewport.
				TextRenderer.pageScroll = Math.max(0, Math.min(pageHeight - clipHeight, TextRenderer.pageScroll + line));
			}

			if(select || back) {
				goBack(s);
			}
		} else if(kind == 6) {
			// Only the 65536 and 32 key bits start aiming, and only from the ready phase.
			if(PlayScreen.phase == PlayScreen.stateReady && (keys & (65536 | 32)) != 0) {
				PlayScreen.phase = PlayScreen.stateAiming;
				PlayScreen.phaseTicks = 0;
			}

			PlayScreen.tick();
		} else if(kind == 7) {
			if(select || back) {
				goBack(s);
			}
		} else if(select || back || s == 30 && keys != 0) {
			close(s);
		}
	}

	static void choose(int s, int v) {
		if(s == 0) {
			if(v == 8) {
				Game.openMoreGames();
			} else {
				show(MAIN_TARGETS.charAt(v), false);
			}
		} else if(s == 1) {
			if(v == 12) {
				show(17, false);
			} else {
				// For list screens v is the item's text id; indexOf turns it back into a mode
				// number from 0 to 3.
				startMode(MODE_ITEMS.indexOf(v), 0);
			}
		} else if(s == 2) {
			setScreen(-1);
			gameActive = true;
			KeyDispatcher.dispatchKey(1);
			// Continuing uses Board.startTurn and calls no save, so the stored slot is left as it
			// is.
			Board.startTurn(MODE_ITEMS.indexOf(v));
			toBoard();
		} else if(s == 3) {
			setSound(!SoundPlayer.isSoundEnabled());
			show(3, true);
		} else if(s == 7) {
			// Only entries added by show as 64 + k react; the placeholder item 49 does nothing.
			if(v >= 64) {
				ComboTracker.lastIndex = v - 64;
				setStatus(43);
			}
		} else if(s == 14) {
			if(v == 27) {
				toBoard();
			} else {
				ActionHandler.stop();
				quitToMenu();
			}
		} else if(s == 17 || s == 18) {
			// Items 50..62 map to slots 0..12, and a slot starts only while its step count is from
			// 0 to 6.
			if(ScriptRunner.stepCounts[v - 50] >= 0 && ScriptRunner.stepCounts[v - 50] < 7) {
				startMode(2, v - 50);
			}
		} else if(s == 13) {
			if(v == 0) {
				Game.instance.destroyApp(true);
			} else {
				show(0, true);
			}
		} else if(s == 20) {
			setSound(v == 0);
			quitToMenu();
		} else if(s == 52) {
			if(v == 1) {
				quitToMenu();
			} else if(ScriptRunner.stepCounts[ScriptRunner.slot] < 7) {
				startMode(2, ScriptRunner.slot);
			} else {
				show(18, false);
			}
		} else if(s == 54) {
			if(v == 0) {
				startMode(2, ScriptRunner.slot);
			} else {
				quitToMenu();
			}
		}
	}

	static void goBack(int s) {
		if(s == 14) {
			toBoard();
		} else if(s == 17) {
			show(1, true);
		} else if(s == 18) {
			quitToMenu();
		} else if(s != 0) {
			show(0, true);
		}
	}

	/**
	 * Screens 30, 42 and 43 return to the screen that setStatus recorded, or to the board or menu
	 * when none was recorded. Screen 43 fires the next combo only after that navigation.
	 */
	static void close(int s) {
		if(s == 30 || s == 42 || s == 43) {
			if(s == 30) {
				Game.instance.restartGame();
			}

			if(returnTo[s] != -1) {
				show(returnTo[s], true);
			} else if(gameActive) {
				toBoard();
			} else {
				quitToMenu();
			}

			if(s == 43) {
				ComboTracker.fireNext(true, false);
			}
		} else if(gameActive && s == 44) {
			toBoard();
		} else {
			quitToMenu();
		}
	}

	static void startMode(int mode, int param) {
		// With drop true, the mode's saved game is discarded before a new game of that mode
		// starts.
		ActionHandler.save(mode, true, true);
		setScreen(-1);
		gameActive = true;
		KeyDispatcher.dispatchKey(1);
		Board.levelPending = mode == 2;
		Board.startGame(mode, param, false);
		toBoard();
	}

	static void quitToMenu() {
		gameActive = false;
		Game2.state = -1;
		show(0, false);
		KeyDispatcher.dispatchKey(4);
	}

	static void toBoard() {
		setScreen(-1);
		BoardEffects.refreshOverlay();
		KeyState.resetAxes();
		KeyState.mapAxis(2);
		// Axis 3 is mapped only while Game2.snapshotReady is set.
		if(Game2.snapshotReady) {
			KeyState.mapAxis(3);
		}
	}

	static void setSound(boolean on) {
		SoundPlayer.setSoundEnabled(on);
		// The sound setting is written at once. Mode -1 is harmless because with globalsOnly true
		// and drop false, save never indexes a slot.
		ActionHandler.save(-1, true, false);
		if(!on) {
			KeyDispatcher.dispatchKey(1);
		}
	}

	static void setScreen(int s) {
		currentIndex = s;
	}

	// Opens screen s; keep = come back to it with its selection and scroll kept.
	static void show(int s, boolean keep) {
		if(!ready) {
			return;
		}

		setScreen(s);
		int kind = flagsFor(s);
		// Opening without keep starts the screen at its first row with every scroll at 0.
		if(!keep) {
			selectedRow[s] = 0;
			scrollPos[s] = 0;
			TextRenderer.pageScroll = 0;
		}

		phase = gameActive ? 2 : 0;
		String list = itemsOf(s);
		itemCount = 0;
		for(int i = 0; i < list.length(); i++) {
			int id = list.charAt(i);
			// The main menu hides item 1 when no mode has a saved game, and item 8 until
			// enableMoreGames has run. Screen 2 lists only the modes that have a saved game.
			if(s == 0 && id == 1 && !hasSaved(0) && !hasSaved(1) && !hasSaved(2) && !hasSaved(3)
					|| s == 0 && id == 8 && !moreGames || s == 2 && !hasSaved(MODE_ITEMS.indexOf(id))) {
				continue;
			}

			items[itemCount++] = id;
		}

		// Screen 7 lists 64 + k for each set bit k among the 27 low bits of doneBits, or the
		// single item 49 when no bit is set.
		if(s == 7) {
			for(int k = 0; k < 27; k++) {
				if((ComboTracker.doneBits & 1L << k) != 0) {
					items[itemCount++] = 64 + k;
				}
			}

			if(itemCount == 0) {
				items[itemCount++] = 49;
			}
		}

		// Screen 6 rebuilds bestScores[2] as the sum of the non-negative step counts. For example,
		// counts 3, -1 and 7 give 10.
		if(s == 6) {
			ActionHandler.bestScores[2] = 0;
			for(int i = 0; i < 13; i++) {
				ActionHandler.bestScores[2] += Math.max(0, ScriptRunner.stepCounts[i]);
			}
		}

		// A selection left over from a longer list is reset so that it never points past
		// itemCount.
		if(selectedRow[s] >= itemCount && kind == 1) {
			selectedRow[s] = 0;
			scrollPos[s] = 0;
		}

		// When the items do not all fit, 14 px are held back and the row count is recomputed. For
		// example, avail 100 with a row step of 20 gives 5 rows, but with 6 items it gives (100 -
		// 14) / 20 = 4.
		int avail = listHeight - getHeaderHeight(s) - getFooterHeight(s);
		visibleRows = avail / getRowStep(s, true);
		if(itemCount > visibleRows) {
			visibleRows = (avail - 14) / getRowStep(s, true);
		}

		bodyHeight = TextRenderer.layoutText(bodyOf(s), contentWidth - 8, s == 45 || s == 48 ? 1 : 2);
		String page = null;
		if(s == 4) {
			page = TextRenderer.labels[16];
		} else if(s == 5) {
			page = new StringBuffer(TextRenderer.labels[17]).append(Game.version).toString();
		}

		pageHeight = TextRenderer.layoutPage(page, clipWidth, getFontIndex(s));
		KeyState.resetAxes();
		if(kind != 6) {
			KeyState.mapAxis(0);
		}

		if(kind == 0 || kind == 1 && s != 0 || kind == 3 || kind == 7) {
			KeyState.mapAxis(1);
		}
	}

	static boolean hasSaved(int mode) {
		return ActionHandler.records[ActionHandler.snapshotBase + mode * ActionHandler.snapshotSize] != 0;
	}

	static String itemsOf(int s) {
		if(s == 0) {
			return "\001\002\003\004\005\006\007\010\011";
		} else if(s == 1 || s == 2) {
			return MODE_ITEMS;
		} else if(s == 3) {
			return SoundPlayer.isSoundEnabled() ? "\016" : "\017";
		} else if(s == 13 || s == 20) {
			return "\026\027";
		} else if(s == 14) {
			return "\033\034";
		} else if(s == 17 || s == 18) {
			return "\062\063\064\065\066\067\070\071\072\073\074\075\076";
		} else if(s == 52) {
			return "\046\024";
		} else if(s == 54) {
			return "\047\024";
		}
		return "";
	}

	static String bodyOf(int s) {
		if(s == 43) {
			return TextRenderer.labels[64 + ComboTracker.lastIndex];
		} else if(s == 44) {
			return ScriptRunner.outBuffer.toString();
		} else if(s == 45) {
			TextRenderer.values[0] = Counter2.score;
			TextRenderer.values[1] = Game2.levelNumber + 1;
			return TextRenderer.expand(new StringBuffer(TextRenderer.labels[Game2.gameMode == 3 ? 42 : 41]), 2, false).toString();
		}
		int id = (short)BODIES.charAt(s);
		return id < 0 ? null : TextRenderer.labels[id];
	}

	/**
	 * Slot 23 is claimed when the current slot's count is exactly 7, and the mode's saved game is
	 * then dropped before the screen opens.
	 */
	static void showScreen(int screen) {
		if(ScriptRunner.stepCounts[ScriptRunner.slot] == 7) {
			ComboTracker.claimSlot(23);
		}

		ActionHandler.save(Game2.gameMode, true, true);
		show(screen, false);
		ComboTracker.fireNext(true, false);
	}

	static void setStatus(int screen) {
		// The return screen is recorded only when the screen is not already open, so reopening it
		// never makes it return to itself.
		if(currentIndex != screen) {
			returnTo[screen] = currentIndex;
			show(screen, false);
		}
	}

	static void setPaused(boolean p) {
		gameActive = !p;
	}

	static int flagsFor(int screen) {
		return KINDS.charAt(screen);
	}

	static int getTitleFont(int s) {
		return 3;
	}

	static int getFocusIndex(int s) {
		return 0;
	}

	static boolean hasMore(int s) {
		return itemCount > visibleRows;
	}

	/**
	 * The value changes every second frame. For example, frame 7 with n = 3 gives 3 % 3 = 0.
	 */
	static int getJitter(int n) {
		return (frame >> 1) % n;
	}

	static int spacingFor(int frames) {
		return (frame >> 1) % frames;
	}

	static int valueFor(int frames, int counter) {
		return (counter >> 1) % frames;
	}

	static int getHeaderHeight(int s) {
		return 4;
	}

	static int getFooterHeight(int s) {
		return 4;
	}

	static int getItemCount(int s) {
		return itemCount;
	}

	static int getInset(int s) {
		return 4;
	}

	static int getRowStep(int s, boolean compact) {
		int step = FontTable.getGlyphHeight(getFontIndex(s)) + 4;
		// Rows on screens 17 and 18 are taller by the height of sprite 35.
		if(s == 17 || s == 18) {
			step += MainCanvas.getSpriteHeight(35);
		}
		return step;
	}

	static int getFontIndex(int s) {
		return 2;
	}

	static int getCellGlyph(int s, int item) {
		return items[item];
	}

	static int getCellWidth(int s, int item) {
		return contentWidth;
	}

	static int getFillHeight(int s) {
		return FontTable.getGlyphHeight(getTitleFont(s)) + 8;
	}

	static int getType(int s) {
		return flagsFor(s) == 0 ? 0 : 1;
	}

	static int getHeight(int s) {
		return bodyHeight;
	}
}

import org.microemu.app.Headless;

// Test host: starts the MIDlet Game in MicroEmulator's headless device inside the test JVM
// (system class loader, so the tests see the game's statics), then stops its frame loop so
// that each test drives the frames (GameState.update, as Game.run does) and the keys
// (KeyState, as MainCanvas.keyPressed does) itself. Each test class runs in its own JVM.
class Host {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	// a board where the twist at (2, 6) lines up two columns of three, whose fall lines up six of colour 0 in row 4
	static final String[] CASCADE = {"01234560", "34006123", "60123456", "23456012", "00130045", "12135601", "45351234", "01134560"};

	static void boot(String... options) {
		// Boot runs once per JVM, and later calls reuse the running MIDlet.
		if(Game.instance != null) {
			return;
		}
		GameLoop.frameBudgetMs = 0;
		// The caller's options come first, then the system class loader flag and the MIDlet class
		// name.
		String[] args = new String[options.length + 2];
		System.arraycopy(options, 0, args, 0, options.length);
		args[options.length] = "--usesystemclassloader";
		args[options.length + 1] = "Game";
		Headless.main(args);
		// Stops Game.run's loop so only the tests call GameState.update. The sleep gives the loop
		// time to see the flag and end.
		Game.running = false;
		try {
			Thread.sleep(400);
		} catch(InterruptedException e) {
		}
	}

	static void frames(int n) {
		for(int i = 0; i < n; i++) {
			GameState.update();
		}
	}

	// one key press and release, with the frame that sees it
	static void press(int keyCode) {
		KeyState.pressKey(keyCode);
		GameState.update();
		KeyState.releaseKey(keyCode);
		GameState.update();
	}

	// from the sound prompt of a first run to the main menu
	static void toMenu() {
		if(GameState.currentIndex == 20) {
			press(FIRE);
		}
		frames(2);
	}

	// selects the item with text id item on the current list screen
	static void choose(int item) {
		int s = GameState.currentIndex;
		// At most itemCount DOWN presses. The row is matched by its text id, and an item that
		// never shows fails the test.
		for(int i = 0; i < GameState.itemCount; i++) {
			if(GameState.items[GameState.selectedRow[s]] == item) {
				press(FIRE);
				return;
			}
			press(DOWN);
		}
		throw new AssertionError("no item " + item + " on screen " + s);
	}

	// runs frames until screen s is up (-1: the game waits for a move), closing the award popups as a player does
	static void playTo(int s) {
		// Screen -1 is up while pieces still fall, so -1 also waits for Game2 state 3. FIRE is
		// held only for the frame that closes popup 43.
		for(int i = 0; i < 2000 && !(GameState.currentIndex == s && (s != -1 || Game2.state == 3)); i++) {
			if(GameState.currentIndex == 43) {
				KeyState.pressKey(FIRE);
			}
			GameState.update();
			KeyState.releaseKey(FIRE);
		}
	}

	// runs frames until the game waits for a move (Game2 state 3) or n frames pass
	static void settle(int n) {
		for(int i = 0; i < n && !(GameState.currentIndex == -1 && Game2.state == 3); i++) {
			GameState.update();
		}
	}

	// rows top to bottom: '0'..'6' a colour layer, 'c' coal (layer 7)
	static void setBoard(String[] rows) {
		Bits.fillLong(Board.pieceMasks, 0L);
		// Cooldowns are set to -1 and every layer is cleared, so only the given rows remain. rows
		// must be 8 strings of 8 characters.
		Bits.fillInt(Board.cooldowns, -1);
		for(int cell = 0; cell < 64; cell++) {
			char c = rows[cell / 8].charAt(cell % 8);
			Board.pieceMasks[c == 'c' ? 7 : c - '0'] |= 1L << cell;
		}
	}
}

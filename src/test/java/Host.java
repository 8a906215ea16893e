import org.microemu.app.Headless;

// Test host: starts the MIDlet Game in MicroEmulator's headless device inside the test JVM
// (system class loader, so the tests see the game's statics), then stops its frame loop so
// that each test drives the frames (GameState.update, as Game.run does) and the keys
// (KeyState, as MainCanvas.keyPressed does) itself. Each test class runs in its own JVM.
class Host {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static void boot(String... options) {
		if(Game.instance != null) {
			return;
		}
		GameLoop.frameBudgetMs = 0;
		String[] args = new String[options.length + 2];
		System.arraycopy(options, 0, args, 0, options.length);
		args[options.length] = "--usesystemclassloader";
		args[options.length + 1] = "Game";
		Headless.main(args);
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
}

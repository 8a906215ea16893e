// Game results and records, the pause menu, the end of the reel and the more-games entry.
public class Achievements {
	static int elapsed;
	static int bannerTop;

	static void enableMoreGames() {
		GameState.moreGames = true;
	}

	static void reset() {
		elapsed = 0;
	}

	static void award(long v) {
	}

	/**
	 * Mode 2 keeps no records here and goes straight to screen 54. The level is counted from 1, so
	 * Game2.levelNumber 9 gives level 10, which also claims slot 19. A score equal to the stored
	 * best still claims slot 18.
	 */
	static void recordResult(int mode, boolean failed) {
		if(mode == 2) {
			GameState.showScreen(54);
			return;
		}

		int level = Game2.levelNumber + 1;
		if(Counter2.score > 0 && Counter2.score >= ActionHandler.bestScores[mode]) {
			ActionHandler.bestScores[mode] = Counter2.score;
			ComboTracker.claimSlot(18);
		}

		if(level > ActionHandler.bestLevels[mode]) {
			ActionHandler.bestLevels[mode] = level;
		}

		if(level >= 10) {
			ComboTracker.claimSlot(19);
		}

		// Passing true for both globalsOnly and drop clears this mode's saved-game slot before
		// screen 45 opens, so the finished game cannot be continued.
		ActionHandler.save(mode, true, true);
		GameState.show(45, false);
		ComboTracker.fireNext(true, false);
	}

	static void openMenu(int mode) {
		GameState.show(14, false);
	}

	static void onRoundEnd() {
		GameState.toBoard();
		Game2.onSelect();
		ComboTracker.fireNext(false, true);
	}
}

// Score manager: the real score, the displayed score rolling towards it and the points of each match group.
public class Counter2 {
	static int score;
	static int displayedScore;
	static long elapsed;
	static int[] groupValues;
	static int[] groupMarks;

	static void init() {
		groupValues = new int[64];
		groupMarks = new int[64];
	}

	static void reset() {
		score = 0;
		displayedScore = 0;
		elapsed = 0L;
	}

	static void update() {
		if (displayedScore < score)
			displayedScore = Math.min(score, displayedScore + Math.max(1, (score - displayedScore) / 4));
	}

	// Points of match group g (value -1 = compute: 10 per gem and per locked gem, times the chain multiplier).
	static void showGroup(int g, long cells, long cellsOnLayer10, int value) {
		if (value == -1)
			value = (Bits.bitCount64(cells) + Bits.bitCount64(cellsOnLayer10)) * 10 * Math.min(Board.stage + 1, Game2.LAST_INDEX);
		groupValues[g] = value;
		groupMarks[g] = value;
		FloatingText.spawnAt(g);
	}

	static void finishGroup(int g) {
		Game2.roundScore += groupValues[g];
	}

	// End of a move; the best score of the mode is kept live so that Zen games count too (mode 2 keeps its challenge count there).
	static void submitScore(int roundScore, int clearedTotal, int stage, int roundBonus) {
		score = Math.min(score + roundScore + roundBonus, 9999999);
		if (Game2.gameMode != 2)
			ActionHandler.bestScores[Game2.gameMode] = Math.max(ActionHandler.bestScores[Game2.gameMode], score);
	}

	static void showScore(int roundScore, int clearedTotal, int stage, int roundBonus) {
	}

	// Level (0-based) completed in modes 0/1: the best level is the one now reached, as Achievements.recordResult counts it.
	static void recordLevel(int level) {
		ActionHandler.bestLevels[Game2.gameMode] = Math.max(ActionHandler.bestLevels[Game2.gameMode], Math.min(level + 2, 99));
	}

	static void increment(int previousStep) {
	}
}

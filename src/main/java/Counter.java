// Per-cell counter helpers for Board, level-intro wait flags for Game2 and the records table of kind-7 screens.
import javax.microedition.lcdui.Graphics;

public class Counter {
	static int total;
	static int pending;
	static int mode;

	static void setCounter(int cell, int value) {
		Config.counters[cell] = value;
	}

	static void clearCounter(int cell) {
		Config.counters[cell] = -1;
	}

	// Records screen: one line per mode (texts 45..48) with its best score and best level.
	static void drawRecords(Graphics g, int screen) {
		PageRenderer.drawHeader(g, screen);
		int y = GameState.originY + GameState.getHeaderHeight(screen) + 4;
		for (int m = 0; m < 4; m++) {
			// expand reads values[0] and values[1], so both are set for this mode before its line
			// is expanded.
			TextRenderer.values[0] = ActionHandler.bestScores[m];
			TextRenderer.values[1] = ActionHandler.bestLevels[m];
			StringBuffer line = TextRenderer.expand(new StringBuffer(TextRenderer.labels[45 + m]), 2, false);
			TextRenderer.drawBufferRange(g, line, 0, line.length(), GameState.contentX + GameState.contentWidth / 2, y, 2, 2);
			// Rows are one font-2 line plus 6 px apart.
			y += FontTable.getGlyphHeight(2) + 6;
		}
	}
}

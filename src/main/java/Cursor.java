// Background painter for level transitions, menu scenes and the start fade (flat colours blended from black).
import javax.microedition.lcdui.Graphics;

public class Cursor {
	static final int[] colors = {0x102848, 0x103820, 0x381020, 0x281040};
	static int position = 0;
	static int openLimit = 100;
	static int openStep = 10;
	static int closeLimit = 0;
	static int closeStep = 10;
	static int cursorFrame;
	static int cursorStart;

	static void draw(Graphics g, int variant) {
		// The clip is reset to the whole screen first, so an earlier narrower clip cannot cut the
		// full-screen fill short.
		g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
		draw(g, 0, 100, 0, 0, MainCanvas.width, MainCanvas.height, variant);
	}

	static void draw(Graphics g, int a, int percent, int x, int y, int w, int h, int variant) {
		// Variants 0 to 2 pick their own colour and any other value, negatives included, falls
		// back to index 3; percent sets how far the fill is blended from black toward that colour.
		g.setColor(DrawUtil.blendColor(0, colors[variant >= 0 && variant < 3 ? variant : 3], percent));
		g.fillRect(x, y, w, h);
	}

	static void drawCursor(Graphics g, int a, int percent, int c) {
		g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
		// The colour is chosen by cursorFrame, not by c.
		draw(g, a, percent, 0, 0, MainCanvas.width, MainCanvas.height, cursorFrame);
	}

	static void drawCursorFade(Graphics g, int percent) {
		drawCursor(g, 0, percent, 100);
	}
}

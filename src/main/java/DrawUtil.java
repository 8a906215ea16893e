/*
 * Drawing helpers over the MIDP Graphics API: per-channel color blending, line-by-line gradients,
 * filled triangles built from shrinking lines, and layered shapes whose colors step toward one end
 * color through blendColor. createSpriteImage tiles one MainCanvas sprite into a new image, and
 * wrapPingPong folds an index into a bouncing range.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DrawUtil {

	static long lastTime = 0L;
	static long startTime = 0L;

	// Linear blend between two RGB colors, percent in 0..100.
	static int blendColor(int from, int to, int percent) {
		if (percent > 100) {
			percent = 100;
			return to;
		} else if (percent < 0)
			return from;

		// Each channel is from + percent*(to-from)/100, multiplied before dividing; red 0 to 255
		// at 50 percent gives 127, so 0x000000 to 0xFF0000 yields 0x7F0000.
		int blue = (from & 0xff) + percent * ((to & 0xff) - (from & 0xff)) / 100;
		int green = ((from & 0xff00) >> 8)
				+ percent * (((to & 0xff00) >> 8) - ((from & 0xff00) >> 8))
				/ 100;
		int red = ((from & 0xff0000) >> 16)
				+ percent * (((to & 0xff0000) >> 16) - ((from & 0xff0000) >> 16))
				/ 100;

		return (red & 0xff) << 16 | (green & 0xff) << 8 | blue & 0xff;
	}

	static void logText(int x, int y, String message) {
	}

	static void drawEmpty(Graphics graphics, int color, int x, int y, int width, int height) {
	}

	static void drawGradientRect(Graphics graphics, int x, int y, int width, int height, int startR, int startG, int startB, int endR, int endG, int endB, boolean horizontal)
	{
		int value;
		if (horizontal == true)
			value = height;
		else
			value = width;
		// Steps are kept in 1/10000 units so fractional changes accumulate instead of truncating:
		// red 0 to 255 over 100 lines steps 25500, about 2.55 per line. A zero height (horizontal)
		// or width throws ArithmeticException here.
		int checkR = (10000*(endR - startR)) / (value);
		int checkG = (10000*(endG - startG)) / (value);
		int checkB = (10000*(endB - startB)) / (value);
		int curR = (10000* (startR));
		int curG = (10000*(startG));
		int curB = (10000*(startB));
		// The last line gets start plus value-1 steps, and each line covers width+1 or height+1
		// pixels because drawLine includes both ends.
		for(int i = 0; i < value; i++)		{
			graphics.setColor(curR / 10000, curG / 10000, curB / 10000);
			if(horizontal == true) {
				graphics.drawLine(x, y + i, x + width, y + i);
			}
			else  {
				graphics.drawLine(x + i, y, x + i, y + height);
			}
			curR += checkR;
			curG += checkG;
			curB += checkB;
		}
	}

	static void setViewport(boolean paused, int mode, int orientation) {
		MainCanvas.paused = paused;
		MainCanvas.mode = mode;
		MainCanvas.orientation = orientation;
		MainCanvas.updateSize();
	}

	static Image createSpriteImage(Graphics graphics, int width, int height,
			int spriteId, boolean horizontal) {
		Image image = Image.createImage(width, height);
		Graphics imageGraphics = image.getGraphics();
		int x = 0;
		int y = 0;

		int step;
		int count;
		
		// Only whole sprites are drawn, width/step or height/step copies; a shorter remainder is
		// left as Image.createImage made it, and a zero sprite size throws ArithmeticException.
		if (horizontal) {
			step = MainCanvas.getSpriteWidth(spriteId);
			count = width / step;
		} else {
			step = MainCanvas.getSpriteHeight(spriteId);
			count = height / step;
		}
		
		for (int k = 0; k < count; k++) {
			MainCanvas.drawSprite(imageGraphics, spriteId, x, y, 20);
			if (horizontal)
				x = x + step;
			else
				y = y + step;
		}
		return image;
	}

	static void drawTriangleUp(Graphics graphics, int x, int y, int size,
			int color) {
		graphics.setColor(color);
		// Points up: the widest line is on row y+size-1, and each line above is two shorter and
		// one pixel further right; size 3 gives lines of 6, 4 and 2 pixels.
		int row = y + size - 1;
		for (int col = x, counter = size * 2 - 1; counter >= 0; counter -= 2, row--, col++) {
			graphics.drawLine(col, row, col + counter, row);
		}
	}

	static void drawTriangleLeft(Graphics graphics, int x, int y, int size,
			int color) {
		graphics.setColor(color);
		// The same shrinking lines run down from row y, so this triangle is widest on top and
		// points down.
		for (int row = y, col = x, counter = size * 2 - 1; counter >= 0; counter -= 2, row++, col++) {
			graphics.drawLine(col, row, col + counter, row);
		}
	}

	static void drawTriangleDown(Graphics graphics, int x, int y, int size,
			int color) {
		int col;
		int row;
		int counter;
		graphics.setColor(color);
		// Vertical lines, tallest at column x+size-1 and shrinking leftward, so this triangle
		// points left.
		col = x + size - 1;
		for (row = y, counter = size * 2 - 1; counter >= 0; counter -= 2, row++, col--)
			graphics.drawLine(col, row, col, row + counter);

	}

	static void drawTriangleRight(Graphics graphics, int x, int y, int size,
			int color) {
		graphics.setColor(color);
		// Tallest vertical line at column x, shrinking rightward, so this triangle points right.
		for (int col = x, row = y, counter = size * 2 - 1; counter >= 0; counter -= 2, row++, col++) {
			graphics.drawLine(col, row, col, row + counter);
		}
	}

	static void drawNestedOutline(Graphics graphics, int x, int y, int size,
			int from, int count, int blend, int to) {
		// Layer k blends from to toward from at 100-blend*(count-1-k) percent, so the last,
		// innermost layer is exactly from; count 3 and blend 20 give 60, 80 and 100. Once
		// blend*(count-1) passes 100, the early layers clamp to to.
		int step = 100 - blend * (count - 1);
		for (int k = 0; k < count; k++) {
			drawTriangleRight(graphics, x + k, y + k * 2, size - k * 2,
					blendColor(to, from, step));
			step += blend;
		}
	}

	static void drawNestedOutlineDown(Graphics graphics, int x, int y,
			int height, int from, int count, int blend, int to) {
		int step = 100 - blend * (count - 1);
		for (int i = 0; i < count; i++) {
			drawTriangleDown(graphics, x + i, y + i * 2, height - i * 2,
					blendColor(to, from, step));
			step += blend;
		}
	}

	static void drawNestedOutlineRight(Graphics graphics, int x, int y,
			int width, int from, int count, int blend, int to) {
		int step = 100 - blend * (count - 1);
		for (int k = 0; k < count; k++) {
			drawTriangleUp(graphics, x + k * 2, y + k, width - k * 2,
					blendColor(to, from, step));
			step += blend;
		}
	}

	static void drawNestedOutlineUp(Graphics graphics, int x, int y, int width,
			int from, int count, int blend, int to) {
		int step = 100 - blend * (count - 1);
		for (int k = 0; k < count; k++) {
			drawTriangleLeft(graphics, x + k * 2, y + k, width - k * 2,
					blendColor(to, from, step));
			step += blend;
		}
	}

	static void fillNestedRect(Graphics graphics, int x, int y, int width,
			int height, int from, int count, int blend, int to) {
		int step = 100 - blend * (count - 1);
		for (int i = 0; i < count; i++) {
			graphics.setColor(blendColor(to, from, step));
			graphics.fillRect(x + i, y + i, width - i * 2,
					height - i * 2);
			step += blend;
		}
	}

	// Maps index onto 0..count-1 and back again, bouncing at the ends.
	static int wrapPingPong(int count, int index) {
		if (count <= 1)
			return 0;
		// Count 4 gives period 6, so index 0..5 maps to 0,1,2,3,2,1; a negative index returns a
		// negative value because % keeps the dividend's sign.
		int period = count * 2 - 2;
		int pos = index % period;
		if (pos >= period / 2)
			pos = period - pos;
		return pos;
	}

	static int doubleMinusTwo(int n) {
		return n * 2 - 2;
	}
}

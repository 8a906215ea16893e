// Text table (/t), placeholder expansion, HUD marquee, paragraphs and bitmap-digit drawing on top of FontTable.
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TextRenderer {
	static final String DIGIT_CHARS = "0123456789,";
	static String[] labels = new String[0];
	static int[] values = new int[2];
	static StringBuffer inputBuffer = new StringBuffer();
	static int areaLeft, areaTop, areaRight, viewStart, viewLength, scrollLine, scrollOffset, maxWidth;
	static int startX, speed, lineFont = 1;
	static int canvasWidth, canvasHeight, currentFont;
	static String bodyText, pageText;
	static int[] bodyStarts = new int[32];
	static int[] bodyEnds = new int[32];
	static int[] pageStarts = new int[128];
	static int[] pageEnds = new int[128];
	static int bodyLines, hintWidth, pageLines, pageFont, pageScroll;
	static int lineGap = 4;

	static void setFont(int font) {
		currentFont = font;
	}

	/**
	 * The whole of /t is read and decoded as UTF-8, and each line becomes one labels entry. A
	 * literal backslash followed by n becomes a newline inside an entry. labels is assigned only
	 * at the end, so if anything fails it keeps its previous value.
	 */
	static void init() {
		FontTable.loadFonts();
		canvasWidth = MainCanvas.width;
		canvasHeight = MainCanvas.height;
		try {
			InputStream in = "".getClass().getResourceAsStream("/t");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n = in.read(buf); n > 0; n = in.read(buf))
				out.write(buf, 0, n);
			in.close();
			String all = new String(out.toByteArray(), "UTF-8");
			Vector lines = new Vector();
			StringBuffer line = new StringBuffer();
			for (int i = 0; i < all.length(); i++) {
				char ch = all.charAt(i);
				if (ch == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (ch == '\\' && i + 1 < all.length() && all.charAt(i + 1) == 'n') {
					line.append('\n');
					i++;
				} else
					line.append(ch);
			}
			// The text after the last newline is also added, so a file ending in a newline yields
			// an empty last entry.
			lines.addElement(line.toString());
			labels = new String[lines.size()];
			lines.copyInto(labels);
		} catch (Exception e) {
		}
	}

	static void reset() {
		inputBuffer.setLength(0);
		scrollLine = 0;
		scrollOffset = 0;
	}

	// Replaces the placeholders %0..%(n-1) in buf with values[0..n-1].
	static StringBuffer expand(StringBuffer buf, int n, boolean unused) {
		// Each "%k" with k below n is replaced in place. For example, "%0 pts" with values[0] =
		// 150 becomes "150 pts". Placeholders with k >= n stay in the text, and a '%' in the last
		// position is never examined.
		for (int i = 0; i < buf.length() - 1; i++) {
			int k = buf.charAt(i + 1) - '0';
			if (buf.charAt(i) == '%' && k >= 0 && k < n) {
				buf.delete(i, i + 2);
				buf.insert(i, values[k]);
			}
		}
		return buf;
	}

	static int findChar(StringBuffer buf, char ch, int from) {
		for (int i = from; i < buf.length(); i++)
			if (buf.charAt(i) == ch)
				return i;
		return -1;
	}

	static void writeRange(StringBuffer buf, int start, int end, int value) {
		buf.delete(start, end);
		buf.insert(start, value);
	}

	static String formatNumber(int value) {
		return Integer.toString(value);
	}

	// Bitmap digit font: glyphs "0123456789," as (xOffset, width) pairs in table, rows stacked in the sprite.
	static void draw(Graphics g, StringBuffer text, String table, int sprite, boolean unused, int x, int y, int rows, int row, int anchor) {
		int h = MainCanvas.getSpriteHeight(sprite) / rows;
		if (anchor == 2)
			x -= measureText(text, table, unused) / 2;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		for (int i = 0; i < text.length(); i++) {
			int k = DIGIT_CHARS.indexOf(text.charAt(i));
			if (k < 0)
				continue;
			int w = table.charAt(k * 2 + 1);
			// clipRect only narrows the current clip, so the caller's clip is restored first;
			// otherwise each glyph would also be clipped to the previous glyph's box.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			g.clipRect(x, y, w, h);
			MainCanvas.drawSprite(g, sprite, x - table.charAt(k * 2), y - row * h, 20);
			// the sprites are flat placeholders, so the character itself is drawn with font 0
			char ch = text.charAt(i);
			if (ch == ',')
				ch = sprite == 89 ? ':' : sprite == 141 ? 'x' : ',';
			FontTable.drawChar(g, ch, x + (w - FontTable.charWidth(ch, 0, false)) / 2, y + (h - FontTable.getGlyphHeight(0)) / 2, 0, false);
			x += w;
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	static int measureText(StringBuffer text, String table, boolean unused) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			int k = DIGIT_CHARS.indexOf(text.charAt(i));
			if (k >= 0)
				width += table.charAt(k * 2 + 1);
		}
		return width;
	}

	// Starts the HUD marquee: text scrolls from startX leftwards through [left, right]; passes -1 = repeat.
	static void startMarquee(StringBuffer text, int x, int y, int left, int right, int step, int font, int gap, int unusedA, int passes, int unusedB) {
		inputBuffer.setLength(0);
		inputBuffer.append(text.toString());
		areaLeft = left;
		areaRight = right;
		areaTop = y;
		startX = viewStart = x;
		speed = step;
		lineFont = font;
		maxWidth = gap;
		scrollLine = passes;
		scrollOffset = 0;
		viewLength = FontTable.bufferWidth(inputBuffer, font);
	}

	static void startLabelMarquee(int textId, int x, int y, int left, int right, int step, int font, int gap, int unusedA, int passes, int unusedB) {
		startMarquee(new StringBuffer(labels[textId]), x, y, left, right, step, font, gap, unusedA, passes, unusedB);
	}

	// Marquee tick.
	static void tickMarquee() {
		if (inputBuffer.length() == 0)
			return;
		scrollOffset += speed;
		viewStart = startX - scrollOffset;
		viewLength = FontTable.bufferWidth(inputBuffer, lineFont);
		if (viewStart + viewLength < areaLeft) {
			if (--scrollLine == 0)
				inputBuffer.setLength(0);
			else
				scrollOffset = -maxWidth;
		}
	}

	static void clearBuffer() {
		inputBuffer.setLength(0);
		scrollOffset = 0;
	}

	static void drawMarquee(Graphics g, int font) {
		FontTable.drawBuffer(g, inputBuffer, 0, inputBuffer.length(), viewStart, areaTop, font == -1 ? lineFont : font, false);
	}

	/**
	 * anchor 2 centres the range on x; any other value draws it from x.
	 */
	static void drawBufferRange(Graphics g, StringBuffer buf, int start, int count, int x, int y, int font, int anchor, boolean qTail) {
		if (anchor == 2)
			x -= FontTable.bufferSubstringWidth(buf, start, count, font, qTail) / 2;
		FontTable.drawBuffer(g, buf, start, count, x, y, font, qTail);
	}

	static void drawBufferRange(Graphics g, StringBuffer buf, int start, int count, int x, int y, int font, int anchor) {
		drawBufferRange(g, buf, start, count, x, y, font, anchor, false);
	}

	static void drawLabel(Graphics g, int textId, int x, int y, int font, int anchor) {
		String text = labels[textId];
		if (anchor == 2)
			x -= FontTable.stringWidth(text, font) / 2;
		FontTable.drawString(g, text, 0, text.length(), x, y, font, false);
	}

	// Splits text at '\n' and word-wraps it to width px into starts/ends; returns the line count.
	static int wrap(String text, int width, int font, int[] starts, int[] ends) {
		int count = 0;
		int len = text == null ? 0 : text.length();
		int start = 0;
		while (start < len && count < starts.length) {
			int end = start;
			int space = -1;
			int w = 0;
			for (; end < len && text.charAt(end) != '\n'; end++) {
				w += FontTable.charWidth(text.charAt(end), font, false);
				if (w > width && end > start)
					break;
				if (text.charAt(end) == ' ')
					space = end;
			}
			// Example with 6 px characters and width 20: in "ab cd", 'c' reaches 24 px, so the
			// line ends at the space, giving "ab", and the next line starts at "cd".
			if (end < len && text.charAt(end) != '\n' && text.charAt(end) != ' ' && space > start)
				end = space;
			starts[count] = start;
			ends[count++] = end;
			start = end < len && (text.charAt(end) == '\n' || text.charAt(end) == ' ') ? end + 1 : end;
		}
		return count;
	}

	// Makes text the dialog paragraph drawn by drawLabel(g, x, y, font, b); returns its height.
	static int layoutText(String text, int width, int font) {
		bodyText = text;
		hintWidth = width;
		bodyLines = wrap(text, width, font, bodyStarts, bodyEnds);
		return bodyLines * FontTable.getGlyphHeight(font);
	}

	// Makes text the scrolling page drawn by paintText; returns its height.
	static int layoutPage(String text, int width, int font) {
		pageText = text;
		pageFont = font;
		pageLines = wrap(text, width, font, pageStarts, pageEnds);
		return pageLines * FontTable.getGlyphHeight(font);
	}

	// Draws the dialog paragraph, each line centred at x + hintWidth / 2.
	static void drawLabel(Graphics g, int x, int y, int font, boolean unused) {
		// Each line is centred within the hintWidth given to layoutText.
		int h = FontTable.getGlyphHeight(font);
		for (int i = 0; i < bodyLines; i++) {
			int count = bodyEnds[i] - bodyStarts[i];
			int w = FontTable.substringWidth(bodyText, bodyStarts[i], count, font, false);
			FontTable.drawString(g, bodyText, bodyStarts[i], count, x + (hintWidth - w) / 2, y + i * h, font, false);
		}
	}

	// Draws the page left-aligned in the text viewport, scrolled up by pageScroll.
	static void paintText(Graphics g, int unused) {
		// Every line is drawn, including those scrolled above or below the viewport.
		int h = FontTable.getGlyphHeight(pageFont);
		for (int i = 0; i < pageLines; i++)
			FontTable.drawString(g, pageText, pageStarts[i], pageEnds[i] - pageStarts[i], GameState.clipX, GameState.clipY - pageScroll + i * h, pageFont, false);
	}
}

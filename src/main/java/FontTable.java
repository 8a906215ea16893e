/*
 * Measures and draws text in two kinds of font, chosen by one index: indices below
 * customGlyphCount use bitmap glyphs cut from a sprite sheet, and higher indices use MIDP system
 * fonts. loadFonts must run first, since it fills every table that the other methods read, taking
 * the data from the resource /f. The width methods follow the same per-character rules as the draw
 * methods, so a measured string matches the drawn one. Under those rules a space is always 3
 * pixels wide, a glyph missing from a bitmap font falls back to the default font, and with qTail
 * set every q or Q is followed by an extra u.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Font/glyph rendering helpers backed by custom glyph data and Java fonts.
public class FontTable
{
	/**
	 * Size values passed to Font.getFont (SMALL, MEDIUM and LARGE in MIDP), picked by the lowest
	 * set bit of the size byte.
	 */
	static final int[] fontSizes =
	{
		8,
		0,
		16
	};
	/**
	 * Style values are OR'd together for every set bit of the style byte, so bits combine: bits
	 * 0b0110 give 1 | 2 = 3.
	 */
	static final int[] fontStyles =
	{
		0,
		1,
		2,
		4
	};
	/**
	 * Face value picked by the lowest set bit of the face byte.
	 */
	static final int[] fontFaces =
	{
		0,
		32,
		64
	};
	static Font defaultFont = Font.getDefaultFont();
	static Font[] fonts;
	/**
	 * Per bitmap font, three chars per glyph: source x, source y and width in pixels, addressed by
	 * glyphIndex.
	 */
	static String[] glyphRanges;
	/**
	 * Per bitmap font, pairs of chars giving inclusive low and high code ranges, in the same order
	 * as the glyph triples.
	 */
	static String[] rangeTables;
	/**
	 * Per bitmap font, the index into MainCanvas.sprites of its glyph sheet.
	 */
	static int[] glyphOffsets;
	static int[] glyphHeights;
	/**
	 * Colour per system font; a negative entry keeps the current Graphics colour.
	 */
	static int[] fontColors;
	static boolean[] upperCaseOnly;
	static int customGlyphCount;
	static int fontCount;
	
	/**
	 * The resource is read in this order: a byte count of bitmap fonts, each with an unsigned
	 * short sprite index, a height byte, an upper-case flag byte and two UTF strings. A byte count
	 * of system fonts follows, each with size, style and face bit bytes and an int colour. Any
	 * exception stops reading silently and leaves the tables only as far as they were filled.
	 */
	static void loadFonts()
	{
		try
		{
			Runtime.getRuntime().gc();
			InputStream resource = "".getClass().getResourceAsStream("/f");
			DataInputStream stream = new DataInputStream(resource);
			// Masking with 255 reads the count as unsigned, so up to 255 fonts are allowed.
			int count = stream.readByte() & 255;
			customGlyphCount = count;
			if(count > 0)
			{
				glyphRanges = new String[count];
				rangeTables = new String[count];
				glyphHeights = new int[count];
				upperCaseOnly = new boolean[count];
				glyphOffsets = new int[count];
				for(int index = 0; index < count; index++)
				{
					glyphOffsets[index] = 65535 & stream.readShort();
					glyphHeights[index] = 255 & stream.readByte();
					upperCaseOnly[index] = (255 & stream.readByte()) != 0;
					glyphRanges[index] = stream.readUTF();
					rangeTables[index] = stream.readUTF();
				}
			}
			int fontTotal = stream.readByte() & 255;
			fontCount = fontTotal;
			if(fontTotal > 0)
			{
				fonts = new Font[fontTotal];
				fontColors = new int[fontCount];
				for(int fontIndex = 0; fontIndex < fontTotal; fontIndex++)
				{
					byte sizeBits = stream.readByte();
					int size = 0;
					for(int sizeBit = 0; sizeBit < fontSizes.length; sizeBit++)
					{
						// Only the first set bit counts; with no bit set, size stays 0.
						if((sizeBits & 1 << sizeBit) != 0)
						{
							size = fontSizes[sizeBit];
							break;
						}
					}
					int style = 0;
					byte styleBits = stream.readByte();
					for(int styleBit = 0; styleBit < fontStyles.length; styleBit++)
					{
						if((styleBits & 1 << styleBit) != 0)
							style |= fontStyles[styleBit];
					}
					int face = 0;
					byte faceBits = stream.readByte();
					for(int faceBit = 0; faceBit < fontFaces.length; faceBit++)
					{
						if((faceBits & 1 << faceBit) != 0)
						{
							face = fontFaces[faceBit];
							break;
						}
					}
					fontColors[fontIndex] = stream.readInt();
					fonts[fontIndex] = Font.getFont(face, style, size);
				}
			}
			stream.close();
			Runtime.getRuntime().gc();
		}
		catch(Exception ex)
		{
			return;
		}
	}
	
	/**
	 * Returns the offset of the glyph's triple in glyphRanges, or -1 if ch lies in no range.
	 * Glyphs are numbered on through the ranges in order, so with ranges "AZaz" the char 'c' first
	 * skips the 26 glyphs of A..Z and yields (26 + 2) * 3 = 84.
	 */
	private static int glyphIndex(char ch, int fontIndex)
	{
		// ß is exempt from upper-casing.
		if (upperCaseOnly[fontIndex] && (ch != '\u00df'))
			ch = Character.toUpperCase(ch);
		String range = rangeTables[fontIndex];
		int rangeLength = range.length();
		int offset = 0;
		for(int pair = 0; pair < rangeLength; pair += 2)
		{
			char low = range.charAt(pair);
			char high = range.charAt(pair + 1);
			if(ch >= low && ch <= high)
				return (offset + ch - low) * 3;
			offset += (high - low) + 1;
		}
		return -1;
	}
	
	/**
	 * Bitmap fonts report their stored height; system fonts report their Font height.
	 */
	static int getGlyphHeight(int fontIndex)
	{
		if(fontIndex < customGlyphCount)
			return glyphHeights[fontIndex];
		else
			return fonts[fontIndex - customGlyphCount].getHeight();
	}
	
	static int charWidth(char ch, int fontIndex, boolean qTail)
	{
		int width = 0;
		if(ch == ' ')
			return 3;
		else
		{
			if(fontIndex < customGlyphCount)
			{
				int glyph = glyphIndex(ch, fontIndex);
				if(glyph >= 0)
					width = glyphRanges[fontIndex].charAt(glyph + 2);
				else
					width = defaultFont.charWidth(ch);
			}
			else
				width = fonts[fontIndex - customGlyphCount].charWidth(ch);
			// The extra u is measured through this same method, so in an upper-case-only font it
			// takes the width of U. The recursion stops there because u is not q.
			if(qTail && Character.toLowerCase(ch) == 'q')
				width += charWidth('u', fontIndex, qTail);
			return width;
		}
	}
	
	static int stringWidth(String text, int fontIndex, boolean qTail)
	{
		int total = 0;
		int length = text.length();
		for(int index = 0; index < length; index++)
			total += charWidth(text.charAt(index), fontIndex, qTail);
		return total;
	}
	
	static int stringWidth(String text, int fontIndex)
	{
		return stringWidth(text, fontIndex, false);
	}
	
	static int bufferWidth(StringBuffer buffer, int fontIndex, boolean qTail)
	{
		int total = 0;
		int length = buffer.length();
		for(int index = 0; index < length; index++)
			total += charWidth(buffer.charAt(index), fontIndex, qTail);
		return total;
	}
	
	static int bufferWidth(StringBuffer buffer, int fontIndex)
	{
		return bufferWidth(buffer, fontIndex, false);
	}
	
	static int substringWidth(String text, int start, int count, int fontIndex, boolean qTail)
	{
		int total = 0;
		int end = start + count;
		for(int k = start; k < end; k++)
			total += charWidth(text.charAt(k), fontIndex, qTail);
		return total;
	}
	
	static int bufferSubstringWidth(StringBuffer buffer, int start, int count, int fontIndex, boolean qTail)
	{
		int total = 0;
		int end = start + count;
		for(int k = start; k < end; k++)
			total += charWidth(buffer.charAt(k), fontIndex, qTail);
		return total;
	}
	
	static int bufferSubstringWidth(StringBuffer buffer, int start, int count, int fontIndex)
	{
		return bufferSubstringWidth(buffer, start, count, fontIndex, false);
	}
	
	/**
	 * Returns the advance width, which matches charWidth for the same arguments.
	 */
	static int drawChar(Graphics graphics, char ch, int x, int y, int fontIndex, boolean qTail)
	{
		int width = 0;
		if(ch == ' ')
			return 3;
		if(fontIndex < customGlyphCount)
		{
			int glyph = glyphIndex(ch, fontIndex);
			if(glyph >= 0)
			{
				width = glyphRanges[fontIndex].charAt(glyph + 2);
				// The clip is saved so it can be narrowed to the glyph cell and restored
				// afterwards. The whole sheet is drawn shifted so that the glyph's source x,y
				// lands at x,y, and the clip hides the rest.
				int clipX = graphics.getClipX();
				int clipY = graphics.getClipY();
				int clipWidth = graphics.getClipWidth();
				int clipHeight = graphics.getClipHeight();
				graphics.clipRect(x, y, width, glyphHeights[fontIndex]);
				MainCanvas.drawSprite(graphics, glyphOffsets[fontIndex], x - glyphRanges[fontIndex].charAt(glyph + 0), y - glyphRanges[fontIndex].charAt(glyph + 1), 20);
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			else
			{
				// The fallback uses the default font and leaves the current colour unchanged.
				graphics.setFont(defaultFont);
				graphics.drawChar(ch, x, y, 20);
				width = defaultFont.charWidth(ch);
			}
		}
		else
		{
			int javaFontIndex = fontIndex - customGlyphCount;
			Font font = fonts[javaFontIndex];
			graphics.setFont(font);
			if(fontColors[javaFontIndex] >= 0)
				graphics.setColor(fontColors[javaFontIndex]);
			graphics.drawChar(ch, x, y, 20);
			width = font.charWidth(ch);
		}
		if(qTail && Character.toLowerCase(ch) == 'q')
			width += drawChar(graphics, 'u', x + width, y, fontIndex, false);
		return width;
	}
	
	/**
	 * Each char is drawn at x plus the width drawn so far; start + count must not pass the text
	 * length.
	 */
	static int drawString(Graphics graphics, String text, int start, int count, int x, int y, int fontIndex, boolean qTail)
	{
		int total = 0;
		int end = start + count;
		for(int k = start; k < end; k++)
			total += drawChar(graphics, text.charAt(k), x + total, y, fontIndex, qTail);
		return total;
	}
	
	static int drawBuffer(Graphics graphics, StringBuffer buffer, int start, int count, int x, int y, int fontIndex, boolean qTail)
	{
		int total = 0;
		int end = start + count;
		for(int k = start; k < end; k++)
			total += drawChar(graphics, buffer.charAt(k), x + total, y, fontIndex, qTail);
		return total;
	}
}

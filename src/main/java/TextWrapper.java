/*
 * Forwards text drawing to TextRenderer, passing position, font and anchor through unchanged.
 */
import javax.microedition.lcdui.Graphics;

class TextWrapper {

    static void drawText(Graphics g, int textId, int x, int y, int font, int anchor, int width) {
        TextRenderer.drawLabel(g, textId, x, y, font, anchor);
    }

    /**
     * Draws count characters of buffer from start in one TextRenderer call.
     */
    static void drawWrappedText(Graphics g, StringBuffer buffer, int start, int count, int x, int y, int font,
            int anchor, boolean qTail, int maxWidth) {
        TextRenderer.drawBufferRange(g, buffer, start, count, x, y, font, anchor, qTail);
    }
}

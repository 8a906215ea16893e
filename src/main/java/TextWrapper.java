import javax.microedition.lcdui.Graphics;

class TextWrapper {

    static void drawText(Graphics g, int x, int y, int width, int height, int lineHeight, int colorValue) {
        TextRenderer.drawLabel(g, x, y, width, height, lineHeight);
    }

    static void drawWrappedText(Graphics g, StringBuffer buffer, int x, int y, int width, int height, int lineHeight,
            int colorValue, boolean wrap, int maxWidth) {
        TextRenderer.drawBufferRange(g, buffer, x, y, width, height, lineHeight, colorValue, wrap);
    }
}

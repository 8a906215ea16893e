/*
 * Draws the startup screens. render sends each frame either to the board or to ScreenRenderer.
 * drawLoading paints a black screen showing the splash image, or the logos above a progress bar
 * that follows GameLoop.progress, and falls back to a centred bar when the logos are missing.
 * loadImages fetches the three images and unloadImages releases them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen {

    static int splashFrames = 0;

    static Graphics gfx = null;

    static Image logoImage = null;
    static Image subLogoImage = null;

    static Image splashImage = null;
    static final void render(Graphics g) {
        if (!Game.running)
            return;
        try {
            // Any exception from painting is caught here, so a failed frame does not escape the
            // paint call.
            if (GameState.gameActive && (GameState.currentIndex == -1 || GameState.currentIndex == -1)) {
                if (BoardRenderer.useClip)
                    BoardRenderer.paint(g);
            } else
                ScreenRenderer.paintFrame(g);
        } catch (Exception exception) {

        }
    }

    static void drawLoading(Graphics g) {
        g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
        // The splash image shows only while progress is below 50 and splashFrames is below 24.
        // Anchor 3 centres it on both axes.
        if (splashImage != null && GameLoop.progress < 50 && splashFrames < 24)
            MainCanvas.drawImageIfPresent(g, splashImage, MainCanvas.halfWidth, MainCanvas.halfHeight, 3);
        else if (!ScreenRenderer.paintFade(g)) {
            int barWidth = MainCanvas.width * 80 / 100;
            int y;

            if (logoImage != null && subLogoImage != null) {
                int logoHeight = logoImage.getHeight();
                int subLogoHeight = subLogoImage.getHeight() + 10;
                // Stacks the logo, sub-logo and bar around the vertical centre. Logo height 40 and
                // sub-logo height 20 on a 320-high canvas give a total of 90, a start of 115, the
                // sub-logo at 165 and the bar at 205.
                int totalHeight = logoHeight + subLogoHeight + 10 + 10;
                int startY = (MainCanvas.height - totalHeight) / 2;

                MainCanvas.drawImageIfPresent(g, logoImage, MainCanvas.width / 2, startY, 17);
                startY += logoHeight + 10;
                MainCanvas.drawImageIfPresent(g, subLogoImage, MainCanvas.width / 2, startY, 17);
                startY += subLogoHeight + 10;
                y = startY;
            } else {
                y = (MainCanvas.height - 10) / 2;
            }
            g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
            g.setColor(8947848);

            g.fillRect((MainCanvas.width - barWidth) / 2, y, barWidth, 10);
            // Draws one-pixel vertical lines just outside each end of the bar, one pixel shorter
            // at the top and bottom.
            g.drawLine((MainCanvas.width - barWidth) / 2 - 1, y + 1, (MainCanvas.width - barWidth) / 2 - 1,
                    y + 10 - 2);
            g.drawLine((MainCanvas.width - barWidth) / 2 + barWidth, y + 1, (MainCanvas.width - barWidth) / 2 + barWidth,
                    y + 10 - 2);

            // Draws two mirrored gradient halves: the left brightens toward the middle and the
            // right darkens away from it.
            DrawUtil.drawGradientRect(g, (MainCanvas.width - barWidth) / 2, y + 1, barWidth / 2, 7, 136, 136, 136, 238,
                    238, 238, false);

            DrawUtil.drawGradientRect(g, (MainCanvas.width - barWidth) / 2 + barWidth / 2, y + 1, barWidth / 2, 7, 238,
                    238, 238, 136, 136, 136, false);

            // The fill is capped at the inner width. A canvas 240 wide gives a bar of 192, and
            // progress 50 fills 95 of its 190 inner pixels.
            int fill = Math.min(GameLoop.progress * (barWidth - 2) / 100, barWidth - 2);

            g.setColor(13369344);

            g.fillRect((MainCanvas.width - barWidth) / 2 + 1, y + 1, fill, 8);

            g.drawLine((MainCanvas.width - barWidth) / 2 + 1 - 1, y + 1 + 1, (MainCanvas.width - barWidth) / 2 + 1 - 1,
                    y + 1 + 8 - 2);

            g.drawLine((MainCanvas.width - barWidth) / 2 + fill + 1, y + 1 + 1, (MainCanvas.width - barWidth) / 2 + fill
                    + 1, y + 1 + 8 - 2);
        }
        // Runs garbage collection and yields the thread after every loading frame.
        Runtime.getRuntime().gc();
        Thread.yield();
    }

    static void loadImages() {
        ScreenRenderer.showSplash();
        try {
            // An exception stops the remaining loads, so later images can stay null; drawLoading
            // checks for this.
            logoImage = Image.createImage("/l.png");
            subLogoImage = Image.createImage("/l1.png");
            splashImage = Image.createImage("/s.png");
        } catch (Exception exception) {

        }
    }

    static void unloadImages() {
        ScreenRenderer.stopRendering();
        logoImage = null;
        subLogoImage = null;
        splashImage = null;
    }
}

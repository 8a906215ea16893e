/*
 * Keeps a stack of dirty rectangles, four ints each (x, y, w, h) in rects, with rectTop holding
 * the base index of the newest one, or -1 when empty. addDirtyRect clips and pushes rectangles,
 * and paintDirty fills each with colour 0 and empties the stack.
 */
import javax.microedition.lcdui.Graphics;

public class DirtyRects {

    static int[] rects = new int[512];
    static int[] rectInfo = new int[512];
    static long[] rectMasks = new long[128];
    static long[] rectMaskCache = new long[128];
    static int rectTop;
    static int savedRectTop;

    static void clearPending() {
    }

    static void resetAll() {
        // -1 marks an empty stack, so the next addDirtyRect writes at index 0.
        DirtyRects.rectTop = -1;
        DirtyRects.savedRectTop = -1;
        Bits.fillInt(DirtyRects.rects, 0);
        Bits.fillInt(DirtyRects.rectInfo, 0);
        Bits.fillLong(DirtyRects.rectMasks, 0L);
        Bits.fillLong(DirtyRects.rectMaskCache, 0L);
    }

    static void addDirtyRect(int x, int y, int w, int h) {
        // Drops rectangles wholly outside the panel; here panelTop bounds x and panelRight bounds
        // y.
        if (x + w < 0 || x > BoardRenderer.panelTop || y + h < 0 || y > BoardRenderer.panelRight)
            return;

        // Clips at the left edge: x = -5, w = 20 becomes x = 0, w = 15.
        if (x < 0) {
            w -= Math.abs(0 - x);
            x = 0;
        } else if (x + w > BoardRenderer.panelTop)
            w = Math.abs(BoardRenderer.panelTop - x);

        if (y < 0) {
            h -= Math.abs(0 - y);
            y = 0;
        } else if (y + h > BoardRenderer.panelRight)
            h = Math.abs(BoardRenderer.panelRight - y);

        // An empty stack, or a rectangle equal to the whole panel, restarts the stack at index 0
        // and discards older entries.
        if (rectTop < 0)
            rectTop = 0;
        else if (x == 0 && y == 0 && w == BoardRenderer.panelHeight && h == BoardRenderer.panelWidth)
            rectTop = 0;
        else {
            // A rectangle lying fully inside one already stored is not pushed.
            if (isRectCovered(x, y, w, h))
                return;
            rectTop += 4;
        }
        // With 512 ints the last base is 508; beyond that the push is undone and the rectangle
        // dropped.
        if (rectTop > DirtyRects.rects.length - 4) {
            rectTop -= 4;
            return;
        }
        rects[rectTop + 0] = x;
        rects[rectTop + 1] = y;
        rects[rectTop + 2] = w;
        rects[rectTop + 3] = h;
    }

    static boolean isRectCovered(int x, int y, int w, int h) {
        if (rectTop >= 0) {
            for (int idx = rectTop; idx >= 0; idx -= 4) {
                int rx = rects[idx + 0];
                int ry = rects[idx + 1];
                int rw = rects[idx + 2];
                int rh = rects[idx + 3];
                if (x >= rx && (x + w) <= (rx + rw) && y >= ry && (y + h) <= (ry + rh))
                    return true;
            }
        }
        return false;
    }

    static void paintDirty(Graphics g) {
        for (int idx = rectTop; idx >= 0; idx -= 4) {
            // The clip is reset to the panel before each intersection, since clipRect only narrows
            // the current clip.
            g.setClip(0, 0, BoardRenderer.panelHeight, BoardRenderer.panelWidth);
            g.clipRect(rects[idx + 0], rects[idx + 1], rects[idx + 2], rects[idx + 3]);
            g.setColor(0);
            g.fillRect(rects[idx + 0], rects[idx + 1], rects[idx + 2], rects[idx + 3]);
        }
        DirtyRects.rectTop = -1;
        g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
    }

    static void resetMasks() {
        // Leaves the masks untouched while Game2.stateTicks is -1.
        if (Game2.stateTicks == -1)
            return;
        Bits.fillLong(rectMasks, 0L);
        Bits.fillLong(rectMaskCache, 0L);
    }
}

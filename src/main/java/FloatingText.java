/*
 * Animates up to 20 floating value labels held in parallel arrays, a slot being free while its x
 * is -1. spawn fills a slot with a value, a glyph animation and a lifetime, and keeps it on
 * screen. tick moves each live entry up one unit and advances its glyph, and removeExpired frees
 * entries that have finished. paint draws the live entries and records each drawn box with
 * DirtyRects. activeMask keeps one bit per owner index with a live entry, set in spawn and cleared
 * on removal.
 */
import javax.microedition.lcdui.Graphics;

public class FloatingText {

    static int[] xs = new int[20];
    static int[] ys = new int[20];
    static int[] glyphs = new int[20];
    static int[] lifetimes = new int[20];
    static int[] values = new int[20];
    static int[] owners = new int[20];
    static int[] periods = new int[20];
    static int[] repeats = new int[20];
    /**
     * spawn sets bit 0, and the 128 bit marks the final phase in which the glyph counts down with
     * the lifetime.
     */
    static long[] states = new long[20];
    static long activeMask;

    /**
     * Each entry is passed to TextRenderer as a glyph table, selected by the entry's glyph number.
     */
    static String[] labels = { "\000\007\007\007\016\007\025\007\034\007\043\007\052\007\061\007\070\007\077\007\106\007", "\000\007\007\007\016\007\025\007\034\007\043\007\052\007\061\007\070\007\077\007\106\007", "\000\007\007\007\016\007\025\007\034\007\043\007\052\007\061\007\070\007\077\007\106\007", "\000\007\007\007\016\007\025\007\034\007\043\007\052\007\061\007\070\007\077\007\106\007", "\000\007\007\007\016\007\025\007\034\007\043\007\052\007\061\007\070\007\077\007\106\007", "\000\007\007\007\016\007\025\007\034\007\043\007\052\007\061\007\070\007\077\007\106\007" };

    /**
     * Indexed first by the lowest set bit of an entry's state, then by glyph, to choose the
     * character drawn.
     */
    static String[] placeholders = { "......" };
    static String[] overflowLabels = { "" };

    static void onInit() {
    }

    static void resetAll() {
        Bits.fillInt(xs, -1);
        Bits.fillInt(ys, -1);
        Bits.fillInt(glyphs, -1);
        Bits.fillInt(lifetimes, 0);
        Bits.fillInt(owners, -1);
        Bits.fillInt(values, 0);
        Bits.fillInt(periods, 0);
        Bits.fillLong(states, 0L);
        Bits.fillInt(repeats, 0);
        activeMask = 0L;
    }

    static void tick() {
        for (int idx = 0; idx < xs.length; idx++) {
            if (xs[idx] != -1) {
                --ys[idx];
                --lifetimes[idx];
                // In the final phase the glyph tracks the remaining lifetime down toward zero.
                if ((states[idx] & 128L) != 0L)
                    glyphs[idx] = lifetimes[idx];
                else {
                    // half is the glyph value that ends one cycle: a period of 6 gives (6 - 2) / 2
                    // + 1 = 3.
                    int half = (periods[idx] - 2) / 2 + 1;
                    if (repeats[idx] > 0) {
                        // The glyph cycles 0 to period - 1, and each pass through half uses up one
                        // repeat.
                        if (++glyphs[idx] >= periods[idx])
                            glyphs[idx] = 0;
                        if (glyphs[idx] == half)
                            --repeats[idx];
                    }
                    // Once the lifetime drops below half, the entry switches to the countdown
                    // phase so the animation ends as it expires.
                    if (lifetimes[idx] < half) {
                        glyphs[idx] = lifetimes[idx];
                        states[idx] = (states[idx] | 128L);
                    }
                }
            }
        }
    }

    static void spawn(int x, int y, int owner, int slot, int value) {
        int start = 0;
        int end = xs.length - 1;
        // A given slot is refilled in place and keeps its position. Slot -1 searches for the first
        // free entry and does nothing when none is free.
        if (slot != -1) {
            if (slot >= xs.length)
                return;
            start = end = slot;
        }
        for (int idx = start; idx <= end; idx++) {
            if ((xs[idx] == -1 && slot == -1) || slot != -1) {
                if (slot == -1) {
                    xs[idx] = x;
                    ys[idx] = y;
                }
                // A value of -1 takes the owner's current value from Counter2.groupValues.
                if (value == -1)
                    value = Counter2.groupValues[owner];
                values[idx] = value;
                // The value is divided by the stage plus one, capped at Game2.LAST_INDEX, before
                // the animation size is chosen.
                int scaled = value / Math.min(Board.stage + 1, Game2.LAST_INDEX);
                // Picks the first threshold the scaled value is below, or the last one if it
                // reaches none. That position sets the glyph, repeats becomes position + 1, and
                // the period works out to twice the chosen character's value.
                for (int j = 0; j < "\012\024\050\120\240".length(); j++) {
                    if (scaled >= "\012\024\050\120\240".charAt(j) && j != "\012\024\050\120\240".length() - 1)
                        continue;
                    char ch = "\001\002\003\004\005".charAt(j);
                    glyphs[idx] = ch;
                    repeats[idx] = j + 1;
                    periods[idx] = (ch + '\001') * 2 - 2;
                    break;
                }
                // The lifetime covers every repeat plus one more cycle, with a minimum of 8.
                // Repeats 2 and period 6 give 18; repeats 1 and period 2 give 4, which is raised
                // to 8.
                lifetimes[idx] = Math.max((repeats[idx] + 1) * periods[idx], 8);
                owners[idx] = owner;
                activeMask |= 1L << owner;
                states[idx] = 1L;
                BoardRenderer.textBuffer.setLength(0);
                BoardRenderer.textBuffer.append(values[idx]);
                // The width is measured with the same glyph table used for drawing, so the clamp
                // keeps the centred text inside the canvas width.
                int textWidth = TextRenderer.measureText(BoardRenderer.textBuffer, labels[glyphs[idx]], false);

                xs[idx] = Math.max(textWidth / 2, xs[idx]);

                xs[idx] = Math.min(MainCanvas.width - textWidth / 2, xs[idx]);
                return;
            }
        }
    }

    static void removeByOwner(int owner) {
        for (int idx = 0; idx < xs.length; idx++) {
            if (owners[idx] == owner) {
                // Refills the owner's first entry in place with the owner's current value,
                // restarting its animation at the same position.
                spawn(-1, -1, owner, idx, -1);
                return;
            }
        }
    }

    static void spawnAt(int index) {
        // Centres the label between the cells of the group's lowest and highest set bits, taking
        // the far corner 21 units past the latter's position.
        BoardEffects.computeCellPosition(Bits.nextSetBitIndex(Board.groupMasks[index], 0), true, false);
        int startX = BoardEffects.screenX;
        int startY = BoardEffects.screenY;
        BoardEffects.computeCellPosition(Bits.floorLog2(Board.groupMasks[index]), true, false);
        int endX = BoardEffects.screenX + 21;
        int endY = BoardEffects.screenY + 21;

        spawn(startX + (endX - startX) / 2, startY + (endY - startY) / 2, index, -1, -1);
    }

    static void removeExpired() {
        for (int idx = 0; idx < xs.length; idx++) {
            // An entry ends when its lifetime goes negative or it rises above y 0.
            if (xs[idx] != -1 && (lifetimes[idx] < 0 || ys[idx] < 0)) {
                activeMask &= ~(1L << owners[idx]);
                xs[idx] = -1;
                owners[idx] = -1;
                states[idx] = 0L;
            }
        }
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
        // Nothing is drawn while Game2.state is 2.
        if (Game2.state != 2) {
            for (int idx = 0; idx < xs.length; idx++) {
                if (xs[idx] != -1 && lifetimes[idx] >= 0)
                    drawEntry(g, values[idx], xs[idx], ys[idx], glyphs[idx], periods[idx], states[idx]);
            }
        }
        g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
    }

    static void drawEntry(Graphics g, int value, int x, int y, int glyph, int period, long state) {
        g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
        // Mirrors the glyph so it rises and then falls over one period: with period 6, glyphs 0 to
        // 5 show as 0, 1, 2, 3, 2, 1.
        if (glyph >= period / 2)
            glyph = period - glyph;
        if (glyph < 0)
            return;
        int stateIdx = Bits.nextSetBitIndex(state, 0);
        // State bits that are out of range fall back to table row 0.
        if (stateIdx < 0 || stateIdx >= Board.zeroIndex)
            stateIdx = 0;
        int labelIdx = glyph;
        BoardRenderer.textBuffer.setLength(0);
        BoardRenderer.textBuffer.append(value);
        char ch = placeholders[stateIdx].charAt(glyph);
        // In the countdown phase an overflow character, when one exists for this glyph, replaces
        // the placeholder and moves to the next glyph table.
        if ((state & 128L) != 0L && glyph < overflowLabels[stateIdx].length()) {
            ch = overflowLabels[stateIdx].charAt(glyph);
            labelIdx = glyph + 1;
        }
        int h = MainCanvas.getSpriteHeight(ch);
        // Centres the text vertically on y using the sprite height, then marks the same box dirty
        // so DirtyRects clears it later.
        int textY = y - h / 2;
        TextRenderer.draw(g, BoardRenderer.textBuffer, labels[labelIdx], ch, false, x, textY, 1, 0, 2);
        int textWidth = TextRenderer.measureText(BoardRenderer.textBuffer, labels[labelIdx], false);
        DirtyRects.addDirtyRect(x - textWidth / 2, textY, textWidth, h);
        g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
    }

    /**
     * Detaches every live entry from its owner and clears the mask bits, while the entries keep
     * animating until they expire.
     */
    static final void clearOwners() {
        for (int idx = 0; idx < xs.length; idx++) {
            if (xs[idx] != -1) {
                activeMask &= ~(1L << owners[idx]);
                owners[idx] = -1;
            }
        }
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws framed menu pages. The title frame is built from corner sprites and tiled images, the
 * content area is filled, and the item list gets scroll arrows, selection markers, a hint line and
 * a two-choice row. Layout comes from GameState fields; the frame images and size fields here are
 * filled in elsewhere. Each draw narrows the clip for its region and resets it to the full design
 * area before drawing markers that may lie outside.
 */
public class PageRenderer {
    static Image topImage = null;
    static Image bottomImage = null;
    static Image leftImage = null;
    static Image rightImage = null;
    static Image iconImage = null;
    /**
     * Height of the frame's top section; fill heights above it stretch the sides.
     */
    static int minHeight;
    static int spareOffset;
    static int sideMargin;
    static int bottomOffset;
    static int footerHeight;
    static int footerInset;

    static void drawHeader(Graphics g, int slot) {
        // Looks up a flag and a label value for the slot from two constant tables, so slot must
        // lie inside them. The background is filled after the frame is drawn.
        g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
        drawTitleBar(g, slot,
                "\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000".charAt(slot),
                (short) "\000\002\001\005\006\007\003\004\uffff\uffff\uffff\uffff\uffff\011\032\uffff\uffff\014\014\uffff\030\uffff\uffff\uffff\uffff\uffff\uffff\uffff\uffff\uffff\032\uffff\uffff\uffff\uffff\uffff\uffff\uffff\uffff\uffff\uffff\uffff\010\077\037\050\uffff\uffff\050\uffff\uffff\uffff\040\042\044\uffff\uffff".charAt(slot),
                GameState.getTitleFont(slot));
        clearBackground(g, slot);
    }

    static void drawPage(Graphics g, int slot, boolean centered) {
        if (GameState.getFocusIndex(slot) != -1) {
            // The header is drawn for GameState.currentIndex rather than for the slot passed in.
            drawHeader(g, GameState.currentIndex);
        }
        if (GameState.hasMore(slot)) {
            drawScrollArrows(g, slot);
        }
        drawItemList(g, slot, centered);
    }

    static void drawScrollArrows(Graphics g, int slot) {
        g.setClip(0, 0, MainCanvas.designWidth, MainCanvas.designHeight);
        int cx = GameState.contentX + GameState.contentWidth / 2 - 2;
        int jitter2 = GameState.getJitter(2) * 2;

        // The top arrow shows once scrolled, and the bottom arrow shows while rows remain below.
        // Example: 8 items, 5 visible rows and scrollPos 3 show only the top arrow.
        if (GameState.scrollPos[slot] != 0) {
            DrawUtil.drawNestedOutlineRight(g, cx, GameState.originY + GameState.getHeaderHeight(slot),
                    5, 15972109, 3, 10 + jitter2, 1253152);
        }
        if (GameState.scrollPos[slot] < GameState.getItemCount(slot) - GameState.visibleRows) {
            DrawUtil.drawNestedOutlineUp(g, cx,
                    GameState.originY + GameState.listHeight - GameState.getFooterHeight(slot) - 5,
                    5, 15972109, 3, 10 + jitter2, 1253152);
        }
    }

    static int drawItemList(Graphics g, int slot, boolean inactive) {
        int marginX = GameState.getInset(slot);
        int headerHeight = GameState.getHeaderHeight(slot);
        int footerSpace = GameState.getFooterHeight(slot);
        int centerX = GameState.contentX + GameState.contentWidth / 2;
        int arrowGap = 0;
        if (GameState.hasMore(slot)) {
            // Reserves 7 px at the top and bottom of the list for the arrows.
            arrowGap = 7;
        }
        int rowHeight = GameState.getRowStep(slot, inactive);
        int offset = GameState.scrollPos[slot];
        int total = GameState.getItemCount(slot);
        int clipX = GameState.contentX + marginX;
        int clipY = GameState.originY + headerHeight + arrowGap;
        int clipW = GameState.contentWidth - marginX * 2;
        // Example: listHeight 200, header 30, footer 20 and arrows shown give 200 - 30 - 20 - 14 =
        // 136.
        int clipH = GameState.listHeight - headerHeight - footerSpace - arrowGap * 2;
        int rowY = clipY;
        int fontIndex = GameState.getFontIndex(slot);
        int glyphH = FontTable.getGlyphHeight(fontIndex);
        g.setClip(clipX, clipY, clipW, clipH);

        // Draws at most visibleRows rows from scrollPos, stopping at the item count.
        for (int i = offset; i < offset + GameState.visibleRows && i < total; i++) {
            boolean selected = GameState.selectedRow[slot] == i;
            int cell = GameState.getCellGlyph(slot, i);
            int width = FontTable.stringWidth(TextRenderer.labels[cell], fontIndex);
            if (inactive) {
                drawItemRow(g, slot, i, centerX, rowY);
            } else {
                drawItemRow(g, slot, i, centerX, rowY);
            }
            if (selected) {
                // Markers sit beside the text, outside the list clip, so the clip widens and is
                // then restored for the next row.
                g.setClip(0, 0, MainCanvas.designWidth, MainCanvas.designHeight);
                int stepH = rowHeight;
                if (inactive) {
                    // Inactive lists centre the marker on the glyph height instead of the row
                    // step.
                    stepH = glyphH;
                }
                drawSideButtons(g, slot, centerX - width / 2, centerX + width / 2,
                        rowY + stepH / 2, 4);
                g.setClip(clipX, clipY, clipW, clipH);
            }
            ScreenRenderer.paintSlots(g, slot, rowY + glyphH, i);
            rowY += rowHeight;
        }
        // Returns the y just below the last drawn row.
        return rowY;
    }

    static void drawItemRow(Graphics g, int slot, int index, int x, int y) {
        int fontIndex = GameState.getFontIndex(slot);
        TextWrapper.drawText(g, GameState.getCellGlyph(slot, index),
                x, y, fontIndex, 2, GameState.getCellWidth(slot, index));
    }

    static int drawTitleBar(Graphics g, int slot, int flagIndex, int value, int colorIdx) {
        int rx = GameState.barLeft;
        int ry = GameState.barTop;
        int rw = GameState.barWidth;
        int rh = GameState.barHeight;
        int centerX = rx + rw / 2;
        // Cap widths for the top and bottom edges both come from getSpriteWidth. Anchor 20 is TOP
        // | LEFT in MIDP Graphics.
        int capW = MainCanvas.getSpriteWidth(79);
        int capH = MainCanvas.getSpriteWidth(38);

        g.setClip(0, 0, MainCanvas.designWidth, MainCanvas.designHeight);
        MainCanvas.drawSprite(g, 79, rx, ry, 20);

        // Limits the tiled top image to the span between the two corner sprites.
        g.setClip(rx + capW, 0, rw - capW * 2, MainCanvas.designHeight);
        MainCanvas.drawImageIfPresent(g, topImage, rx + capW, ry, 20);

        g.setClip(0, 0, MainCanvas.designWidth, MainCanvas.designHeight);
        MainCanvas.drawSprite(g, 80, rx + rw - capW, ry, 20);

        int sideH = GameState.listHeight;
        int fillH = GameState.getFillHeight(slot);
        // When the fill height exceeds minHeight, the side images grow by the difference and the
        // body is filled.
        if (fillH > minHeight) {
            sideH += fillH - minHeight;
            g.setColor(1253152);
            g.fillRect(rx + sideMargin, ry + minHeight, rw - sideMargin * 2, fillH - minHeight);
        }
        if (value != -1) {
            g.setColor(15319043);
            TextRenderer.drawLabel(g, value, centerX,
                    ry + (short) "\004".charAt(flagIndex), colorIdx, 2);
        }

        // Side images are clipped to the part below the top section.
        g.setClip(0, ry + minHeight, MainCanvas.designWidth, sideH);
        MainCanvas.drawImageIfPresent(g, leftImage, rx, ry + minHeight, 20);
        MainCanvas.drawImageIfPresent(g, rightImage, rx + rw - sideMargin, ry + minHeight, 20);

        g.setClip(0, 0, MainCanvas.designWidth, MainCanvas.designHeight);
        MainCanvas.drawSprite(g, 38, rx, ry + rh - footerHeight, 20);

        g.setClip(rx + capH, 0, rw - capH * 2, MainCanvas.designHeight);
        g.setColor(1253152);
        // Fills the bottom strip between the caps, leaving footerInset for the bottom image.
        g.fillRect(rx + capH, ry + rh - footerHeight, rw - capH * 2, footerHeight - footerInset);
        MainCanvas.drawImageIfPresent(g, bottomImage, rx + capH, ry + rh - footerInset, 20);

        g.setClip(0, 0, MainCanvas.designWidth, MainCanvas.designHeight);
        MainCanvas.drawSprite(g, 39, rx + rw - capH, ry + rh - footerHeight, 20);

        ScreenRenderer.paintHud(g);
        // Returns the y where content begins under the top section.
        return ry + minHeight;
    }

    static void drawCenteredText(Graphics g, int slot, int flagIndex, int colorIdx,
            int x, int y, int pad) {
        int textW = FontTable.stringWidth(TextRenderer.labels[flagIndex], colorIdx);
        // Pads the text width by pad on each side and centres the markers on the glyph height.
        drawSideButtons(g, slot, x - textW / 2 - pad, x + textW / 2 + pad,
                y + FontTable.getGlyphHeight(colorIdx) / 2, 0);
    }

    static void drawSideButtons(Graphics g, int slot, int leftX, int rightX, int midY, int pad) {
        int jitter4 = GameState.getJitter(2) * 4;
        // The left marker ends 5 + pad px before leftX, the right one starts pad px after rightX,
        // and both sit 5 px above midY. Their size grows by four times getJitter(2).
        DrawUtil.drawNestedOutline(g, leftX - 5 - pad, midY - 5,
                5, 15972109, 2, 15 + jitter4, 1253152);
        DrawUtil.drawNestedOutlineDown(g, rightX + pad, midY - 5,
                5, 15972109, 2, 15 + jitter4, 1253152);
    }

    static void drawHint(Graphics g, int slot, int footerY, int colorIdx) {
        int x = GameState.contentX + GameState.contentWidth / 2;
        int shift = 0;
        // Landscape screens shift the hint 4 px right.
        if (TextRenderer.canvasWidth > TextRenderer.canvasHeight) {
            shift = 4;
        }
        TextRenderer.drawLabel(g, x - TextRenderer.hintWidth / 2 + shift, footerY, colorIdx, false);
    }

    static void drawItemDetails(Graphics g, int slot) {
        drawItemInfo(g, slot, 2);
    }

    static void drawItemInfo(Graphics g, int slot, int colorIdx) {
        drawHeader(g, slot);
        int y = GameState.originY + GameState.getHeaderHeight(slot);
        drawHint(g, slot, y, colorIdx);
        if (GameState.getType(slot) == 0) {
            // Only type 0 pages show choices, placed below the hint height plus the line gap.
            drawChoices(g, slot, y + GameState.getHeight(slot) + TextRenderer.lineGap);
        }
    }

    static void drawChoices(Graphics g, int slot, int y) {
        int colorIdx = GameState.getTitleFont(slot);
        int text1 = GameState.getCellGlyph(slot, 0);
        int text2 = GameState.getCellGlyph(slot, 1);
        int half = GameState.contentWidth / 2;
        int centerX = GameState.contentX + half;
        // Options sit at a quarter and three quarters of the content width. Example: contentX 0
        // and width 160 give x1 = 40 and x2 = 120.
        int x1 = centerX - half / 2;
        int x2 = centerX + half / 2;
        // Widths come from GameState.currentIndex, not from slot.
        int w1 = GameState.getCellWidth(GameState.currentIndex, 0);
        int w2 = GameState.getCellWidth(GameState.currentIndex, 1);
        TextWrapper.drawText(g, text1, x1, y, colorIdx, 2, w1);
        TextWrapper.drawText(g, text2, x2, y, colorIdx, 2, w2);
        // Row 0 marks the first option; any other value marks the second.
        if (GameState.selectedRow[slot] == 0) {
            drawCenteredText(g, slot, GameState.getCellGlyph(slot, 0), colorIdx, x1, y, 4);
        } else {
            drawCenteredText(g, slot, GameState.getCellGlyph(slot, 1), colorIdx, x2, y, 4);
        }
    }

    static void clearBackground(Graphics g, int slot) {
        // Clips to the full screen size, not the design size, before filling the content area.
        g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
        g.setColor(1253152);
        g.fillRect(GameState.contentX, GameState.originY, GameState.contentWidth, GameState.listHeight);
    }
}

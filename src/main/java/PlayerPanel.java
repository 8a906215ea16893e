/*
 * Draws a side panel for the game board out of sprites: a framed slider column, a status strip
 * above the board, and a button row below it. initLayout computes positions and widths from sprite
 * sizes and must run before loadImages, which builds the two bar images at barWidth. Both must run
 * before paint, because paintProgress reads barBackground and barFill. paint calls paintStatus,
 * paintSlider and paintButtons in that order, each starting from panelX and BoardRenderer.boardY,
 * with the button row 168 pixels lower. Several painters share BoardRenderer.textBuffer as
 * scratch, clearing it first, and each either restores the caller's clip or resets it to the full
 * screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayerPanel {
    /**
     * Left edge of the panel, chosen to centre panelWidth within BoardRenderer.panelHeight.
     */
    static int panelX;
    static int panelWidth;
    /**
     * Progress bar width, 30 pixels narrower than the panel; barFill is built at exactly this
     * width.
     */
    static int barWidth;
    static int timeX;
    static int timeY;
    static Image barBackground = null;
    static Image barFill = null;

    /**
     * Every value comes from sprite sizes, so sprites must be loaded first. Example: if sprite 8
     * is 40 wide, panelWidth is 80 and barWidth is 50. timeY is the top of the button row (boardY
     * + 168) plus 16, raised by one twelfth of sprite 141's height.
     */
    static final void initLayout() {
        panelWidth = MainCanvas.getSpriteWidth(8) * 2;
        panelX = (BoardRenderer.panelHeight - panelWidth) / 2;
        barWidth = panelWidth - 30;
        timeX = (panelX + MainCanvas.getSpriteWidth(8)) - (MainCanvas.getSpriteWidth(116) / 2);
        int rowH = MainCanvas.getSpriteHeight(141) / 12;
        timeY = ((BoardRenderer.boardY + 168) + 16) - rowH;
    }

    /**
     * barFill spans the full barWidth, while barBackground is two sprite-4 widths narrower,
     * leaving room for the end sprites that paintProgress draws on each side of it.
     */
    static final void loadImages() {
        barFill = DrawUtil.createSpriteImage(BoardRenderer.canvasGraphics, barWidth, MainCanvas.getSpriteHeight(127), 127, true);
        int smallW = barWidth - (MainCanvas.getSpriteWidth(4) * 2);
        barBackground = DrawUtil.createSpriteImage(BoardRenderer.canvasGraphics, smallW, MainCanvas.getSpriteHeight(36), 36, true);
    }

    static final void paint(Graphics graphics) {
        paintStatus(graphics, panelX, BoardRenderer.boardY);
        paintSlider(graphics, panelX, BoardRenderer.boardY, 168);
        paintButtons(graphics, panelX, BoardRenderer.boardY + 168);
    }

    /**
     * Draws a vertical frame height pixels tall: top caps from sprites 20 and 21, a tiled body on
     * each side, and bottom caps from sprites 19 and 18. Nothing is drawn when height is 0 or
     * less.
     */
    static final void paintSlider(Graphics graphics, int x, int y, int height) {
        if (height > 0) {
            int startX = x;
            int startY = y;
            int capH = MainCanvas.getSpriteHeight(20);
            int stepH = MainCanvas.getSpriteHeight(14);
            int barW = MainCanvas.getSpriteWidth(14);
            graphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);
            MainCanvas.drawSprite(graphics, 20, x, y, 20);
            // Body height excludes both caps; steps rounds up so the last tile covers any
            // remainder, and the clip trims the overflow. Example: height 168 and capH 20 give
            // bodyH 128; stepH 16 gives 8 tiles, while stepH 15 gives 8 with remainder 8, so 9
            // tiles.
            int bodyH = height - (2 * capH);
            int steps = bodyH / stepH;
            if (bodyH % stepH > 0) {
                steps++;
            }
            // Skipped when the two caps alone fill the height, since bodyH would then be zero or
            // negative.
            if (height > 2 * capH) {
                int cy = y + capH;
                graphics.setClip(x, cy, barW, bodyH);
                for (int k = 0; k < steps; k++) {
                    MainCanvas.drawSprite(graphics, 14, x, cy, 20);
                    cy += stepH;
                }
            }
            graphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);
            int rightY = startY;
            // The right column sits at the combined width of sprites 8 and 9, the same span the
            // button row draws; its body clip covers the barW pixels left of rightX.
            int rightX = x + (((MainCanvas.getSpriteWidth(8) + MainCanvas.getSpriteWidth(9)) - 0));
            MainCanvas.drawSprite(graphics, 21, rightX, rightY, 24);
            if (height > 2 * capH) {
                int cy2 = startY + capH;
                graphics.setClip(rightX - barW, cy2, barW, bodyH);
                for (int k = 0; k < steps; k++) {
                    MainCanvas.drawSprite(graphics, 15, rightX, cy2, 24);
                    cy2 += stepH;
                }
            }
            graphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);
            // Bottom caps start right after the body, at y + capH + bodyH, which equals y + height
            // - capH.
            int bottomY = startY + bodyH + capH;
            int bottomX = startX;
            MainCanvas.drawSprite(graphics, 19, bottomX, bottomY, 20);
            MainCanvas.drawSprite(graphics, 18, bottomX + (((MainCanvas.getSpriteWidth(8) + MainCanvas.getSpriteWidth(9)) - 0)), bottomY, 24);
        }
    }

    /**
     * Picks one status display above the board, with labelY the height of sprite 130 above y. Game
     * mode 2 shows a selection or script text plus a clock. Otherwise the branches are tried in
     * order: blinking resume label, timed message, selection, then the score counter with a level
     * or time value. The caller's clip is saved and restored at the end.
     */
    static final void paintStatus(Graphics graphics, int x, int y) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);
        int startX = x;
        int startY = y;
        int labelY = y - MainCanvas.getSpriteHeight(130);
        MainCanvas.drawSprite(graphics, 130, x, labelY, 20);
        MainCanvas.drawSprite(graphics, 131, x + MainCanvas.getSpriteWidth(130), labelY, 20);
        if (Game2.gameMode == 2) {
            if (Game2.state != 2) {
                if (GameState.currentIndex != 21 && GameState.currentIndex != 17) {
                    if (TextRenderer.inputBuffer.length() > 0) {
                        paintSelection(graphics);
                    } else if (ScriptRunner.outBuffer.length() > 0 && Game2.state != 12) {
                        paintText(graphics, startX + MainCanvas.getSpriteWidth(130), getTitleY());
                    }
                }
                // A tickLimit of -1 means no limit; other values are clamped at 0 and shown in
                // minute format only while ScriptRunner.delayTicks is positive.
                if (Board.tickLimit != -1) {
                    boolean flag = ScriptRunner.delayTicks > 0;
                    paintTime(graphics, startX + 20, labelY + 12, 1, Math.max(Board.tickLimit, 0), flag);
                }
            }
        } else if (Game2.replaying && GameController.screenState == 10) {
            // Blink the label on and off while resuming
            if (++GameController.flashMarker % 4 >= 2) {
                // flashMarker advances on every paint, so the label shows for two paints out of
                // each four.
                paintLabel(graphics, null, 13, startX, startY);
            }
        } else if (GameController.messageTimer != -1 && GameController.textBuffer.length() > 0 && GameController.screenState == 10) {
            paintLabel(graphics, GameController.textBuffer, -1, startX, startY);
        } else if (TextRenderer.inputBuffer.length() > 0 && GameController.screenState == 10) {
            paintSelection(graphics);
        } else if (Game2.state != 2 || (0x80L & (1L << Game2.subState)) != 0) {
            paintCounter(graphics, startX + MainCanvas.getSpriteWidth(130), labelY + 7);
            if (Game2.state != 2) {
                // The default shows the level number counted from 1; a time limit outside a replay
                // switches to tickLimit in minute format. During a replay with a time limit no
                // value is drawn.
                int value = Game2.levelNumber + 1;
                boolean flag = false;
                if (Board.tickLimit != -1 && !Game2.replaying) {
                    value = Board.tickLimit;
                    flag = true;
                }
                if (Board.tickLimit == -1 || !Game2.replaying) {
                    paintTime(graphics, startX + 20, labelY + 12, 1, value, flag);
                }
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Fills BoardRenderer.textBuffer with value / 60, a comma and value % 60 padded to two digits
     * when timed, or else the plain number. Example: timed 125 becomes 2,05. The caller's clip is
     * restored at the end.
     */
    static final void paintTime(Graphics graphics, int x, int y, int style, int value, boolean timed) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int glyphH = MainCanvas.getSpriteHeight(27);
        BoardRenderer.textBuffer.setLength(0);
        if (timed) {
            BoardRenderer.textBuffer.append(value / 60);
            BoardRenderer.textBuffer.append(',');
            int secs = value % 60;
            if (secs < 10) {
                BoardRenderer.textBuffer.append(0);
            }
            BoardRenderer.textBuffer.append(secs);
        } else {
            BoardRenderer.textBuffer.append(value);
        }
        if (!timed && Game2.gameMode != 2) {
            // Draw the label glyph by glyph, cut out of sprite 27
            for (int ci = 0; ci < TextRenderer.labels[144].length(); ci++) {
                int si = 0;
                while (si < "".length()) {
                    if ("".charAt(si) != TextRenderer.labels[144].charAt(ci)) {
                        si++;
                    } else {
                        char glyphOffset = "\000\000".charAt(si * 2);
                        char glyphWidth = "\000\000".charAt((si * 2) + 1);
                        graphics.setClip(x, y, glyphWidth, glyphH);
                        MainCanvas.drawSprite(graphics, 27, x - glyphOffset, y, 20);
                        x += glyphWidth;
                        break;
                    }
                }
            }
            x++;
        }
        // In modes 0 and 1, values above 99 draw a single clipped piece of sprite 27 instead of
        // the digits.
        if (value > 99 && (Game2.gameMode == 0 || Game2.gameMode == 1)) {
            char glyphOffset = "\000\000".charAt("\000\000".length() - 2);
            char glyphWidth = "\000\000".charAt("\000\000".length() - 1);
            graphics.setClip(x, y, glyphWidth, glyphH);
            MainCanvas.drawSprite(graphics, 27, x - glyphOffset, y, 20);
        } else {
            graphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);
            TextRenderer.draw(graphics, BoardRenderer.textBuffer, "\000\007\007\007\016\007\025\007\034\007\043\007\052\007\061\007\070\007\077\007\106\007", 89, false, x, y, 1, 0, style);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * The progress bar is drawn first, so sprites 8 and 9 land on top of it where they overlap.
     * The page number and scroll indicator are then centred on the seam between sprites 8 and 9,
     * followed by the line glyphs, and finally the caller's clip is restored.
     */
    static final void paintButtons(Graphics graphics, int x, int y) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int startX = x;
        graphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);
        paintProgress(graphics, startX + 15, y + 1);
        MainCanvas.drawSprite(graphics, 8, x, y, 20);
        MainCanvas.drawSprite(graphics, 9, startX + MainCanvas.getSpriteWidth(8), y, 20);
        paintPageNumber(graphics, startX + MainCanvas.getSpriteWidth(8), y + 16);
        paintScroll(graphics, startX + MainCanvas.getSpriteWidth(8), y + 16);
        paintLines(graphics, startX, y);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Reads a sprite id from a four-entry table at index, clamped below at 0; reversed mirrors the
     * index, so 0 becomes 3. The sprite is drawn centred on the screen, and clipRect narrows the
     * existing clip instead of replacing it, leaving it narrowed afterwards.
     */
    static final void paintCenteredChar(Graphics graphics, int index, boolean reversed) {
        if (index < 0) {
            index = 0;
        }
        if (reversed) {
            index = "\070\071\072\073".length() - index;
            index--;
        }
        char ch = "\070\071\072\073".charAt(index);
        int charW = MainCanvas.getSpriteWidth(ch);
        int charH = MainCanvas.getSpriteHeight(ch);
        int cx = MainCanvas.halfWidth - (charW / 2);
        int cy = MainCanvas.halfHeight - (charH / 2);
        graphics.clipRect(cx, cy, charW, charH);
        MainCanvas.drawSprite(graphics, ch, cx, cy, 20);
    }

    /**
     * TextRenderer.draw gets 5 and the wave value from DrawUtil.wrapPingPong, and the clip is one
     * fifth of sprite 105's height, so only one band of that sprite shows. Scores of 9999999 or
     * more are replaced by label 145, drawn on the title line.
     */
    static final void paintCounter(Graphics graphics, int x, int y) {
        int wave = DrawUtil.wrapPingPong(5, GameController.subCounter);
        BoardRenderer.textBuffer.setLength(0);
        if (Counter2.displayedScore < 9999999) {
            graphics.setClip(0, y, MainCanvas.width, MainCanvas.getSpriteHeight(105) / 5);
            BoardRenderer.textBuffer.append(TextRenderer.formatNumber(Counter2.displayedScore));
            TextRenderer.draw(graphics, BoardRenderer.textBuffer, "\000\007\007\007\016\007\025\007\034\007\043\007\052\007\061\007\070\007\077\007\106\007", 105, true, x, y, 5, wave, 2);
        } else {
            int titleY = getTitleY();
            graphics.setClip(0, titleY, MainCanvas.width, FontTable.getGlyphHeight(1));
            BoardRenderer.textBuffer.append(TextRenderer.labels[145]);
            TextRenderer.drawBufferRange(graphics, BoardRenderer.textBuffer, 0, BoardRenderer.textBuffer.length(), x, titleY, 1, 2, false);
        }
        graphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);
    }

    /**
     * Fill is Board.fullTime as a percentage of Board.colorTurn scaled to barWidth, plus 3
     * whenever colorTurn is positive. Example: fullTime 30, colorTurn 120 and barWidth 50 give pct
     * 25 and fill 12, plus 3, so 15; integer division truncates at each step.
     */
    static final void paintProgress(Graphics graphics, int x, int y) {
        int startX = x;
        int startY = y;
        MainCanvas.drawSprite(graphics, 4, x, y + 1, 20);
        int afterLeft = x + MainCanvas.getSpriteWidth(4);
        MainCanvas.drawImageIfPresent(graphics, barBackground, afterLeft, y, 20);
        int afterBar = afterLeft + barBackground.getWidth();
        MainCanvas.drawSprite(graphics, 5, afterBar, y + 1, 20);
        int fill = 0;
        if (Board.fullTime > 0 && Board.colorTurn > 0) {
            int pct = (Board.fullTime * 100) / Board.colorTurn;
            fill = (barWidth * pct) / 100;
        }
        if (Board.colorTurn > 0) {
            fill += 3;
        }
        if (fill > 0) {
            int height = barFill.getHeight();
            int capW = MainCanvas.getSpriteWidth(77);
            int stepH = MainCanvas.getSpriteHeight(77) / 11;
            // The plain fill stops capW short of its end and sprite 77 covers the last capW
            // pixels; when fill is no wider than the cap, only the cap is drawn, clipped to fill.
            if (fill > capW) {
                graphics.setClip(startX, startY, fill - capW, height);
                MainCanvas.drawImageIfPresent(graphics, barFill, startX, startY, 20);
            }
            // Animated end cap, frame chosen by the effect cycle
            int fillX = startX + (fill - capW);
            graphics.setClip(startX, startY, fill, height);
            // Sprite 77 holds 11 frames stacked vertically; shifting it up by stepH times
            // BoardEffects.cycleIndex moves the chosen frame into the clip.
            MainCanvas.drawSprite(graphics, 77, fillX, startY - (stepH * BoardEffects.cycleIndex), 20);
        }
        graphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);
    }

    /**
     * The text is a comma followed by levelProgress + 1, capped at Game2.LAST_INDEX. The clip is
     * textW wide, centred on x, and one sixth of sprite 141 tall.
     */
    static final void paintPageNumber(Graphics graphics, int x, int y) {
        BoardRenderer.textBuffer.setLength(0);
        BoardRenderer.textBuffer.append(',').append(Math.min(GameController.levelProgress + 1, Game2.LAST_INDEX));
        int rowH = MainCanvas.getSpriteHeight(141) / 6;
        int textW = TextRenderer.measureText(BoardRenderer.textBuffer, "\000\007\007\007\016\007\025\007\034\007\043\007\052\007\061\007\070\007\077\007\106\007", true);
        int stateVal = GameController.stateCounter;
        // In animation states 3, 9 and 15, stateVal folds back from 5 upward, so 7 becomes 3. In
        // state 2, values of -2 and below become 4 minus their magnitude, so -3 becomes 1. A
        // negative result hides the number.
        if (GameController.animState == 3 || GameController.animState == 9 || GameController.animState == 15) {
            if (stateVal >= 5) {
                stateVal = 10 - stateVal;
            }
        } else if (GameController.animState == 2 && stateVal <= -2) {
            stateVal = Math.abs(-4) - Math.abs(stateVal);
        }
        if (stateVal >= 0) {
            graphics.setClip(x - (textW / 2), y, textW, rowH);
            TextRenderer.draw(graphics, BoardRenderer.textBuffer, "\000\007\007\007\016\007\025\007\034\007\043\007\052\007\061\007\070\007\077\007\106\007", 141, true, x, y, 6, stateVal, 2);
        }
    }

    /**
     * Clips to the text area, one glyph row tall, and draws the marquee unless
     * GameState.currentIndex is 19. For each area edge that lies inside viewStart to viewStart +
     * viewLength, one quarter-width frame of sprite 91 is drawn just outside that edge, offset by
     * Bits.nextRandom(4) times slotW on each paint.
     */
    static final void paintSelection(Graphics graphics) {
        graphics.setClip(TextRenderer.areaLeft, TextRenderer.areaTop, TextRenderer.areaRight - TextRenderer.areaLeft, FontTable.getGlyphHeight(1));
        if (GameState.currentIndex != 19) {
            TextRenderer.drawMarquee(graphics, -1);
        }
        int slotW = MainCanvas.getSpriteWidth(91) / 4;
        int slotH = MainCanvas.getSpriteHeight(91);
        int slotY = (TextRenderer.areaTop + (FontTable.getGlyphHeight(1) - slotH)) - 1;
        if (TextRenderer.viewStart <= TextRenderer.areaRight && TextRenderer.viewStart + TextRenderer.viewLength >= TextRenderer.areaRight) {
            int off = Bits.nextRandom(4) * slotW;
            graphics.setClip(TextRenderer.areaRight, slotY, slotW, slotH);
            MainCanvas.drawSprite(graphics, 91, TextRenderer.areaRight - off, slotY, 20);
        }
        if (TextRenderer.viewStart <= TextRenderer.areaLeft && TextRenderer.viewStart + TextRenderer.viewLength >= TextRenderer.areaLeft) {
            int off = Bits.nextRandom(4) * slotW;
            graphics.setClip(TextRenderer.areaLeft - slotW, slotY, slotW, slotH);
            MainCanvas.drawSprite(graphics, 91, (TextRenderer.areaLeft - slotW) - off, slotY, 20);
        }
    }

    /**
     * Centres the text on x plus sprite 130's width, 15 pixels above y. A labelIndex of -1 selects
     * buffer instead of a label, and buffer is only read in that case, so callers pass null
     * otherwise.
     */
    static final void paintLabel(Graphics graphics, StringBuffer buffer, int labelIndex, int x, int y) {
        int textWidth;
        if (labelIndex != -1) {
            textWidth = FontTable.stringWidth(TextRenderer.labels[labelIndex], 1);
        } else {
            textWidth = FontTable.bufferWidth(buffer, 1);
        }
        int left = x + (MainCanvas.getSpriteWidth(130) - (textWidth / 2));
        y -= 15;
        graphics.setClip(left, y, textWidth, FontTable.getGlyphHeight(1));
        if (labelIndex != -1) {
            TextRenderer.drawLabel(graphics, labelIndex, left, y, 1, 1);
        } else {
            TextRenderer.drawBufferRange(graphics, buffer, 0, buffer.length(), left, y, 1, 1);
        }
    }

    /**
     * Clips to the design dimensions rather than the screen size that the other painters use.
     */
    static final void paintText(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, MainCanvas.designWidth, MainCanvas.designHeight);
        TextRenderer.drawBufferRange(graphics, ScriptRunner.outBuffer, 0, ScriptRunner.outBuffer.length(), x, y, 1, 2);
    }

    /**
     * Draws nothing in controller mode 11, and mode 12 forces the first frame. Sprites 116 and 117
     * sit one on each side of x; shifting both up by pending * step selects a frame within the
     * one-step-high clip, which spans the width of sprite 116 on either side of x.
     */
    static final void paintScroll(Graphics graphics, int x, int y) {
        int pending = GameController.pendingCount;
        if (GameController.mode == 11) {
            return;
        }
        if (GameController.mode == 12) {
            pending = 0;
        }
        int step = MainCanvas.getSpriteHeight(116) / 5;
        int offset = pending * step;
        int halfW = MainCanvas.getSpriteWidth(116);
        graphics.setClip(x - halfW, y, halfW * 2, step);
        MainCanvas.drawSprite(graphics, 116, x, y - offset, 24);
        MainCanvas.drawSprite(graphics, 117, x, y - offset, 20);
    }

    /**
     * Draws GameController.lineIndex copies of one glyph sprite in a row. Glyph, spacing and
     * grouping come from per-level tables indexed by levelIndex and clamped to their last entry.
     * Once levelProgress reaches LAST_INDEX, the glyph cycles through a table driven by
     * stateCounter.
     */
    static final void paintLines(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);
        int offsetX = 0;
        GameController.showLine(0);
        // Shifts the position set by showLine(0) by the offset of x and y from panelX and boardY +
        // 168, so a call at the usual button-row origin leaves it unchanged.
        GameController.textX += x - PlayerPanel.panelX;
        GameController.textY += y - (BoardRenderer.boardY + 168);
        char period = "\005".charAt(Math.min("\005".length() - 1, GameController.levelIndex));
        char gap = "\001".charAt(Math.min("\001".length() - 1, GameController.levelIndex));
        char wrap = "\004".charAt(Math.min("\004".length() - 1, GameController.levelIndex));
        char glyph;
        if (GameController.levelProgress < Game2.LAST_INDEX) {
            glyph = "<".charAt(Math.min("<".length() - 1, GameController.levelIndex));
        } else {
            glyph = "<<<<<<".charAt(DrawUtil.wrapPingPong("<<<<<<".length(), GameController.stateCounter));
        }
        int glyphW = MainCanvas.getSpriteWidth(glyph);
        for (int li = 0; li < GameController.lineIndex; li++) {
            // Extra spacing after every group of "period" glyphs
            if (li != 0 && li % period == 0) {
                // Example with a period of 3: the wrap gap is added before glyphs 3, 6 and 9, on
                // top of the per-glyph width plus gap.
                offsetX += wrap;
            }
            MainCanvas.drawSprite(graphics, glyph, GameController.textX + offsetX, GameController.textY, 20);
            offsetX += glyphW + gap;
        }
    }

    /**
     * The title line sits 15 pixels above the board top, the same offset paintLabel subtracts from
     * its y.
     */
    static final int getTitleY() {
        return BoardRenderer.boardY - 15;
    }
}

/*
 * Draws the 168 by 168 pixel board area and its transitions onto a MIDP Graphics. paint either
 * redraws the whole board or, in state 2, runs sub-states that grow or shrink a centred band of
 * the board in quarter steps. paintPanel repaints only dirty rectangles: it hands four
 * sprite-table layers to drawCells, which walks each rectangle's cell bit mask and passes the
 * cells to drawCell, while drawMarkers, drawLabels and drawCount add marker shapes, cursor labels
 * and countdown numbers. Most drawing narrows the clip and restores it afterwards. initLayout must
 * run before drawCount, because initLayout creates the shared textBuffer.
 */
import javax.microedition.lcdui.Graphics;

public class BoardRenderer {
	static boolean useClip = true;
	static Graphics canvasGraphics;
	static int boardX = 0;
	static int boardY = 0;
	static int cellGroup = 0;
	static int spacing = 0;
	static int offsetDelta;
	static int cellSize;
	static int halfCell;
	static int scaleFactor;
	static int thirdCell;
	static int panelRight;
	static int panelTop;
	static int panelHeight;
	static int panelWidth;
	/**
	 * Second colour handed to DrawUtil.blendColor for markers, and the fill of their inner shapes.
	 */
	static int highlightColor;
	static int selectedIndex = 0;
	static final String[] labelsPrimary = {"(", "(", "(", "(", "(", "(", "(", "("};
	static final String[] labelsAlt = {")", ")", ")", ")", ")", ")", ")", ")"};
	static final String[] labelsDefault = {" ", " ", " ", " ", " ", " ", " ", " "};
	/**
	 * Marker outline colours, indexed by BoardEffects.iconCells.
	 */
	static int[] pieceColors = {0xFF0000, 0xFF8000, 0xFFFF00, 0x00C000, 0x0060FF, 0xA000FF, 0xFFFFFF, 0x808080, 0x00FFFF};
	static StringBuffer textBuffer;
	static int maxWidth;
	static int halfMaxWidth;
	static int rowIndex = 0;

	static void initLayout() {
		panelWidth = 220;
		panelHeight = 176;
		panelRight = 0 + panelWidth;
		panelTop = 0 + panelHeight;
		textBuffer = new StringBuffer(128);
	}

	static void initMetrics() {
		cellSize = MainCanvas.getSpriteWidth(128);
		halfCell = cellSize / 2;
		// cell size in 14-bit fixed point, doubled
		scaleFactor = cellSize * 2 * 1 << 14;
		thirdCell = cellSize / 3;
		PlayerPanel.initLayout();
		cellGroup = 125;
		spacing = 10;
		// Subtracting 84, half the 168-pixel board, centres it horizontally; vertically it sits 3
		// pixels above centre.
		boardX = MainCanvas.halfWidth - 84 - 0;
		boardY = MainCanvas.halfHeight - 84 - 3;
		// Half the gap between the 21-pixel grid pitch and the sprite width, e.g. cellSize 17
		// gives 2.
		offsetDelta = Math.abs(21 - cellSize);
		if (offsetDelta != 0) offsetDelta /= 2;
		int labelIndex = 3;
		// Sums label 0's x offset made positive, label 3's x offset and the width of label 3's
		// sprite, read from the same (dx, dy) char-pair table drawLabels uses; the short cast lets
		// that table hold negative offsets.
		maxWidth = Math.abs((short) "\ufffd\ufffd\022\ufffd\047\ufffd\047\022\047\047\022\047\ufffd\047\ufffd\022"
			.charAt(0))
			+ (short) "\ufffd\ufffd\022\ufffd\047\ufffd\047\022\047\047\022\047\ufffd\047\ufffd\022"
				.charAt(labelIndex * 2)
			+ MainCanvas.getSpriteWidth(labelsPrimary[labelIndex].charAt(0));
		halfMaxWidth = maxWidth / 2;
	}

	static void paint(Graphics graphics) {
		DirtyRects.paintDirty(graphics);
		// State 2 runs the show/hide transition; other states draw the whole board, then cursor
		// labels only while input is allowed, then the player panel and floating text on top.
		if (Game2.state == 2) {
			paintPieces(graphics);
		} else {
			paintPanel(graphics, boardX, boardY, 168, 168);
			if (BoardEffects.isInputAllowed()) drawLabels(graphics, Game2.cursorX, Game2.cursorY, true);
			PlayerPanel.paint(graphics);
			FloatingText.paint(graphics);
		}
	}

	static void paintPieces(Graphics graphics) {
		// Negative tick counts clamp to 0.
		int step = Math.max(0, Game2.subStateTicks);
		int cursorFrame = 100;
		// Frame 100 is passed on the first turn; afterwards the level number cycles 0, 1, 2.
		if (!Board.firstTurn) cursorFrame = Game2.levelNumber % 3;
		// sub-states 0..6 draw the cursor layer
		if ((0x7fL & (1L << Game2.subState)) != 0L)
			if (Game2.subState != 4 && Game2.subState != 3) {
				Cursor.draw(graphics, cursorFrame);
			} else {
				int width = 168;
				int fullHeight = 168;
				// The band is step quarters of 168 pixels, centred on the board: step 2 gives 84
				// pixels starting 42 below boardY.
				int height = fullHeight / 4 * step;
				int top = boardY + (fullHeight - height) / 2;
				if (Game2.subState == 4) {
					if (Game2.subState == 6) step = 3;

					// Sub-state 4 shrinks the band instead: step 0 gives 126 pixels.
					height = 168 / 4 * (4 - step - 1);
					top = boardY + (168 - height) / 2;
				}

				Cursor.draw(graphics, 0, 100, boardX, top, width, height, cursorFrame);
			}

		// sub-states 7..9 draw the full board
		if ((0x380L & (1L << Game2.subState)) != 0L) {
			paintPanel(graphics, boardX, boardY, 168, 168);
			PlayerPanel.paint(graphics);
			FloatingText.paint(graphics);
		} else if (Game2.subState == 5) {
			PlayerPanel.paintCenteredChar(graphics, step, false);
		} else if (Game2.subState != 4 && Game2.subState != 6) {
			if (Game2.subState == 2) {
				PlayerPanel.paintCenteredChar(graphics, step, true);
			} else if (Game2.subState == 3) {
				// Sub-state 3 redraws the board clipped to the growing band and places the panel's
				// status and slider at its top and its buttons at its bottom edge.
				int fullHeight = 168;
				int height = fullHeight / 4 * step;
				int top = boardY + (fullHeight - height) / 2;
				paintPanel(graphics, boardX, top, 168, height);
				PlayerPanel.paintStatus(graphics, PlayerPanel.panelX, top);
				PlayerPanel.paintSlider(graphics, PlayerPanel.panelX, top, height);
				PlayerPanel.paintButtons(graphics, PlayerPanel.panelX, top + height);
			}
		} else {
			// Sub-state 6 pins step at 3, so the band is 42 × (4 − 3 − 1) = 0 pixels high and the
			// board is hidden.
			if (Game2.subState == 6) step = 3;

			int height = 168 / 4 * (4 - step - 1);
			int top = boardY + (168 - height) / 2;
			paintPanel(graphics, boardX, top, 168, height);
			PlayerPanel.paintStatus(graphics, PlayerPanel.panelX, top);
			PlayerPanel.paintSlider(graphics, PlayerPanel.panelX, top, height);
			PlayerPanel.paintButtons(graphics, PlayerPanel.panelX, top + height);
		}

	}

	static void paintPanel(Graphics graphics, int x, int y, int width, int height) {
		// The caller's rectangle is kept because each drawCells pass narrows the clip; it is
		// restored before every layer.
		int clipX = x;
		int clipY = y;
		int clipWidth = width;
		int clipHeight = height;
		graphics.setClip(x, y, width, height);
		// Layers go in the order 3, markers, 1, 0, 2, so later ones overlay earlier ones; only
		// layer 3 reads the cached masks.
		drawCells(graphics, Config.cellLabels, Config.cellWidths, Config.cellHeights, Config.cellBaseX, BoardEffects.missCounts, Config.cellFlags, 3, DirtyRects.rectMaskCache);
		if (GameState.currentIndex != 56) drawMarkers(graphics);

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		drawCells(graphics, Config.cellLabels, Config.cellWidths, Config.cellHeights, Config.cellBaseX, BoardEffects.missCounts, Config.cellFlags, 1, DirtyRects.rectMasks);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		drawCells(graphics, Config.hintLabels, Config.hintWidths, Config.hintHeights, Config.hintBaseX, BoardEffects.hitCounts, Config.hintFlags, 0, DirtyRects.rectMasks);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		drawCells(graphics, Config.overlayLabels, Config.overlayWidths, Config.overlayHeights, Config.overlayBaseX, BoardEffects.stateCounts, Config.overlayFlags, 2, DirtyRects.rectMasks);
		// Runs only after the last layer has read DirtyRects.rectMasks.
		DirtyRects.resetMasks();
		graphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);
	}

	static void drawCells(Graphics graphics, String[] labels, int[] widths, int[] heights, int[] frameCounts, int[] frames, long[] flags, int layer, long[] masks) {
		// Rectangles are x, y, width, height quadruples in DirtyRects.rectInfo; the walk starts at
		// savedRectTop and moves down while the mask index moves up, so savedRectTop 8 pairs
		// records 8, 4 and 0 with masks 0, 1 and 2. A negative savedRectTop draws nothing.
		int rectOffset = DirtyRects.savedRectTop;
		int maskIndex = 0;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.setColor(0);

		// each dirty rectangle has a bit mask of the cells it covers
		while (rectOffset >= 0) {
			if (masks[maskIndex] != 0L) {
				int rectX = DirtyRects.rectInfo[rectOffset + 0];
				int rectY = DirtyRects.rectInfo[rectOffset + 1];
				int rectWidth = DirtyRects.rectInfo[rectOffset + 2];
				int rectHeight = DirtyRects.rectInfo[rectOffset + 3];

				for (int cell = Bits.nextSetBitIndex(masks[maskIndex], 0);
						 cell != -1;
						 cell = Bits.nextSetBitIndex(masks[maskIndex], cell + 1)) {
					// drawCell narrows the clip further, so each cell starts again from the entry
					// clip intersected with this dirty rectangle.
					graphics.setClip(clipX, clipY, clipWidth, clipHeight);
					graphics.clipRect(rectX, rectY, rectWidth, rectHeight);
					// When currentIndex is 56 the cell at PlayScreen.level is skipped, matching
					// paintPanel leaving out markers in that case.
					if (cell != PlayScreen.level || GameState.currentIndex != 56) {
						BoardEffects.computeCellPosition(cell, false, true);
						drawCell(graphics, cell, BoardEffects.screenX, BoardEffects.screenY, rectX, rectY, rectWidth, rectHeight, labels, widths, heights, frameCounts, frames, flags, layer);
					}
				}
			}

			rectOffset -= 4;
			++maskIndex;
		}

	}

	static void drawCell(Graphics graphics, int cell, int x, int y, int rectX, int rectY,
											 int rectWidth, int rectHeight, String[] labels, int[] widths, int[] heights, int[] frameCounts,
											 int[] frames, long[] flags, int layer) {
		long cellMask = 1L << cell;
		// A group of −1, a piece index outside the group's sprite string, or a height of −1 skips
		// the sprite, though the count below may still be drawn.
		int group = BoardEffects.groupOfCell(cell);
		int pieceIndex = Board.pieceIndexOf(cellMask);
		if (group != -1 && pieceIndex >= 0 && pieceIndex < labels[group].length()
				&& heights[group] != -1) {
			long groupFlags = flags[group];
			int frameCount = frameCounts[group];
			int frame = Math.max(0, frames[cell]);
			// flag 2: animation plays forward then backward
			if ((groupFlags & 2L) != 0L) {
				// Example: 4 frames give a cycle of 6, and frames 0 to 5 show 0, 1, 2, 3, 2, 1.
				int cycleLength = frameCount * 2 - 2;
				if (frame >= cycleLength / 2) frame = cycleLength - frame;
			}

			int height = heights[group];
			int width = widths[group];
			// Frames lie side by side in one strip; drawing at x − frameOffset with the clip
			// narrowed to one frame's width shows only the current frame.
			int frameOffset = frame * width;
			short sprite = (short) labels[group].charAt(pieceIndex);
			// flag 128: center the sprite on the cell
			if ((groupFlags & 128L) != 0L) {
				// Sprites larger than the 21-pixel cell shift up and left by half the excess:
				// width 31 moves x back by 5.
				x -= (width - 21) / 2;
				y -= (height - 21) / 2;
			}

			// Sprite code −2 blanks the dirty rectangle in black; −1 or a frame past the group's
			// count draws nothing.
			if (sprite == -2) {
				graphics.clipRect(rectX, rectY, rectWidth, rectHeight);
				graphics.setColor(0);
				graphics.fillRect(rectX, rectY, rectWidth, rectHeight);
			} else if (frame < frameCounts[group] && sprite != -1) {
				graphics.clipRect(x, y, width, height);
				// Anchor 20 is Graphics.TOP | Graphics.LEFT.
				MainCanvas.drawSprite(graphics, sprite, x - frameOffset, y, 20);
			}
		}

		// Countdowns appear only on layer 2, for the PlayScreen.level cell in state 9 or cells
		// where Board.maskHas reports 13 or 14 with non-negative lock and cooldown, and never in
		// states 2 or 8; x and y already include any centring shift.
		if (layer == 2
				&& (cell == PlayScreen.level && Game2.state == 9
				|| (Board.maskHas(cellMask, 13) || Board.maskHas(cellMask, 14))
				&& BoardEffects.cellLocks[cell] >= 0
				&& Board.cooldowns[cell] >= 0)
				&& Game2.state != 2
				&& Game2.state != 8) drawCount(graphics, cell, x + 10, y + 10, pieceIndex);

	}

	static void drawCount(Graphics graphics, int cell, int x, int y, int pieceIndex) {
		// The clip is saved so drawing the number leaves the dirty-rectangle clip from drawCells
		// intact.
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		textBuffer.setLength(0);
		// textBuffer is shared, so it is emptied first; negative cooldowns show as 0.
		textBuffer.append(Math.max(Board.cooldowns[cell], 0));
		graphics.setClip(boardX, boardY, 168, 168);
		// Raising by half the height of sprite 72 centres the text vertically on y.
		int textY = y - MainCanvas.getSpriteHeight(72) / 2;
		TextRenderer.draw(graphics, textBuffer, "\000\007\007\007\016\007\025\007\034\007\043\007\052\007\061\007\070\007\077\007\106\007", 72, false, x, textY, 1, 0, 2);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	static void drawLabels(Graphics graphics, int column, int row, boolean visible) {
		graphics.setClip(boardX, boardY, 168, 168);
		int timer = BoardEffects.shakeTimer;
		int frame = 0;
		int usePrimary = 0;
		int useAlt = 0;
		// Labels sit around the 21-pixel cell at column, row, each shifted by its own (dx, dy)
		// char pair from the offset table.
		int originX = boardX + column * 21;
		int originY = boardY + row * 21;
		// Mode 0 draws labelsDefault with lastFrame 0; mode 1 uses labelsPrimary and mode 2
		// labelsAlt, each with lastFrame 1.
		int lastFrame = " ".length() - 1;
		if (BoardEffects.mode == 1) {
			lastFrame = " ".length();
			usePrimary = 1;
		} else if (BoardEffects.mode == 2) {
			lastFrame = " ".length();
			useAlt = 1;
		}

		for (int i = 0; i < labelsPrimary.length; ++i) {
			if (BoardEffects.mode == 0) {
				// In mode 0 the timer sweeps across the labels: label i animates while timer is
				// between i and i + lastFrame, and a timer of −1 puts every label on its last
				// frame.
				if (timer == -1) frame = lastFrame;
				else if (timer >= i && timer <= i + lastFrame) frame = timer - i;
				else frame = lastFrame;
			} else if (BoardEffects.mode == 1) {
				// Modes 1 and 2 animate all labels together, taking the frame from
				// DrawUtil.wrapPingPong.
				frame = DrawUtil.wrapPingPong(lastFrame, timer);
				usePrimary = 1;
			} else if (BoardEffects.mode == 2) {
				frame = DrawUtil.wrapPingPong(lastFrame, timer);
				useAlt = 1;
			}

			short dx = (short) "\ufffd\ufffd\022\ufffd\047\ufffd\047\022\047\047\022\047\ufffd\047\ufffd\022"
					.charAt(i * 2);
			short dy = (short) "\ufffd\ufffd\022\ufffd\047\ufffd\047\022\047\047\022\047\ufffd\047\ufffd\022"
					.charAt(i * 2 + 1);
			if (usePrimary != 0)
				MainCanvas.drawSprite(graphics, labelsPrimary[i].charAt(frame), originX + dx, originY + dy, 20);
			else if (useAlt != 0)
				MainCanvas.drawSprite(graphics, labelsAlt[i].charAt(frame), originX + dx, originY + dy, 20);
			else
				MainCanvas.drawSprite(graphics, labelsDefault[i].charAt(frame), originX + dx, originY + dy, 20);
		}

		graphics.setClip(0, panelTop, panelHeight, panelWidth);
	}

	static void drawMarkers(Graphics graphics) {
		int colorStep = 28;
		graphics.setClip(boardX, boardY, 168, 168);

		for (int i = 0; i < BoardEffects.iconTimers.length; ++i)
			if (BoardEffects.iconTimers[i] >= 0) {
				// Markers grow 4 pixels per timer tick from 12 and shift colour by 28 per tick:
				// timer 2 gives size 20 and a blend amount of 56.
				int size = 12 + 4 * BoardEffects.iconTimers[i];
				BoardEffects.computeCellPosition(i, false, true);
				int color = DrawUtil.blendColor(pieceColors[BoardEffects.iconCells[i]], highlightColor, BoardEffects.iconTimers[i] * colorStep);
				int pieceIndex = Board.pieceIndexOf(1L << i);
				// Centres the marker on the cell sprite.
				int x = BoardEffects.screenX + cellSize / 2 - size / 2;
				int y = BoardEffects.screenY + cellSize / 2 - size / 2;
				// Piece index picks the shape: 5 gets drawArrowUp raised by size/8, 3 gets
				// drawArrowRight lowered by size/8, 4 gets drawArrowDown, anything else a square.
				if (pieceIndex == 5) drawArrowUp(graphics, x, BoardEffects.screenY + cellSize / 2 - size / 8 - size / 2, size, color);
				else if (pieceIndex == 3) drawArrowRight(graphics, x, BoardEffects.screenY + cellSize / 2 + size / 8 - size / 2, size, color);
				else if (pieceIndex == 4) drawArrowDown(graphics, x, y, size, color);
				else drawSquare(graphics, x, y, size, color);
			}

	}

	static void drawSquare(Graphics graphics, int x, int y, int size, int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, size, size);
		graphics.setColor(highlightColor);
		// The inner square inset 4 pixels leaves a 4-pixel frame in the marker colour.
		graphics.fillRect(x + 4, y + 4, size - 8, size - 8);
	}

	static void drawArrowDown(Graphics graphics, int x, int y, int size, int color) {
		// Grows the shape by 2 pixels on each side; points are placed as percentages of size.
		size += 4;
		x -= 2;
		y -= 2;
		// The points are the box's edge midpoints, so the two triangles fill a diamond; a second
		// diamond pulled in 6 pixels at each point leaves an outline.
		int topX = x + 50 * size / 100;
		int topY = y + 0 * size / 100;
		int rightX = x + 100 * size / 100;
		int rightY = y + 50 * size / 100;
		int bottomX = x + 50 * size / 100;
		int bottomY = y + 100 * size / 100;
		int leftX = x + 0 * size / 100;
		int leftY = y + 50 * size / 100;
		int inset = 6;
		graphics.setColor(color);
		graphics.fillTriangle(topX, topY, rightX, rightY, leftX, leftY);
		graphics.fillTriangle(rightX, rightY, bottomX, bottomY, leftX, leftY);
		int innerTopY = topY + inset;
		int innerRightX = rightX - inset;
		int innerBottomY = bottomY + -inset;
		int innerLeftX = leftX + inset;
		graphics.setColor(highlightColor);
		graphics.fillTriangle(topX, innerTopY, innerRightX, rightY, innerLeftX, leftY);
		graphics.fillTriangle(innerRightX, rightY, bottomX, innerBottomY, innerLeftX, leftY);
	}

	static void drawArrowUp(Graphics graphics, int x, int y, int size, int color) {
		size += 4;
		x -= 2;
		y -= 2;
		// Apex at top centre, base along the bottom edge.
		int apexX = x + 50 * size / 100;
		int apexY = y + 0 * size / 100;
		int rightX = x + 100 * size / 100;
		int rightY = y + 100 * size / 100;
		int leftX = x + 0 * size / 100;
		int leftY = y + 100 * size / 100;
		int inset = 6;
		graphics.setColor(color);
		graphics.fillTriangle(apexX, apexY, rightX, rightY, leftX, leftY);
		// The inner triangle's apex drops 8 pixels and its base rises 4, with sides pulled in 6,
		// so the marker colour shows as a border.
		int innerApexY = apexY + (inset + 2);
		int innerRightX = rightX - inset;
		int innerRightY = rightY + (-inset + 2);
		int innerLeftX = leftX + inset;
		int innerLeftY = leftY + (-inset + 2);
		graphics.setColor(highlightColor);
		graphics.fillTriangle(apexX, innerApexY, innerRightX, innerRightY, innerLeftX, innerLeftY);
	}

	static void drawArrowRight(Graphics graphics, int x, int y, int size, int color) {
		size += 4;
		x -= 2;
		y -= 2;
		// Flat edge along the top, apex at bottom centre; the inner triangle moves that edge down
		// 4 and in 6 and lifts the apex 8.
		int leftX = x + 0 * size / 100;
		int leftY = y + 0 * size / 100;
		int rightX = x + 100 * size / 100;
		int rightY = y + 0 * size / 100;
		int apexX = x + 50 * size / 100;
		int apexY = y + 100 * size / 100;
		int inset = 6;
		graphics.setColor(color);
		graphics.fillTriangle(leftX, leftY, rightX, rightY, apexX, apexY);
		int innerLeftX = leftX + inset;
		int innerLeftY = leftY + (inset - 2);
		int innerRightX = rightX - inset;
		int innerRightY = rightY + (inset - 2);
		int innerApexY = apexY + (-inset - 2);
		graphics.setColor(highlightColor);
		graphics.fillTriangle(innerLeftX, innerLeftY, innerRightX, innerRightY, apexX, innerApexY);
	}
}

/*
 * Runs and draws a reel round using shared static fields. startLevel resets state and places the
 * board just below the screen, tick advances a phase machine once per frame, and drawScene paints
 * the reels, the board panel and a moving icon. Phases run start, recover, ready, and separately
 * aiming then shooting. In aiming the reels slow down and stop on a row whose slot matches
 * Board.searchDepth: a -1 slot when it is zero or less, a piece slot otherwise. Vertical placement
 * comes from computeTop plus offset. The icon travels along a curving path that setTarget sets up
 * and advanceTarget steps.
 */
import javax.microedition.lcdui.Graphics;

// Reel screen logic and rendering helpers.
public class PlayScreen
{
	static int stateIntro = 0;
	static int stateReady = 1;
	static int stateAiming = 2;
	static int stateShooting = 3;
	static int stateHit = 4;
	static int stateRetreat = 5;
	static int stateRecover = 6;
	static int stateStart = 7;
	static boolean warnShown;
	static boolean alarmShown;
	static boolean hintShown;
	static int phaseTicks;
	static int phase;
	static int round;
	static int speedLevel;
	static int level;
	static boolean paused;
	/**
	 * Reel contents: a piece value used as a lookup into the sprite table, or -1 for a slot drawn
	 * from sprite 84.
	 */
	static final int[] slots = new int[4];
	static int speed;
	static int gauge;
	static int tempo;
	static int offset;
	static int scroll;
	static int targetX;
	static int targetY;
	static int startX;
	static int startY;
	static int hold;
	static int destX;
	static int destY;
	/**
	 * distance and angle are fixed-point values stepped by advanceTarget; stepX is one fifth of
	 * the starting distance.
	 */
	static int distance;
	static int angle;
	static int stepX;
	static int turnRate;
	static int originX;
	static int pending;
	
	static void drawScene(Graphics graphics, int value)
	{
		int baseX = originX;
		int top = computeTop();
		graphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);
		drawReels(graphics, baseX, top + 57);
		drawBoard(graphics, value, baseX, top);
		drawIcons(graphics, targetX, targetY, level);
	}
	
	/**
	 * Centres the combined height of sprites 95, 132 and 74 on halfHeight, then moves it down by
	 * offset, so offset 0 gives the resting position.
	 */
	static int computeTop()
	{
		int total = 
				MainCanvas.getSpriteHeight(95) + 
				MainCanvas.getSpriteHeight(132) +  
				MainCanvas.getSpriteHeight(74);
		return MainCanvas.halfHeight - total / 2 + offset;
	}
	
	/**
	 * Draws two columns of the four slots, 21 pixels per row, inside a 42-pixel-high bar around
	 * cx,cy. Scroll wraps every 84 pixels, and only rows whose top lies strictly between cy - 42
	 * and cy + 21 are drawn. For example, scroll 0 gives scrollOffset -42, which puts row r at cy
	 * + 21r - 136.
	 */
	static void drawReels(Graphics graphics, int cx, int cy)
	{
		int slotWidth = MainCanvas.getSpriteWidth(84) / 3;
		int slotH = MainCanvas.getSpriteHeight(84);
		int bias = 0;
		int barW = MainCanvas.getSpriteWidth(151) * 2;
		int barH = 42;
		int barX = cx - barW / 2;
		int barY = cy - 21;
		graphics.setColor(15);
		graphics.fillRect(barX, barY, barW, barH);
		int count = slots.length;
		int cycle = 21 * slots.length;
		int scrollOffset = scroll % cycle - cycle / 2;
		// Sprite 84 holds three frames side by side; bias shifts the sheet to the frame chosen by
		// GameState.spacingFor(3).
		if(phase == stateShooting && Board.searchDepth == 0)
			bias = GameState.spacingFor(3) * slotWidth;
		for(int row = 0; row < count * 3; row++)
		{
			int rowY = cy + row * 21 + scrollOffset - cycle - 10;
			if(rowY > cy - 42 && rowY < cy + 21)
			{
				int idx = row % count;
				int slot = slots[idx];
				int textY = rowY + 10 - slotH / 2;
				int leftX = cx - 21;
				// The clip is reset to the bar before each column because clipRect only ever
				// narrows it.
				graphics.setClip(barX, barY, barW, barH);
				// The string acts as a lookup table: the char at the slot value gives the sprite
				// index, drawn with anchor 17 (top, horizontal centre).
				if(slot >= 0)
					MainCanvas.drawSprite(graphics, "\000\001\002\003\006\007\012\013\014"
							.charAt(slot), leftX, rowY, 17);
				else
				{
					int leftIconX = leftX - slotWidth / 2;
					graphics.clipRect(leftIconX, rowY, slotWidth, slotH);
					MainCanvas.drawSprite(graphics, 84, leftIconX - bias, textY, 20);
				}
				int rightX = cx + 21;
				graphics.setClip(barX, barY, barW, barH);
				if(slot >= 0)
					MainCanvas.drawSprite(graphics, "\000\001\002\003\006\007\012\013\014"
							.charAt(slot), rightX, rowY, 17);
				else
				{
					int rightIconX = rightX - slotWidth / 2;
					graphics.clipRect(rightIconX, rowY, slotWidth, slotH);
					MainCanvas.drawSprite(graphics, 84, rightIconX - bias, textY, 20);
				}
			}
		}
	}
	
	/**
	 * x,y is the icon's centre. The 21 by 21 cell is drawn as three layers from the Config tables
	 * using the static level field, with the clip set before each layer.
	 */
	static void drawIcons(Graphics graphics, int x, int y, int unusedLevel)
	{
		x -= 10;
		y -= 10;
		graphics.setClip(x, y, 21, 21);
		BoardRenderer.drawCell(graphics, level, x, y, x, y, 21, 21, Config.cellLabels, Config.cellWidths, Config.cellHeights, Config.cellBaseX, BoardEffects.missCounts, Config.cellFlags, 1);
		graphics.setClip(x, y, 21, 21);
		BoardRenderer.drawCell(graphics, level, x, y, x, y, 21, 21, Config.hintLabels, Config.hintWidths, Config.hintHeights, Config.hintBaseX, BoardEffects.hitCounts, Config.hintFlags, 0);
		graphics.setClip(x, y, 21, 21);
		BoardRenderer.drawCell(graphics, level, x, y, x, y, 21, 21, Config.overlayLabels, Config.overlayWidths, Config.overlayHeights, Config.overlayBaseX, BoardEffects.stateCounts, Config.overlayFlags, 2);
	}
	
	/**
	 * Sprites 95/96 and 74/75 are left and right halves meeting at cx, with anchors 24 (top-right)
	 * and 20 (top-left). Sprites 49 and 50 sit gauge pixels further out, so they close inward as
	 * gauge falls to 0 in the recover phase.
	 */
	static void drawBoard(Graphics graphics, int value, int cx, int cy)
	{
		graphics.setClip(0, 0, MainCanvas.designWidth, MainCanvas.designHeight);
		MainCanvas.drawSprite(graphics, 95, cx, cy, 24);
		MainCanvas.drawSprite(graphics, 96, cx, cy, 20);
		MainCanvas.drawSprite(graphics, 49, cx - 38 - gauge, cy + 35, 24);
		MainCanvas.drawSprite(graphics, 50, cx + 38 + gauge, cy + 35, 20);
		drawHud(graphics, cx, cy);
		int rowY = cy + MainCanvas.getSpriteHeight(95);
		MainCanvas.drawSprite(graphics, 74, cx, rowY, 24);
		MainCanvas.drawSprite(graphics, 75, cx, rowY, 20);
		drawPanel(graphics, value, cx, rowY);
	}
	
	static void drawPanel(Graphics graphics, int value, int cx, int y)
	{
		int fontIndex = GameState.getFontIndex(value);
		BoardRenderer.textBuffer.setLength(0);
		// The text is chosen by phase; any phase other than shooting and ready shows label 137
		// with pending filled in.
		if(phase == stateShooting && Board.searchDepth <= 0)
			BoardRenderer.textBuffer.append(TextRenderer.labels[136]);
		else if(phase == stateShooting)
			BoardRenderer.textBuffer.append(TextRenderer.labels[135]);
		else if(phase == stateReady)
			BoardRenderer.textBuffer.append(TextRenderer.labels[134]);
		else
		{
			BoardRenderer.textBuffer.append(TextRenderer.labels[137]);
			TextRenderer.values[0] = pending;
			TextRenderer.expand(BoardRenderer.textBuffer, 1, false);
		}
		int textW = FontTable.bufferWidth(BoardRenderer.textBuffer, fontIndex);
		int lineY = y + MainCanvas.getSpriteHeight(74);
		// End caps sit at each side of the text, and sprite 13 is repeated once per pixel of text
		// width between them.
		MainCanvas.drawSprite(graphics, 132, cx - textW / 2, lineY, 24);
		MainCanvas.drawSprite(graphics, 133, cx + textW / 2, lineY, 20);
		for(int k = 0; k < textW; k++)
			MainCanvas.drawSprite(graphics, 13, cx - textW / 2 + k, lineY, 20);
		// Centres the font's height vertically on sprite 133.
		int textY = lineY + (MainCanvas.getSpriteHeight(133) / 2 - FontTable.getGlyphHeight(fontIndex) / 2);
		TextWrapper.drawWrappedText(graphics, BoardRenderer.textBuffer, 0, BoardRenderer.textBuffer.length(), cx, textY, fontIndex, 2, false, 101);
	}
	
	/**
	 * Draws one frame of sprites 151 and 152 side by side, clipped to a single frame height. The
	 * frame is chosen by shifting the sheets up by GameState.spacingFor(1) frames.
	 */
	static void drawHud(Graphics graphics, int cx, int y)
	{
		int spriteH = MainCanvas.getSpriteHeight(151) / 1;
		int spriteW = MainCanvas.getSpriteWidth(151);
		int offsetY = GameState.spacingFor(1) * spriteH;
		int baseY = y + 5;
		graphics.setClip(cx - spriteW, baseY, spriteW, spriteH);
		MainCanvas.drawSprite(graphics, 151, cx - spriteW, baseY - offsetY, 20);
		graphics.setClip(cx, baseY, spriteW, spriteH);
		MainCanvas.drawSprite(graphics, 152, cx, baseY - offsetY, 20);
		graphics.setClip(0, 0, MainCanvas.designWidth, MainCanvas.designHeight);
	}
	
	static void startLevel(int newLevel)
	{
		level = newLevel;
		KeyDispatcher.dispatchKey(45);
		originX = BoardRenderer.boardX + 0 + 84;
		// Lowers searchDepth by one, never below 0.
		Board.searchDepth = Math.max(Board.searchDepth - 1, 0);
		round++;
		int min = Math.min(round, slots.length - 1);
		int step = 25;
		// Depends on round: round 1 gives 75, round 2 gives 50, and round 3 or later gives 25;
		// pending copies it for the panel text.
		tempo = Math.max(100 - step * round, step);
		pending = tempo;
		scroll = 42;
		// Every slot starts as the piece for this level; then slots 1 to min(round, 3) become -1.
		// Round 1 leaves one -1 slot, while from round 3 on slot 0 is the only piece.
		for(int idx = 0; idx < slots.length; idx++)
			slots[idx] = Board.pieceIndexOf(1L << level);
		// offset must be 0 before the later computeTop calls. That way the path target is the
		// resting position, and the start offset equals designHeight minus that top, which places
		// the board's top exactly at designHeight.
		offset = 0;
		BoardEffects.computeCellPosition(level, true, false);
		// The icon starts at the centre of the board cell for level, 10 pixels in from its corner.
		startX = targetX = BoardEffects.screenX + 10;
		startY = targetY = BoardEffects.screenY + 10;
		hold = Board.pieceIndexOf(1L << level);
		setTarget(startX, startY, originX, computeTop() + 57);
		for(int idx = 0; idx < min; idx++)
			slots[idx + 1] = -1;
		phaseTicks = 0;
		phase = stateStart;
		// With a design width of 176 this gives 58.
		gauge = MainCanvas.designWidth / 3;
		offset = MainCanvas.designHeight - computeTop();
		paused = false;
		speedLevel = 1;
		speed = 2;
		warnShown = false;
		alarmShown = false;
		hintShown = false;
		ComboTracker.claimSlot(6);
		GameState.show(56, false);
	}
	
	/**
	 * Called once per frame. phaseTicks counts frames in the current phase and is reset on each
	 * transition made here, while BoardEffects.updateCell runs every tick whatever the phase.
	 */
	static void tick()
	{
		phaseTicks++;
		if(phase == stateStart)
		{
			// Slides the board up 120 pixels per tick; the phase moves to recover only once the
			// icon has arrived and offset is 0.
			if(offset > 0)
			{
				if(offset >= 120)
					offset -= 120;
				else
					offset = 0;
			}
			else
				offset = 0;
			if(advanceTarget() && offset <= 0)
			{
				offset = 0;
				phaseTicks = 0;
				phase = stateRecover;
			}
		}
		else
		if(phase == stateRecover)
		{
			// A gauge of 58 drops to 0 in a single tick.
			gauge -= 60;
			if(gauge <= 0)
			{
				gauge = 0;
				phaseTicks = 0;
				phase = stateReady;
			}
		}
		else
		if(phase == stateReady)
		{
			// Speed grows by one per tick up to 7; this phase is never left from here.
			speed++;
			speed = Math.min(7, speed);
			scroll += speed;
		}
		else
		if(phase == stateAiming)
		{
			scroll += speed;
			// After 7 ticks the reels brake by 2 while the row ahead holds the wanted kind of
			// slot. Otherwise they brake by 1 but not below 3, and speed never falls below 2.
			if(phaseTicks > 7)
			{
				int idx = slots.length - 1 - (scroll / 21 + 2) % slots.length;
				if(Board.searchDepth <= 0 && slots[idx] == -1 || Board.searchDepth > 0 && slots[idx] != -1)
					speed -= 2;
				else
				{
					speed--;
					speed = Math.max(speed, 3);
				}
				speed = Math.max(2, speed);
				// Near a row boundary (scroll % 21 at most 2) with a matching slot, scroll snaps
				// down to a multiple of 21, e.g. 127 becomes 126, and shooting begins.
				if(scroll % 21 <= 2)
				{
					int idx2 = slots.length - 1 - (scroll / 21 + 1) % slots.length;
					if(Board.searchDepth <= 0 && slots[idx2] == -1 || Board.searchDepth > 0 && slots[idx2] != -1)
					{
						scroll -= scroll % 21;
						phaseTicks = 0;
						phase = stateShooting;
					}
				}
			}
		}
		else
		if(phase == stateShooting)
		{
			// With searchDepth 0, the icon's path is reset on the first tick so it curves back
			// from the reel to its starting cell.
			if (phaseTicks == 1 && (Board.searchDepth == 0))
				setTarget(destX, destY, startX, startY);
			if (Board.searchDepth <= 0)
			{
				if(!alarmShown)
				{
					KeyDispatcher.dispatchKey(34);
					alarmShown = true;
				}
			}
			else
			{
				if(!hintShown)
				{
					KeyDispatcher.dispatchKey(54);
					hintShown = true;
				}
			}
			// From tick 15 the board slides down 120 pixels per tick, and key 44 is dispatched
			// once.
			if(phaseTicks > 14)
			{
				if(!warnShown)
				{
					KeyDispatcher.dispatchKey(44);
					warnShown = true;
				}
				offset += 120;
				if(Board.searchDepth > 0)
				{
					targetX = originX;
					targetY = computeTop() + 57;
				}
			}
			// After tick 21, Achievements.onRoundEnd runs on every tick in which the icon has
			// arrived (always, when searchDepth is not 0) and the board's top is below
			// designHeight.
			if(phaseTicks > 21)
			{
				boolean arrived;
				if(Board.searchDepth == 0)
					arrived = advanceTarget();
				else
					arrived = true;
				if(arrived && computeTop() > MainCanvas.designHeight)
					Achievements.onRoundEnd();
			}
		}
		BoardEffects.updateCell(level);
	}
	
	// Moves the target along a shrinking spiral (fixed-point) toward the destination.
	static boolean advanceTarget()
	{
		// The point is dest minus distance along angle, computed before stepping, so the first
		// call yields the start point set by setTarget. distance shrinks by stepX each call and
		// reaches zero or below after five calls, or six if the start distance is not a multiple
		// of 5. From then on the target stays at dest and every call returns true.
		targetX = destX - FixedMath.fixedFloor(FixedMath.fixedMul(distance, FixedMath.fixedCos(angle)));
		targetY = destY - FixedMath.fixedFloor(FixedMath.fixedMul(distance, FixedMath.fixedSin(angle)));
		distance -= stepX;
		angle += turnRate;
		if(distance <= 0)
		{
			targetX = destX;
			targetY = destY;
			return true;
		}
		return false;
	}
	
	/**
	 * distance is the fixed-point length from the start point to the end point, and angle comes
	 * from the atan of dy/dx. atan of the ratio alone gives the same value for opposite
	 * directions, so leftward paths get a fixed constant added to the angle.
	 */
	static void setTarget(int fromX, int fromY, int toX, int toY)
	{
		int dx = FixedMath.toFixed(toX - fromX);
		int dy = FixedMath.toFixed(toY - fromY);
		distance = FixedMath.fixedSqrt(FixedMath.fixedMul(dx, dx) + FixedMath.fixedMul(dy, dy));
		angle = FixedMath.fixedAtan(FixedMath.fixedDiv(dy, dx));
		stepX = distance / 5;
		turnRate = 10294;
		if(toX < fromX)
			angle += 51471;
		destX = toX;
		destY = toY;
	}

}

/*
 * Paints the screen for the entry at GameState.currentIndex. paintFrame first handles
 * GameState.phase: a black fill or a board repaint, each reset to -1 afterwards, a scene
 * background, or a cursor animation; it then picks a page, item, scene, records or play renderer
 * from GameState.flagsFor, and finally repaints text inside the GameState clip for indexes a
 * character table marks. Other helpers prebuild four edge strips from tiled sprites and draw soft
 * keys, a row of seven slot sprites and two HUD sprites.
 */
import javax.microedition.lcdui.Graphics;

public class ScreenRenderer
{
    static Graphics screenGraphics;
    static boolean isActive;
    static int frameCount;
    static int[] frameBuffer;

    static
    {
        screenGraphics = null;
        isActive = false;
        frameBuffer = new int["".length() / 2];
    }

    static void initLayout()
    {
        // screenGraphics may still be null here, since createSpriteImage draws into the image it
        // creates and does not use the passed Graphics.
        clearOverlay();
        // Top and bottom strips tile sprites 85 and 24 across the design width less twice their
        // offsets; side strips tile 87 and 88 down the design height less the heights of sprites
        // 79 and 38, or 80 and 39.
        PageRenderer.topImage = DrawUtil.createSpriteImage(screenGraphics, MainCanvas.designWidth - 2 * PageRenderer.spareOffset, MainCanvas.getSpriteHeight(85), 85, true);
        PageRenderer.bottomImage = DrawUtil.createSpriteImage(screenGraphics, MainCanvas.designWidth - 2 * PageRenderer.bottomOffset, MainCanvas.getSpriteHeight(24), 24, true);
        PageRenderer.leftImage = DrawUtil.createSpriteImage(screenGraphics, MainCanvas.getSpriteWidth(87), MainCanvas.designHeight - MainCanvas.getSpriteHeight(79) - MainCanvas.getSpriteHeight(38), 87, false);
        PageRenderer.rightImage = DrawUtil.createSpriteImage(screenGraphics, MainCanvas.getSpriteWidth(88), MainCanvas.designHeight - MainCanvas.getSpriteHeight(80) - MainCanvas.getSpriteHeight(39), 88, false);
    }

    static void clearOverlay()
    {
    }

    static void paintFrame(Graphics graphics)
    {
        int flags = GameState.flagsFor(GameState.currentIndex);
        if(GameState.phase == 3)
        {
            // Phase 3 blacks out the whole canvas once, then clears the phase.
            graphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);
            graphics.setColor(0);
            graphics.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
            GameState.phase = -1;
        } else if (GameState.phase == 2)
        {
            // Phase 2 repaints the board and leaves the clip at the design area for the page drawn
            // below.
            BoardEffects.refreshOverlay();
            BoardRenderer.paint(graphics);
            graphics.setClip(0, 0, MainCanvas.designWidth, MainCanvas.designHeight);
            GameState.phase = -1;
        } else if (GameState.phase == 0 && flags != 5)
        {
            // Phase 0 is not cleared here, so this background is repainted on each call while it
            // lasts; a view at full design size is just filled black.
            if(GameState.viewHeight == MainCanvas.designHeight && GameState.viewWidth == MainCanvas.designWidth)
            {
                graphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);
                graphics.setColor(0);
                graphics.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
            }
            else if(GameState.useAltScene)
                paintScene(graphics, 4, true, false, true);
            else
                paintScene(graphics, 3, true, false, true);
        } else if (GameState.phase == 4)
        {
            // Achievements.elapsed keeps rising on each call, but the value drawn stops at 70.
            int elapsed = Math.min(++Achievements.elapsed, 70);
            Cursor.cursorFrame = Cursor.cursorStart;
            Cursor.drawCursor(graphics, 0, elapsed, 100);
        } else if (GameState.phase == 1)
            ;
        if(flags == 1)
            PageRenderer.drawPage(graphics, GameState.currentIndex, true);
        else if(flags == 2)
            PageRenderer.drawItemDetails(graphics, GameState.currentIndex);
        else if(flags == 0)
            PageRenderer.drawItemDetails(graphics, GameState.currentIndex);
        else if(flags == 3)
            PageRenderer.drawItemDetails(graphics, GameState.currentIndex);
        else if(flags == 4)
        {
            if(GameState.currentIndex != 45 && GameState.currentIndex != 48)
                PageRenderer.drawItemDetails(graphics, GameState.currentIndex);
            else
                PageRenderer.drawItemInfo(graphics, GameState.currentIndex, 1);
        } else if(flags == 5)
            paintScene(graphics, GameState.currentIndex, GameState.activeFlags[GameState.currentIndex], GameState.dimFlags[GameState.currentIndex], false);
        else if(flags == 7)
            Counter.drawRecords(graphics, GameState.currentIndex);
        else if (flags == 6)
        {
            // Leaves phase 2 set, so the next paintFrame repaints the board before drawing the
            // page.
            GameState.phase = 2;
            PlayScreen.drawScene(graphics, GameState.currentIndex);
        }
        // The table holds one character per index, so a currentIndex past its end throws; both
        // marked values repaint text inside the GameState clip rectangle.
        char key = "\000\000\000\000\003\003\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000".charAt(GameState.currentIndex);
        if(key == '\003')
        {
            graphics.setClip(GameState.clipX, GameState.clipY, GameState.clipWidth, GameState.clipHeight);
            TextRenderer.paintText(graphics, -1);
        } else if (key == '\002')
        {
            graphics.setClip(GameState.clipX, GameState.clipY, GameState.clipWidth, GameState.clipHeight);
            TextRenderer.paintText(graphics, -1);
        }
    }

    static void paintSoftKeys(Graphics graphics, int x, int y)
    {
        if(BoardRenderer.useClip)
        {
            // Each of the two sides draws the glyph for its KeyState.axisPositions slot, -1
            // meaning none, at the bottom edge, left aligned or, when keyIndexMap gives 1, right
            // aligned, all sized by the first glyph's width.
            for(int side = 0; side < 2; side++)
            {
                int slot = KeyState.axisPositions[side];
                if(slot != -1)
                {
                    char glyph = "\063\064\065\066".charAt(slot);
                    int spriteWidth = MainCanvas.getSpriteWidth("\063\064\065\066".charAt(0));
                    int spriteHeight = MainCanvas.getSpriteHeight(glyph);
                    int drawX = 0;
                    int shift = 0;
                    // Slot 3 animates: frameCount advances on each paint, and drawing shifted left
                    // by whole sprite widths inside a one-sprite clip shows a later frame of a
                    // horizontal strip.
                    if(slot == 3)
                    {
                        frameCount++;
                        shift = spriteWidth * GameState.valueFor(3, frameCount);
                    }
                    if(KeyState.keyIndexMap[slot] == 1)
                        drawX = MainCanvas.designWidth - 0 - spriteWidth;
                    int drawY = MainCanvas.designHeight - 0 - spriteHeight;
                    // The clip stays at the last sprite's rectangle after the loop.
                    graphics.setClip(drawX, drawY, spriteWidth, spriteHeight);
                    MainCanvas.drawSprite(graphics, glyph, drawX - shift, drawY, 20);
                }
            }
        }
    }

    static void showSplash()
    {
        DrawUtil.logText(50, 50, "");
    }

    static void stopRendering()
    {
    }

    static boolean paintFade(Graphics graphics)
    {
        if(isActive)
        {
            Cursor.drawCursorFade(graphics, 100);
            return true;
        }
        return false;
    }

    static void paintScene(Graphics graphics, int sceneId, boolean drawTop, boolean drawBottom, boolean drawSide)
    {
        int bannerY = Achievements.bannerTop;
        int centerX = MainCanvas.halfWidth;
        Cursor.cursorFrame = 0;
        Cursor.drawCursor(graphics, 0, 100, 100);
        paintBanner(graphics, centerX, bannerY, -1);
    }

    static void paintBanner(Graphics graphics, int centerX, int y, int color)
    {
        // Anchor 17 is Graphics.TOP|HCENTER, centering sprite 144 on centerX 13 pixels below y;
        // the clip is then reset to the design area.
        y += 13;
        MainCanvas.drawSprite(graphics, 144, centerX, y, 17);
        int halfSpriteWidth = MainCanvas.getSpriteWidth(144) / 2;
        if(color != -1)
            DrawUtil.drawEmpty(graphics, color, centerX - halfSpriteWidth, y, MainCanvas.getSpriteWidth(144), MainCanvas.getSpriteHeight(144));
        graphics.setClip(0, 0, MainCanvas.designWidth, MainCanvas.designHeight);
    }

    static void paintSlots(Graphics graphics, int kind, int y, int index)
    {
        if(kind == 18 || kind == 17)
            paintLives(graphics, kind, y, index);
    }

    static void paintLives(Graphics graphics, int kind, int y, int index)
    {
        int spriteWidth = MainCanvas.getSpriteWidth(35);
        // Seven slots are centered on the view: startX is its center minus 3.5 sprite widths.
        // stepCounts 3 gives three of sprite 35 and four of 125, a count above 7 draws that many
        // of 35, and -1 gives seven of sprite 78.
        int startX = GameState.baseX + GameState.viewWidth / 2 - spriteWidth * 7 / 2;
        if(ScriptRunner.stepCounts[index] != -1)
        {
            int k;
            for(k = 0; k < ScriptRunner.stepCounts[index]; k++)
            {
                MainCanvas.drawSprite(graphics, 35, startX, y, 20);
                startX += spriteWidth;
            }

            for(; k < 7; k++)
            {
                MainCanvas.drawSprite(graphics, 125, startX, y, 20);
                startX += spriteWidth;
            }

        } else
        {
            for(int k = 0; k < 7; k++)
            {
                MainCanvas.drawSprite(graphics, 78, startX, y, 20);
                startX += spriteWidth;
            }

        }
    }

    static void paintHud(Graphics graphics)
    {
        // Anchors 6 and 10 are VCENTER|LEFT and VCENTER|RIGHT, so sprites 16 and 17 sit inside the
        // view's left and right edges at its middle height.
        graphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);
        int hudX = GameState.baseX;
        int hudY = GameState.baseY + GameState.viewHeight / 2;
        MainCanvas.drawSprite(graphics, 16, hudX, hudY, 6);
        MainCanvas.drawSprite(graphics, 17, hudX + GameState.viewWidth, hudY, 10);
    }
}

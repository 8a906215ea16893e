/**
 * Keeps HUD animation state in static ints and steps it on each update call: a message that slides
 * in and out, a level progress indicator, a blink countdown, a mode countdown and a flash timer,
 * each a small state machine keyed by an integer code plus a counter. showText, setBusy,
 * setPaused, setMode, startLevel and advanceCursor start transitions that update then plays out.
 * initBuffer must run before a message is shown or expires, as both use textBuffer.
 */
public class GameController
{
    /**
     * -2 is idle; from -1 upward it counts calls, dropping tickCounter each time it reaches 6.
     */
    static int blinkTimer;
    static int tickCounter;
    static int animState;
    static int stateCounter;
    static int levelProgress;
    static int screenState;
    static int subState;
    static int subCounter;
    static int pendingCount;
    static int mode;
    static int textX;
    static int textY;
    static int flashTimer;
    static int flashState;
    static int lineIndex;
    static int levelIndex;
    static int flashMarker;
    static int idleCounter;
    static int pauseCounter;
    static int messageTimer;
    static int messageLength;
    static StringBuffer textBuffer;

    static void initBuffer()
    {
        textBuffer = new StringBuffer(128);
    }

    static void resetState()
    {
        blinkTimer = -2;
        tickCounter = 0;
        animState = 0;
        stateCounter = 3;
        levelProgress = 0;
        subState = 7;
        subCounter = 2;
        screenState = 7;
        pendingCount = 0;
        mode = 12;
        textX = 0;
        textY = 0;
        flashTimer = -1;
        flashState = -1;
        flashMarker = -1;
        idleCounter = 0;
        pauseCounter = 0;
        messageTimer = -1;
        messageLength = -1;
    }

    static void startLevel()
    {
        // Both indexes take Board.stage capped at Game2.LAST_INDEX; below the cap the indicator
        // rests in 0 with counter 3, the same values states 2 and 3 leave.
        levelIndex = levelProgress = Math.min(Board.stage, Game2.LAST_INDEX);
        lineIndex = Board.repeatCount;
        if(levelProgress >= Game2.LAST_INDEX)
            animState = 15;
        else
        {
            animState = 0;
            stateCounter = 3;
        }
        BoardEffects.setMode(0, 0, -1);
    }

    static final void update()
    {
        // Runs when screenState is 10, or in gameMode 2 outside Game2.state 2. An instant message
        // expires when messageLength, set to 16, drops below zero, 17 calls on; otherwise an empty
        // TextRenderer.inputBuffer with no replay calls setBusy(false).
        if((screenState == 10) || ((Game2.gameMode == 2) && (Game2.state != 2)))
        {
            TextRenderer.tickMarquee();
            if(messageTimer >= 0)
            {
                messageTimer++;
                messageLength--;
                if(messageLength < 0)
                {
                    textBuffer.setLength(0);
                    messageLength = -1;
                    messageTimer = -1;
                }
            } else
            if((Game2.gameMode != 2) && (TextRenderer.inputBuffer.length() == 0) && !Game2.replaying && (Game2.state != 2))
                setBusy(false);
        }
        // updateSubState runs before updateScreenState, so a subState returning to 7 moves
        // screenState on in the same call.
        updateBlink();
        updateProgress();
        updateSubState();
        updateScreenState();
        updateMode();
        updateFlash();
    }

    static final void updateScreenState()
    {
        // 8 becomes 10 and 9 becomes 7 once subState is back at 7, three calls after setBusy in
        // each case.
        if(screenState == 8)
        {
            if(subState == 7)
                screenState = 10;
        } else
        if((screenState == 9) && (subState == 7))
            screenState = 7;
    }

    static final void updateBlink()
    {
        // Started from advanceCursor (timer -1, tickCounter 3), the drops come after 7, 13 and 19
        // calls, then it idles unless BoardEffects.mode is 16.
        if(blinkTimer >= -1)
        {
            if(++blinkTimer >= 6)
            {
                tickCounter--;
                blinkTimer = 0;
                if((BoardEffects.mode != 16) && (tickCounter <= 0))
                    blinkTimer = -2;
            }
        } else
        if((Game2.gameMode == 3) && (Board.tickLimit / 60 == 0) && (Game2.state != 2) && (blinkTimer == -2))
            blinkTimer = -1;
    }

    static final void updateSubState()
    {
        if(subState == 8)
        {
            if(++subCounter == 5)
            {
                // subCounter then stays at -1, because the state 7 branch below is skipped while
                // screenState is 10.
                subCounter = -1;
                subState = 7;
            }
        } else
        if(subState == 9)
        {
            if(--subCounter <= 2)
            {
                subCounter = 2;
                subState = 7;
            }
        } else
        if((subState == 7) && (screenState != 10))
        {
            // subCounter moves toward 0 while Counter2.displayedScore trails Counter2.score, and
            // back toward 2 once it catches up.
            if(Counter2.displayedScore < Counter2.score)
                subCounter = Math.max(subCounter - 1, 0);
            else
            if(subCounter < 2)
                subCounter = Math.min(subCounter + 1, 2);
        }
    }

    static final void updateProgress()
    {
        if(animState == 4)
        {
            stateCounter--;
            if(stateCounter <= 0)
            {
                stateCounter = 0;
                levelProgress = Math.min(levelProgress + 1, Game2.LAST_INDEX);
                animState = 3;
            }
        } else
        if(animState == 3)
        {
            // Returns to 0 exactly at stateCounter 7, since 10-7 is 3, seven calls after state 4
            // left it at 0; at Game2.LAST_INDEX it loops in 15 instead.
            stateCounter = Math.min(stateCounter + 1, 10);
            if(levelProgress >= Game2.LAST_INDEX)
            {
                animState = 15;
                stateCounter = 0;
            } else
            if((stateCounter >= 5) && ((10 - stateCounter) == 3))
            {
                stateCounter = 3;
                animState = 0;
            }
        } else
        if(animState == 2)
        {
            // From the resting 3, levelProgress snaps to Board.stage on the third call and the
            // state rests in 0 on the seventh.
            stateCounter = Math.max(stateCounter - 1, -4);
            if(stateCounter == 0)
                levelProgress = Board.stage;
            else
            if(stateCounter <= -4)
            {
                stateCounter = 3;
                animState = 0;
            }
        } else
        if(animState == 15)
        {
            if(levelProgress >= Game2.LAST_INDEX)
            {
                if(Game2.stateTicks % 2 == 0)
                    stateCounter++;
            } else
                stateCounter++;
            // Both branches wrap stateCounter at 10, as doubleMinusTwo(6) is 10; at the last level
            // it only advances on even Game2.stateTicks.
            if(levelProgress >= Game2.LAST_INDEX)
            {
                if(stateCounter >= DrawUtil.doubleMinusTwo(6))
                    stateCounter = 0;
            } else
            if(stateCounter >= 10)
                stateCounter = 0;
        }
        // States 8 and 9 are separate ifs after the chain. 8 counts down, then rests in 0 and
        // calls setMode(14); 9 counts up to 7, then enters 15 at Game2.LAST_INDEX, else 0.
        if(animState == 8)
        {
            stateCounter = Math.max(stateCounter - 1, 0);
            if(stateCounter <= 0)
            {
                animState = 0;
                stateCounter = 0;
                setMode(14);
            }
        }
        if(animState == 9)
        {
            stateCounter = Math.min(stateCounter + 1, 10);
            if((stateCounter >= 5) && ((10 - stateCounter) == 3))
            {
                stateCounter = 3;
                if(levelProgress == Game2.LAST_INDEX)
                    animState = 15;
                else
                    animState = 0;
            }
        }
    }

    static final void setPaused(boolean paused, boolean force)
    {
        if(paused)
        {
            if(force && (Board.groupCount > 0));
            if(BoardEffects.mode == 0)
                BoardEffects.setMode(1, 0, -1);
        } else
        {
            lineIndex = 0;
            // On resume with Board.repeatCount 0 or the last level reached, and some progress
            // shown, the indicator rolls back through state 2; resuming again during state 2 first
            // lowers levelProgress by one.
            if(((Board.repeatCount == 0) || (levelProgress >= Game2.LAST_INDEX)) && (levelProgress > 0))
            {
                if(animState == 2)
                    levelProgress = Math.max(levelProgress - 1, 0);
                if(levelProgress >= Game2.LAST_INDEX)
                    levelProgress = Board.stage;
                animState = 2;
                levelIndex = Math.max(0, Board.stage);
            }
            BoardEffects.mode = 1;
        }
    }

    static final void setBusy(boolean busy)
    {
        if(busy)
        {
            // Slide-in is not restarted while screenState is already 10.
            if(screenState != 10)
            {
                screenState = 8;
                subState = 8;
                subCounter = 2;
            }
        } else
        {
            screenState = 9;
            subState = 9;
            subCounter = 5;
        }
    }

    static final void showText(int labelIndex, int value, boolean force, boolean instant)
    {
        showTextIndexed(labelIndex, value, -1, force, instant);
    }

    static final void showTextIndexed(int labelIndex, int value, int value2, boolean force, boolean instant)
    {
        // Ignored in gameMode 2, or while TextRenderer.inputBuffer holds text unless force is set;
        // any timed message is cancelled first.
        if((Game2.gameMode == 2) || ((TextRenderer.inputBuffer.length() != 0) && !force))
            return;
        messageTimer = -1;
        messageLength = -1;
        if(instant)
        {
            // Instant text goes into textBuffer with value and, when not -1, value2 expanded by
            // TextRenderer.expand, and expires through update.
            messageTimer = 0;
            messageLength = 16;
            textBuffer.setLength(0);
            textBuffer.append(TextRenderer.labels[labelIndex]);
            if(value != -1)
            {
                TextRenderer.values[0] = value;
                if(value2 != -1)
                    TextRenderer.values[1] = value2;
                TextRenderer.expand(textBuffer, 2, true);
            }
        } else
        {
            int rightX = PlayerPanel.panelX + MainCanvas.getSpriteWidth(130) * 2 - 46;
            int titleY = PlayerPanel.getTitleY();
            int leftX = PlayerPanel.panelX + 46;
            textBuffer.setLength(0);
            if(value != -1)
            {
                textBuffer.append(TextRenderer.labels[labelIndex]);
                TextRenderer.values[0] = value;
                if(value2 != -1)
                    TextRenderer.values[1] = value2;
                TextRenderer.expand(textBuffer, 2, true);
                TextRenderer.startMarquee(textBuffer, rightX, titleY, leftX, rightX, 4, 1, 0, 0, 1, 0);
            } else
            {
                TextRenderer.startLabelMarquee(labelIndex, rightX, titleY, leftX, rightX, 4, 1, 0, 0, 1, 0);
            }
        }
        setBusy(true);
    }

    static final void showStatus(boolean reuse)
    {
        int limit = 64;
        if(!reuse)
            TextRenderer.clearBuffer();
        // With reuse and text already in TextRenderer.inputBuffer, that text is replaced by
        // ScriptRunner.outBuffer; otherwise a marquee starts only when the text is wider than the
        // panel span, so narrow text starts none here.
        if(reuse && (TextRenderer.inputBuffer.length() > 0))
        {
            TextRenderer.inputBuffer.setLength(0);
            TextRenderer.inputBuffer.append((Object) ScriptRunner.outBuffer);
            TextRenderer.maxWidth = limit;
        } else
        {
            int rightX = PlayerPanel.panelX + MainCanvas.getSpriteWidth(130) * 2 - 46;
            int titleY = PlayerPanel.getTitleY();
            int available = rightX - (PlayerPanel.panelX + 46);
            if(FontTable.bufferWidth(ScriptRunner.outBuffer, 1, false) > available)
            {
                int align = -1;
                if(Game2.state == 12)
                {
                    align = 1;
                    limit = 0;
                }
                TextRenderer.startMarquee(ScriptRunner.outBuffer, rightX, titleY, PlayerPanel.panelX + 46, rightX, 4, 1, limit, 0, align, 0);
            }
        }
    }

    static final void setMode(int mode)
    {
        // A request for 14 is ignored at 14 or 12, so a running countdown is not restarted; 14
        // lasts four updateMode calls.
        if((mode == 14) && ((GameController.mode == 14) || (GameController.mode == 12)))
            return;
        GameController.mode = mode;
        if(mode == 14)
            pendingCount = 4;
        else
            pendingCount = 0;
    }

    static final void updateMode()
    {
        // 11 and 12 are resting modes; 13 counts up to 5, then settles in 11 and starts progress
        // state 9.
        if(mode == 11)
            return;
        if(mode == 12)
            return;
        if(mode == 14)
        {
            if(--pendingCount <= 0)
                mode = 12;
        }
        else if(mode == 13)
        {
            if(++pendingCount >= 5)
            {
                mode = 11;
                animState = 9;
                stateCounter = 0;
            }
        }
    }

    static final void showLine(int count)
    {
        layoutLine(count, levelIndex);
    }

    // Computes the text position after count glyphs, adding an extra gap after each group.
    static final void layoutLine(int count, int index)
    {
        // Each layout value is read from a string table at index, clamped to its last entry; a
        // negative index makes charAt throw.
        char group = "\005".charAt(Math.min("\005".length() - 1, index));
        char spacing = "\001".charAt(Math.min("\001".length() - 1, index));
        char groupGap = "\004".charAt(Math.min("\004".length() - 1, index));
        char glyph = "<".charAt(Math.min("<".length() - 1, index));
        int total = 0;
        int glyphWidth = MainCanvas.getSpriteWidth(glyph);
        // A gap precedes every group after the first: with group g, 2g glyphs total
        // 2g*(width+spacing)+gap.
        for(int k = 0; k < count; k++)
        {
            if((k != 0) && ((k % group) == 0))
                total += groupGap;
            total += glyphWidth + spacing;
        }
        textX = PlayerPanel.panelX + 32 + total;
        textY = BoardRenderer.boardY + 168 + 10;
    }

    static final void advanceCursor()
    {
        if(Board.stageDone)
        {
            lineIndex = Math.min(lineIndex + 1, "\004\005\006\007\010\010".charAt("\004\005\006\007\010\010".length() - 1));
            levelIndex = Game2.LAST_INDEX;
        } else
        if(++lineIndex >= "\004\005\006\007\010\010".charAt(levelIndex))
        {
            lineIndex = 1;
            levelIndex = Math.min(levelIndex + 1, Board.stage);
            if((levelIndex < Game2.LAST_INDEX) && (Game2.gameMode != 2))
                showTextIndexed(139, levelIndex + 1, Game2.LAST_INDEX, false, true);
            animState = 4;
            tickCounter = 3;
            blinkTimer = -1;
            KeyDispatcher.dispatchKey(48);
        }
    }

    static final void updateFlash()
    {
        // State 1 counts flashTimer up from the -1 the other states leave to 10, eleven calls,
        // then becomes 2; state 0 resets both to -1.
        if(flashState == 0)
        {
            flashTimer = -1;
            flashState = -1;
        } else
        if(flashState == 1)
        {
            if(++flashTimer == 10)
            {
                flashTimer = -1;
                flashState = 2;
            }
        } else
        if(flashState == -1)
            flashTimer = -1;
        else
        if(flashState == 2)
            flashTimer = -1;
    }
}

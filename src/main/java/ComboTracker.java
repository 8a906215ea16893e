/**
 * Tracks up to 64 indexed slots as bit sets: claimSlot marks a slot held, and fireNext moves the
 * first eligible held slot into the done set, saves, and switches the game status to 43. A
 * separate countdown, decremented by tickCountdown and armed by setCountdown, counts hits while
 * flagged and rearms itself while pendingIndex is set. Both countdown methods do nothing in game
 * modes 2 and 3.
 */
public class ComboTracker {

    static long   heldBits;
    static long   doneBits;
    static int    lastIndex;
    static int    pendingIndex;
    static int    countdown;
    static int    hitCount;
    static boolean flagged;

    static void clearDone() {
        doneBits = 0;
    }

    /**
     * doneBits is left untouched, so completed slots stay blocked from claimSlot until clearDone
     * is called.
     */
    static void reset() {
        heldBits = 0;
        lastIndex = 0;
        pendingIndex = -1;
        countdown = -1;
        hitCount = 0;
        flagged = false;
    }

    static boolean claimSlot(int index) {
        if ((heldBits & 1L << index) != 0 || (doneBits & 1L << index) != 0) {
            return false;
        }
        heldBits |= 1L << index;
        return true;
    }

    static boolean fireNext(boolean forward, boolean second) {
        // heldBits is a signed long, so a held slot 63 makes it negative and this returns false.
        if (heldBits <= 0 || GameState.currentIndex == 43 || GameState.currentIndex == 30) {
            return false;
        }
        // Slots are tried lowest first; a slot qualifies if forward is set and it is in the first
        // mask, if neither forward nor second is set, or if second is set and it is in the second
        // mask.
        for (int pos = Bits.nextSetBitIndex(heldBits, 0); pos != -1; pos = Bits.nextSetBitIndex(heldBits, pos + 1)) {
            boolean valid = forward && (0x8e0000L & 1L << pos) != 0;
            boolean valid2 = !forward && !valid && !second;
            if (!valid2 && !valid && (!second || (0x8e0040L & 1L << pos) == 0)) {
                continue;
            }
            heldBits &= (~(1L << pos));
            doneBits |= 1L << pos;
            lastIndex = pos;
            ActionHandler.save(Game2.gameMode, true, false);
            GameState.setStatus(43);
            return true;
        }
        return false;
    }

    static final void tickCountdown() {
        if (Game2.gameMode == 2 || Game2.gameMode == 3) {
            return;
        }
        if (Game2.state == 3 && countdown >= 0) {
            countdown--;
            // A countdown of 0 drops to -1 here, which stops further ticking until setCountdown
            // rearms it.
            if (countdown <= 0) {
                if (flagged) {
                    hitCount++;
                }
                if (pendingIndex == -1) {
                    return;
                }
                setCountdown(false, false);
            }
        }
    }

    static final void setCountdown(boolean dirty, boolean hit) {
        if (Game2.gameMode == 2 || Game2.gameMode == 3) {
            return;
        }
        // For example hitCount 3 gives 20 ticks; with no hits the old value is kept unless dirty
        // forces 0.
        if (hitCount > 10) {
            countdown = 48;
        } else if (hitCount > 0) {
            countdown = 20;
        } else if (dirty) {
            countdown = 0;
        }
        flagged = hit;
    }

}

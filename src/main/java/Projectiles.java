// Each projectile occupies 8 ints: destination x/y, angle, remaining distance,
// current x/y, distance step and angle step; -666000 at slot 0 marks it inactive.
public class Projectiles {

    /**
     * A slot is free when its destination x holds the -666000 marker.
     */
    static boolean isActive(int[] tweens, int index) {
        return tweens[8 * index + 0] != -666000;
    }

    /**
     * Returns the current x held in field 4, which the updates move toward the destination.
     */
    static int getTargetX(int[] tweens, int index) {
        return tweens[8 * index + 4];
    }

    static int getTargetY(int[] tweens, int index) {
        return tweens[8 * index + 5];
    }

    static int spawnProjectile(int[] tweens, int startX, int startY, int destX, int destY, int speed, int distance,
            boolean forward) {
        int dx;
        int dy;
        // Takes the first free slot and returns -1 when all tweens.length / 8 slots are busy.
        for (int idx = 0; idx < tweens.length / 8; idx++) {
            if (!isActive(tweens, idx)) {
                int base = 8 * idx;
                dx = FixedMath.toFixed(destX - startX);
                dy = FixedMath.toFixed(destY - startY);
                // The remaining distance is the fixed-point length of the start-to-destination
                // vector. The per-tick step divides it by speed, so travel takes about speed
                // ticks.
                tweens[base + 3] = FixedMath.fixedSqrt(FixedMath.fixedMul(dx, dx) + FixedMath.fixedMul(dy, dy));
                tweens[base + 6] = tweens[base + 3] / speed;
                // A fixed default angle is used for a vertical move, where dy / dx cannot be
                // formed.
                tweens[base + 2] = 25735;
                if (dx != 0)
                    tweens[base + 2] = FixedMath.fixedAtan(FixedMath.fixedDiv(dy, dx));
                // The angle step per tick is distance / speed, negated when forward is false, so
                // the path bends the other way.
                tweens[base + 7] = distance / speed;
                if (!forward)
                    tweens[base + 7] = -tweens[base + 7];
                // atan only gives angles for the right half-plane, so a constant is added when the
                // destination is left of the start, or directly above or equal to it.
                if (destY <= startY && destX <= startX || destY >= startY && destX < startX)
                    tweens[base + 2] += 51471;
                tweens[base + 0] = destX;
                tweens[base + 1] = destY;
                tweens[base + 4] = startX;
                tweens[base + 5] = startY;
                return idx;
            }
        }
        return -1;
    }

    static void updateAll(int[] tweens) {
        int idx;
        // Slots that reached their destination on the previous update are freed first. hasArrived
        // therefore holds for one update cycle, and a slot spawned with start equal to destination
        // is freed on its first update.
        for (idx = 0; idx < tweens.length / 8; idx++) {
            int base = 8 * idx;
            if (tweens[base + 4] == tweens[base + 0] && tweens[base + 5] == tweens[base + 1])
                tweens[base + 0] = -666000;
        }
        for (idx = 0; idx < tweens.length / 8; idx++) {
            int base = 8 * idx;
            if (isActive(tweens, idx) && (tweens[base + 4] != tweens[base + 0] || tweens[base + 5] != tweens[base + 1])) {
                // Shrinks the remaining distance and turns the heading by the angle step.
                tweens[base + 3] -= tweens[base + 6];
                tweens[base + 2] += tweens[base + 7];
                // When the distance runs out, the position snaps onto the destination, because the
                // arrival test needs exact equality.
                if (tweens[base + 3] <= 0) {
                    tweens[base + 4] = tweens[base + 0];
                    tweens[base + 5] = tweens[base + 1];
                } else {
                    // The position is measured back from the destination along the current heading
                    // by the remaining distance, then floored.
                    tweens[base + 4] = tweens[base + 0]
                            - FixedMath.fixedFloor(FixedMath.fixedMul(tweens[base + 3], FixedMath.fixedCos(tweens[base + 2])));
                    tweens[base + 5] = tweens[base + 1]
                            - FixedMath.fixedFloor(FixedMath.fixedMul(tweens[base + 3], FixedMath.fixedSin(tweens[base + 2])));
                }
            }
        }
    }

    static boolean hasArrived(int[] tweens, int index) {
        int base = 8 * index;
        return isActive(tweens, index) && tweens[base + 4] == tweens[base + 0]
                && tweens[base + 5] == tweens[base + 1];
    }

    /**
     * Only the first count slots are cleared; the others keep their state.
     */
    static void deactivateAll(int[] tweens, int count) {
        for (int idx = 0; idx < count; idx++) {
            int base = 8 * idx;
            tweens[base + 0] = -666000;
        }
    }

    static int countActive(int[] tweens) {
        int count = 0;
        for (int idx = 0; idx < tweens.length / 8; idx++) {
            if (isActive(tweens, idx))
                count++;
        }
        return count;
    }
}

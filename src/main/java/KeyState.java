/*
 * Keeps keypad state as int bit masks fed by pressKey and releaseKey. pressedKeys and releasedKeys
 * collect edges until the take methods read and clear them, while currentKeys and heldKeys follow
 * which keys are down. keyToMask converts a key code using digit positions, a lookup table and the
 * canvas game action, and drops two axis bits when that axis is unmapped. Axis mapping comes from
 * loadKeyTables, resetAxes and mapAxis, and paintKeys hands the mapped positions to
 * ScreenRenderer.
 */
import javax.microedition.lcdui.Graphics;

class KeyState {

    private static int heldKeys = 0;

    private static int releasedKeys = 0;

    private static int   pressedKeys   = 0;

    private static int   currentKeys   = 0;

    private static boolean keypadMode = false;

    private static int lastKey = 0;

    private static int   heldCount     = 0;
    private static int   offsetY       = 0;

    static String[]   keyLabels;

    static int[]      keyIndexMap;

    static int[]      axisPositions    = new int[2];

    static final int[] softKeyBits    = {2, 4};

    static int mappedKey;
    static int frameCounter = 0;

    static boolean enabled = true;

    static void initKeyBindings() {
        // Must run before getKeyBindingY is used, since that adds mappedKey while paused.
        mappedKey = FontTable.getGlyphHeight(8);
    }

    // Translates a raw key code into the internal key bit mask.
    private static int keyToMask(int keyCode) {
        int mask;
        boolean isReserved = false;
        for (int i = 0; i < "".length(); i++)
            if (keyCode == "".charAt(i)) {
                isReserved = true;
                break;
            }
        if (!isReserved) {
            mask = 0;
            switch (keyCode) {
                default:
                    break;

                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                    // Digits '0' to '9' map to bits 0 to 9, e.g. '5' (53) gives 1 << 5 = 32; '*'
                    // and '#' take bits 10 and 11 below.
                    mask = 1 << keyCode - 48;
                    break;

                case 35:
                    mask = 2048;
                    break;

                case 42:
                    mask = 1024;
                    break;
            }
        } else {
            mask = 0;
        }
        // In keypad mode digits keep only their own bit; every other code also gets the table bits
        // and the game action.
        if (!keypadMode || keyCode < 48 || keyCode > 57) {
            boolean gotDigit = false;
            for (int j = 0; j < "\ufffa\ufff9123456789".length(); j++)
                if (keyCode == (short) "\ufffa\ufff9123456789".charAt(j)) {
                    mask |= 1 << "\026\027\001\016\003\014\020\015\007\017\011".charAt(j);
                    gotDigit = true;
                }

            int gameAction;
            try {
                // getGameAction throws IllegalArgumentException for a code that is not a valid
                // key, which is treated as no action.
                gameAction = MainCanvas.instance != null ? MainCanvas.instance.getGameAction(keyCode) : 0;
            } catch (IllegalArgumentException iae) {
                gameAction = 0;
            }
            // A code that matched the table or is reserved does not also contribute a direction.
            if (gotDigit || isReserved) {
                gameAction = 0;
            }
            if (gameAction == 1) {
                mask |= GameState.UP;
            }
            if (gameAction == 2) {
                mask |= GameState.LEFT;
            }
            if (gameAction == 5) {
                mask |= GameState.RIGHT;
            }
            if (gameAction == 6) {
                mask |= GameState.DOWN;
            }
            // Action 8 is the Canvas FIRE action.
            if (gameAction == 8) {
                mask |= 0x10000;
            }
        }
        // Bits 22 and 23 are dropped while axis 0 or axis 1 is unmapped, that is, has a negative
        // position.
        if ((mask & 0x400000) != 0 && axisPositions[0] < 0) {
            mask &= 0xffbfffff;
        }
        if ((mask & 0x800000) != 0 && axisPositions[1] < 0) {
            mask &= 0xff7fffff;
        }
        return mask;
    }

    static void pressKey(int i) {
        // key press
        int mask = keyToMask(i);
        pressedKeys |= mask;
        heldKeys |= mask;
        lastKey = i;
        currentKeys |= mask;
    }

    /**
     * Read-and-clear, so each press is reported once per poll even while the key stays down.
     */
    static int takePressedKeys() {
        int result = pressedKeys;
        pressedKeys = 0;
        return result;
    }

    static int getCurrentKeys() {
        return currentKeys;
    }
    static int takeReleasedKeys() {
        int result = releasedKeys;
        releasedKeys = 0;
        return result;
    }

    /**
     * Release clears the key's bits from both down sets but records them for takeReleasedKeys.
     */
    static void releaseKey(int i) {
        releasedKeys |= keyToMask(i);
        heldKeys &= ~keyToMask(i);
        currentKeys &= ~keyToMask(i);
    }

    static void loadKeyTables(String s, String s1) {
        // keyLabels is reused when the length matches, but keyIndexMap is always rebuilt.
        if (keyLabels == null || keyLabels.length != s.length()) {
            keyLabels = new String[s.length()];
        }
        keyIndexMap = new int[s1.length()];
        for (int i = 0; i < keyIndexMap.length; i++) {
            keyIndexMap[i] = s1.charAt(i);
        }
        for (int j = 0; j < keyLabels.length; j++) {
            // A char of 65535 marks a slot without a label; other chars index TextRenderer.labels.
            if (s.charAt(j) == 65535)
                keyLabels[j] = "";
            else
                keyLabels[j] = TextRenderer.labels[s.charAt(j)];
        }
    }

    static void resetAxes() {
        for (int i = 0; i < 2; i++) {
            // -1 marks an axis as unmapped, which keyToMask checks and paintKeys passes on.
            axisPositions[i] = -1;
        }
    }

    static void mapAxis(int index) {
        // keyIndexMap entries must be 0 or 1; e.g. keyIndexMap {1, 0} and mapAxis(0) set
        // axisPositions[1] to 0.
        axisPositions[keyIndexMap[index]] = index;
    }

    static void onAxisChanged(int i, int j) {
    }

    static void paintKeys(Graphics g, int i, int j, int k) {
        int keyX = axisPositions[0];
        int keyY = axisPositions[1];
        onAxisChanged(keyX, keyY);
        ScreenRenderer.paintSoftKeys(g, keyX, keyY);
    }

    static int getKeyBindingY() {
        return MainCanvas.paused ? mappedKey + offsetY * 2 : 0;
    }

    /**
     * releasedKeys is not cleared, so releases from before a reset are still returned by
     * takeReleasedKeys.
     */
    static void reset() {
        currentKeys = 0;
        heldKeys = 0;
        pressedKeys = 0;
    }

}

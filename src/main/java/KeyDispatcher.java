/**
 * Turns key codes into sound playback requests through SoundPlayer. dispatchKeyAction picks the
 * request per code; codes 3 and 5 also go through handleSoftKey, which receives the game index and
 * state read before the switch. Both send helpers do nothing while sound is disabled. pendingFlag
 * is only set and cleared here.
 */
public class KeyDispatcher {

    static int pendingFlag;

    static void dispatchKey(int keyCode) {
        dispatchKeyAction(keyCode, false);
    }

    static void dispatchKeyAction(int keyCode, boolean secondaryAction) {
        int prog = GameState.currentIndex;
        int savedState = Game2.state;
        switch (keyCode) {
            case 1:
                SoundPlayer.setPlayback(-1, 1);
                break;

            case 47:
                SoundPlayer.setPlayback(-1, 1);
                break;

            case 4:
                // Code 4 is ignored while the game index is 13.
                if (prog == 13) {
                    break;
                }
                sendKeyCode(0, 1);
                break;

            case 2:
                sendKeyCode(0, 1);
                break;

            case 6:
                sendKeyCode(0, 1);
                break;

            case 8:
                sendKeyRelease(1);
                break;

            case 0:
                sendKeyCode(0, 1);
                break;

            // No break: code 3 stops playback of sound 1 and then runs the code 5 path.
            case 3:
                sendKeyRelease(1);
            case 5:
                handleSoftKey(prog, savedState);
                break;
        }
    }

    static void setPending() {
        pendingFlag = 1;
    }

    static void reset() {
        pendingFlag = 0;
    }

    static void handleSoftKey(int prog, int savedState) {
        if (prog == 20) {
            if (SoundPlayer.pendingSound >= 0) {
                SoundPlayer.pendingSound = -1;
            }
            SoundPlayer.resumePending = false;
        } else {
            // If updatePlayback reports true, the key is consumed and nothing more is sent.
            if (SoundPlayer.updatePlayback() == true) {
                return;
            }
            // The state check uses the value saved before dispatch, but the index is re-read, so a
            // switch to index 20 during updatePlayback also blocks the default request.
            if (savedState != -1 || GameState.currentIndex == 20) {
                return;
            }
            sendKeyCode(0, 1);
        }
    }

    static void sendKeyRelease(int i) {
        if (SoundPlayer.isSoundEnabled()) {
            SoundPlayer.setPlayback(i, 0);
        }
    }

    static void sendKeyCode(int keyCode, int times) {
        if (SoundPlayer.isSoundEnabled()) {
            SoundPlayer.setPlaybackLoop(keyCode, 0, times);
        }
    }

}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet lifecycle and main loop. startApp does one-time setup, then schedules run through
 * Display.callSerially, and run re-queues itself to form a frame loop paced to 125 ms. The numeric
 * App-Init-Params property is read into initParams, a set of bit flags that gates locale selection
 * and the external more-games link built from app properties.
 */
public class Game extends MIDlet implements Runnable {
    static Game instance;
    static Display display;
    /**
     * Time the previous frame finished pacing; frameTime holds the measured gap.
     */
    static long lastFrameTime = 0;
    static boolean running = false;
    static long frameTime = 0;
    static long spareTime = 0;
    static String moreGamesUrl = null;
    static String version = null;
    /**
     * Stays -1 when the property is missing or not a number; every flag check first requires it to
     * be non-negative.
     */
    static long initParams = -1;

    public Game() {
        instance = this;
    }

    protected void pauseApp() {
        SoundPlayer.pause();
        MainCanvas.instance.hideNotify();
    }

    protected void restartGame() {
        SoundPlayer.commitQueued();
        KeyDispatcher.dispatchKey(5);
    }

    static void showPause() {
        GameState.setStatus(30);
    }

    protected void startApp() {
        // Setup runs only while no canvas exists, so resuming after pauseApp skips straight to
        // restarting the loop. The canvas is made current before records load, and the loadRecords
        // result picks between starting fresh and loading.
        if (MainCanvas.instance == null) {
            display = Display.getDisplay(this);
            display.setCurrent(new MainCanvas());

            boolean skipSplash = ActionHandler.loadRecords();
            initLayout();

            GameLoop.initGame();
            DrawUtil.setViewport(true, 3, -1);
            GameState.reset();

            if (!skipSplash) {
                ActionHandler.start(-1, true, false, false);
            } else {
                ActionHandler.load(-1, true);
            }

            version = new StringBuffer().append(" ").append(getAppProperty("MIDlet-Version")).toString();

            String initStr = getAppProperty("App-Init-Params");
            if (initStr != null) {
                try {
                    initParams = Long.parseLong(initStr);
                } catch (Exception e) { /* ignore */ }
            }
            loadMoreGamesUrl();
        }
        // The running flag keeps a second startApp from queueing a second run loop.
        if (!running) {
            running = true;
            display.callSerially(this);
        }
        MainCanvas.instance.showNotify();
    }

    protected void destroyApp(boolean forced) {
        ActionHandler.stop();
        Game2.idle();
        SoundPlayer.release();
        running = false;
        notifyDestroyed();
    }

    public final void run() {
        if (running) {
            if (!MainCanvas.suspended) {
                try {
                    SoundPlayer.onResume();
                    GameState.update();
                    // Pace frames to at most one every 125 ms
                    long elapsed = System.currentTimeMillis() - lastFrameTime;
                    // A negative gap, from the clock moving back, skips the sleep. Example: 40 ms
                    // since the last frame sleeps 85 ms.
                    if (elapsed >= 0) {
                        frameTime = elapsed;
                        if (elapsed < 125) {
                            Thread.sleep(125 - elapsed);
                        }
                    }
                    lastFrameTime = System.currentTimeMillis();
                    MainCanvas.instance.repaint();
                } catch (Exception e) { /* ignore */ }
            } else {
                try {
                    Thread.sleep(500);
                } catch (Exception e) { /* ignore */ }
            }
            display.callSerially(this);
        }
    }

    /**
     * Order of preference: the device locale index, then the low three bits of initParams when bit
     * 16 is set, then 0. Example: initParams 19 with maxIndex 5 and bit 8 clear gives fallback 3.
     */
    static int clampLocale(int maxIndex) {
        int locale = instance.getLocaleIndex();
        if (locale >= 0 && locale < maxIndex) {
            return locale;
        }
        if (initParams >= 0 && (initParams & 16) != 0) {
            int fallback = (int) (initParams & 7);
            if (fallback >= 0 && fallback < maxIndex) {
                return fallback;
            }
        }
        return 0;
    }

    public final int getLocaleIndex() {
        // Device locale detection needs both bit 16 and bit 8 set. Only the first two characters
        // of microedition.locale are compared, giving an index from 0 to 4 or -1.
        if (initParams < 0 || (initParams & 16) == 0 || (initParams & 8) == 0) {
            return -1;
        }
        String locale = System.getProperty("microedition.locale");
        if (locale == null || locale.length() < 2) {
            return -1;
        }
        String lang = locale.substring(0, 2);
        if (!lang.equals("") && !lang.equals("")) {
            if (!lang.equals("") && !lang.equals("")) {
                if (!lang.equals("") && !lang.equals("")) {
                    if (!lang.equals("") && !lang.equals("")) {
                        if (!lang.equals("") && !lang.equals("")) {
                            return -1;
                        }
                        return 4;
                    }
                    return 3;
                }
                return 2;
            }
            return 1;
        }
        return 0;
    }

    static void loadMoreGamesUrl() {
        moreGamesUrl = instance.getAppProperty("More-Games-Url");
        if (moreGamesUrl != null) {
            String params = instance.getAppProperty("More-Games-Url-Params");
            if (params != null) {
                // Builds base?params&operator. Example: base "u", params "a=1", operator "op"
                // gives "u?a=1&op"; without params it gives "u?op".
                moreGamesUrl = new StringBuffer().append(moreGamesUrl).append("?").append(params).toString();
            }
            String operator = instance.getAppProperty("More-Games-Url-Operator");
            if (operator != null) {
                if (params == null) {
                    moreGamesUrl = new StringBuffer().append(moreGamesUrl).append("?").toString();
                } else {
                    moreGamesUrl = new StringBuffer().append(moreGamesUrl).append("&").toString();
                }
                moreGamesUrl = new StringBuffer().append(moreGamesUrl).append(operator).toString();
            }
            Achievements.enableMoreGames();
        }
    }

    static void openMoreGames() {
        // The link opens only when initParams is set and bit 32 is clear. Bit 64 clear means the
        // app exits after the request. Status 42 covers both a disabled link and a failed request.
        if (initParams >= 0 && (initParams & 32) == 0) {
            try {
                instance.platformRequest(moreGamesUrl);
                if ((initParams & 64) == 0) {
                    instance.notifyDestroyed();
                }
            } catch (Exception e) {
                GameState.setStatus(42);
            }
        } else {
            GameState.setStatus(42);
        }
    }

    static void initLayout() {
        TextRenderer.setFont(TextRenderer.currentFont);
    }
}


/**
 * Starts the game and paces the loading screen. initGame loads resources in a fixed order ending
 * with board layout. updateProgress records a percentage, sleeps so loading spans at least
 * frameBudgetMs, and repaints at most every 100 ms. A negative percent forces a repaint at 100 and
 * calls GameState.update.
 */
public class GameLoop {
	static int progress = -1;
	static long lastRepaintTime = 0L;
	static long frameStartTime;
	static boolean suspended = false;
	static int frameBudgetMs = 5000;

	public static void initGame() {
		SplashScreen.loadImages();
		TextRenderer.init();
		SoundPlayer.resetState();
		SoundPlayer.loadSounds(1, true);
		ImageDecoder.init();
		ImageDecoder.startDecoding(0L, true);
		KeyState.initKeyBindings();
		MainCanvas.updateSize();
		BoardRenderer.initLayout();
		BoardRenderer.initMetrics();
	}

	public static void onIdle(long time) {
	}

	public static void updateProgress(int percent) {
		if (frameBudgetMs > 0 && progress < 0 && percent >= 0) frameStartTime = System.currentTimeMillis();

		long now;
		if (percent >= 0 && !MainCanvas.suspended) {
			progress = percent;
			now = System.currentTimeMillis();
			// stretch loading so the bar takes at least the frame budget
			if (frameBudgetMs > 0) {
				// Example: budget 5000 ms, 40 percent reached 1500 ms after start, so it sleeps
				// 500 ms.
				long delay = frameBudgetMs * percent / 100 - (now - frameStartTime);
				if (delay > 0L)
					try {
						Thread.sleep(delay);
					} catch (Exception e) {
					}
			}

			if (now - lastRepaintTime > 100L) {
				MainCanvas.instance.repaint();
				MainCanvas.instance.serviceRepaints();
				lastRepaintTime = now;
			}
		}

		if (percent < 0) {
			progress = 100;
			MainCanvas.instance.repaint();
			MainCanvas.instance.serviceRepaints();
			progress = percent;
			GameState.update();
		}

	}
}

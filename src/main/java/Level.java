// Level set-up hook run from Game2.initGame; nothing to do: GameState.reset builds the menu frame (ScreenRenderer.initLayout).
public class Level {
	static void init() {
	}
}

// Fixed-point motion parameters set by BoardEffects.initConfig.
public class Motion {
	static int fixedSpeed;
	static int halfStep;
	static int radius;
	static int fixedLimit;

	static void reset() {
	}
}

/**
 * Static size limits set at class load, plus clampSize, which scales value by a Bits.nextRandom
 * factor and BLOCK_SIZE through FixedMath and never returns below minimum.
 */
public class BufferLimits {
	static int allocCount;
	static int allocHits;
	static int BLOCK_SIZE;
	static int MAX_SIZE;
	static int remaining;

	static {
		BLOCK_SIZE = 16384;
		MAX_SIZE = BLOCK_SIZE * 2;
		allocCount = 0;
		allocHits = 0;
	}

	static int clampSize(int minimum, int value) {
		return Math.max(FixedMath.fixedDiv(FixedMath.fixedMul(value, Math.max(
				Bits.nextRandom(100), 1)
				* BLOCK_SIZE), 1638400), minimum);
	}
}

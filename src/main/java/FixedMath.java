// Fixed-point arithmetic with 14 fractional bits (16384 == 1.0).
public class FixedMath {
	static boolean overflowed = false;

	static final int toFixed(int value) {
		return value << 14;
	}

	static final int fixedRound(int value) {
		int fraction = value & 16383;
		// Rounds half away from zero; for negatives the fraction becomes the distance below the
		// integer, so -24576 (-1.5) gives -2 and -20000 gives -1.
		if (value > 0) return fraction >= 8192 ? (value >> 14) + 1 : value >> 14;

		if (fraction > 0) fraction = 16384 - fraction;

		return fraction >= 8192 ? -(-value >> 14) - 1 : -(-value >> 14);
	}

	static final int fixedFloor(int value) {
		// Negatives are negated before the shift, so this truncates toward zero: -24576 gives -1.
		return value >= 0 ? value >> 14 : -(-value >> 14);
	}

	static final int fixedMul(int a, int b) {
		// Two 14-bit operands leave 28 fraction bits, so the shift restores 14: 24576 × 32768 >>
		// 14 = 49152, i.e. 1.5 × 2.0 = 3.0.
		long product = ((long) a * b) >> 14;
		if (Math.abs(product) > Integer.MAX_VALUE) {
			overflowed = true;
			return product >= 0 ? Integer.MAX_VALUE : Integer.MIN_VALUE;
		} else return (int) product;
	}

	static final int fixedDiv(int a, int b) {
		overflowed = false;
		// Shifting by 28 then 14 keeps 14 fraction bits: 16384 / 32768 gives 8192 (0.5). A zero
		// divisor throws ArithmeticException.
		long quotient = (((long) a << 28) / b) >> 14;
		if (Math.abs(quotient) > 2147483647L) {
			overflowed = true;
			return quotient >= 0L ? Integer.MAX_VALUE : Integer.MIN_VALUE;
		} else return (int) quotient;
	}

	// Newton iteration, eight steps
	static final int fixedSqrt(int value) {
		if (value < 0) {
			value = 1;
		}

		if (value == 0) {
			return 0;
		} else {
			int guess = (value + '\u4000') >> 1;

			for (int i = 0; i < 8; ++i) guess = (guess + fixedDiv(value, guess)) >> 1;

			return guess;
		}
	}

	// angles in fixed point radians; 102942 is two pi
	static final int fixedSin(int angle) {
		int sign = 1;
		if (angle < 0) {
			angle = -angle;
			sign = -1;
		}

		int quadrantSign = 1;
		if (angle > 102942) angle %= 102942;

		// Folds the angle into the first quarter: the second and fourth quarters are mirrored, the
		// third shifted, and both of the last two negated.
		if (angle > 25735 && angle <= 51471) angle = 51471 - angle;
		else if (angle > 51471 && angle <= 77206) {
			angle -= 51471;
			quadrantSign = -1;
		} else if (angle > 77206) {
			angle = 102942 - angle;
			quadrantSign = -1;
		}

		int squared = fixedMul(angle, angle);
		int result = fixedMul(124, squared);
		result -= 2720;
		result = fixedMul(result, squared);
		result += 16384;
		result = fixedMul(result, angle);
		return sign * quadrantSign * result;
	}

	static int fixedAsin(int value) {
		// Input 0 gives root 16384 and polynomial 25734, so the result is 1, about zero.
		int root = fixedSqrt(16384 - value);
		int poly = fixedMul(-307, value);
		poly += 1216;
		poly = fixedMul(poly, value);
		poly -= 3475;
		poly = fixedMul(poly, value);
		poly += 25734;
		poly = 25735 - fixedMul(root, poly);
		return poly;
	}

	static int fixedCos(int angle) {
		return fixedSin(25735 - angle);
	}

	static int fixedAtan(int value) {
		int range = 0;
		if (value > 16384) {
			value = fixedDiv(16384, value);
			range = 1;
		} else if (value < -16384) {
			value = fixedDiv(16384, value);
			range = 2;
		}

		int ratio = fixedDiv(value, fixedSqrt(16384 + fixedMul(value, value)));
		int angle = fixedAsin(ratio);
		if (range == 1) angle = 25735 - angle;
		else if (range == 2) angle = -25735 - angle;

		return angle;
	}
}

/*
 * Low-level helpers shared across the game: stream reading, random numbers, big-endian packing of
 * ints and longs into byte arrays, CRC-32 and Adler-32 checksums, and bit-counting and bit-search
 * tricks. It also holds the suspend and resume handlers, which flip the MainCanvas flags that
 * Game.run checks. The CRC lookup table is built lazily on the first crc32 call and kept in a
 * static field.
 */
import java.io.InputStream;
import java.util.Random;

public class Bits {
    static final Random random = new Random();
    /**
     * Counts resume calls; from the third call onward resume shows the pause status instead of
     * restarting.
     */
    static int callCount = 0;
    private static int[] crcTable;

    /**
     * Reads until length bytes arrive, the stream ends or it throws. Any exception is swallowed
     * and the partial count is kept. Returns -1 when nothing was read or the arguments fail the
     * check. Example: length 10 with a stream that gives 4 bytes then ends returns 4.
     */
    public static int readFully(InputStream in, byte[] buffer, int offset, int length) {
        int read = 0;
        int totalRead = 0;
        try {
            if (in != null && buffer != null && length + offset <= buffer.length) {
                while (totalRead < length && (read = in.read(buffer, offset + totalRead, length - totalRead)) > 0) {
                    totalRead += read;
                }
            }
        } catch (Exception e) { /* ignore */ }
        return totalRead > 0 ? totalRead : -1;
    }

    static int nextBoundedInt(int bound, Random rng) {
        // Clearing the sign bit keeps the remainder non-negative; bound must be positive. Example:
        // nextInt() = -5 masks to 2147483643, and % 10 gives 3.
        return (rng.nextInt() & 0x7FFFFFFF) % bound;
    }

    static int nextRandom(int bound) {
        return nextBoundedInt(bound, random);
    }

    /**
     * Big-endian: the first byte goes into the highest of width bytes. Example: bytes 01 02 03
     * with width 3 give 66051.
     */
    public static final int readInt(byte[] buf, int offset, int width) {
        int result = 0;
        int shift = (width - 1) * 8;
        for (int i = 0; i < width; i++) {
            result |= (buf[offset + i] & 0xFF) << (shift - i * 8);
        }
        return result;
    }

    public static void writeInt(byte[] buf, int value, int offset, int width) {
        int shift = (width - 1) * 8;
        for (int i = 0; i < width; i++) {
            buf[offset + i] = (byte) ((value >> (shift - i * 8)) & 0xFF);
        }
    }

    public static final long readLong(byte[] buf, int offset, int width) {
        long result = 0;
        int shift = (width - 1) * 8;
        for (int i = 0; i < width; i++) {
            // Casting to long before shifting lets widths up to 8 shift past bit 31.
            result |= ((long) buf[offset + i] & 0xFF) << (shift - i * 8);
        }
        return result;
    }

    public static void writeLong(byte[] buf, long value, int offset, int width) {
        int shift = (width - 1) * 8;
        for (int i = 0; i < width; i++) {
            buf[offset + i] = (byte) ((value >> (shift - i * 8)) & 0xFF);
        }
    }

    /**
     * Table-driven, reflected CRC-32 with the usual all-ones start value and final inversion. The
     * 256-entry table is built once by eight shift-and-xor rounds per byte value.
     */
    public static final int crc32(byte[] data, int offset, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n <= 255; n++) {
                int c = n;
                int k = 8;
                while (k > 0) {
                    if ((c & 1) == 1) {
                        c = (c >>> 1) ^ (-306674912);
                    } else {
                        c >>>= 1;
                    }
                    k--;
                }
                crcTable[n] = c;
            }
        }
        int crc = -1;
        int pos = offset;
        while (length-- != 0) {
            crc = (crc >>> 8) ^ crcTable[(crc ^ data[pos++]) & 255];
        }
        return crc ^ -1;
    }

    /**
     * Adler-32 over unsigned bytes modulo 65521. Example: the single byte 97 gives s1 = 98 and s2
     * = 98, so the result is 98 * 65536 + 98.
     */
    static int adler32(byte[] data, int offset, int length) {
        int s1 = 1;
        int s2 = 0;
        int end = offset + length;
        while (offset < end) {
            s1 = (s1 + (data[offset++] & 0xFF)) % 65521;
            s2 = (s1 + s2) % 65521;
        }
        return (s2 << 16) + s1;
    }

    static int bitCount(int val) {
        int count = 0;
        // The sign bit is counted and cleared first, so the loop below works on a non-negative
        // value. Example: -1 gives 1 here plus 31 in the loop, 32 in total.
        if (val < 0) {
            val &= Integer.MAX_VALUE;
            count++;
        }
        while (val != 0) {
            // Each step clears the lowest set bit.
            val = (val - 1) & val;
            count++;
        }
        return count;
    }

    /**
     * Returns the lowest set bit at or above offset. Example: val 0b10100 with offset 3 shifts to
     * 0b10 and returns 4.
     */
    static int nextSetBitIndex(long val, int offset) {
        if (offset >= 64) {
            return -1;
        }
        val >>= offset;
        int index = 0;
        while (val != 0) {
            if ((val & 1) == 1) {
                return offset + index;
            }
            val >>= 1;
            index++;
        }
        return -1;
    }

    static int floorLog2(long val) {
        if (val == 0) {
            return -1;
        }
        long v = val;
        // Copies the highest set bit into every lower bit, so popcount(v >> 1) equals its index.
        // Example: 10 (1010) becomes 1111, and 111 has 3 bits, so the result is 3.
        v |= v >> 1;
        v |= v >> 2;
        v |= v >> 4;
        v |= v >> 8;
        v |= v >> 16;
        v |= v >> 32;
        if ((v & Long.MIN_VALUE) != 0) {
            return 63;
        }
        return bitCount64(v >> 1);
    }

    static int bitCount64(long val) {
        // Parallel popcount: sums bits in pairs, then nibbles, then bytes, and the multiply
        // gathers the byte sums into the top byte.
        long s1 = val - ((val >>> 1) & 6148914691236517205L);
        long s2 = ((s1 >>> 2) & 3689348814741910323L) + (s1 & 3689348814741910323L);
        return (int) ((((s2 >>> 4) + s2) & 1085102592571150095L) * 72340172838076673L >>> 56);
    }

    static int highestSetBitIndex(long val) {
        // Steps upward through each set bit, so the last one found is the highest. For 0 the loop
        // does not run and the method returns -1.
        int total = bitCount64(val) - 1;
        int index = -1;
        for (int i = 0; i <= total; i++) {
            index = nextSetBitIndex(val, index + 1);
        }
        return index;
    }

    /**
     * The first two calls restart the game. Later calls show the pause status and skip the
     * restart. The counter rises even while the canvas is hidden.
     */
    static void resume() {
        boolean shouldRestart = true;
        if (callCount >= 2) {
            Game.showPause();
            shouldRestart = false;
        }
        callCount++;
        if (!MainCanvas.hidden) {
            if (shouldRestart) {
                Game.instance.restartGame();
            }
            KeyState.reset();
            MainCanvas.suspended = false;
            MainCanvas.dirty = true;
        }
    }

    /**
     * Setting suspended makes Game.run sleep instead of updating frames.
     */
    static void suspend() {
        MainCanvas.hidden = true;
        SoundPlayer.pause();
        MainCanvas.suspended = true;
    }

    static void fillInt(int[] arr, int val) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = val;
        }
    }

    static void fillLong(long[] arr, long val) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = val;
        }
    }

    static void fillByte(byte[] arr, byte val) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = val;
        }
    }
}

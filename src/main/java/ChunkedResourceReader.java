/*
 * Streams binary data from a run of 32768-byte resources named /d0, /d1 and onward as if they were
 * one continuous array. All state is static: position is the absolute byte offset, and chunkBuffer
 * holds the chunk covering chunkStart up to chunkEnd. The read methods copy from chunkBuffer and
 * call loadChunk when a request reaches chunkEnd, so chunks are consumed strictly in order; reset
 * rewinds to chunk 0. Fixed-size reads return the shared scratchBuffer, which the next read
 * overwrites.
 */
import java.io.IOException;
import java.io.InputStream;

public class ChunkedResourceReader {

    public static byte[] chunkBuffer = new byte[32768];

    public static byte[] scratchBuffer = new byte[8];

    static int          position           = 0;

    static int          chunkIndex         = 0;

    static int          chunkStart         = 0;

    static int          chunkEnd           = 0;

    public static void reset() {
        chunkIndex = 0;
        position = 0;
        // Any load failure is swallowed, leaving chunkBuffer with whatever it held before.
        try {
            loadChunk();
        } catch (Exception exception) {
        }
    }

    public static void loadChunk() throws IOException {


        // chunkIndex names the resource and is advanced below, so each call loads the chunk that
        // follows the previous one.
        InputStream inputstream = MainCanvas.text.getClass().getResourceAsStream((new StringBuffer()).append("/d").append(chunkIndex).toString());
        Bits.readFully(inputstream, chunkBuffer, 0, 32768);
        inputstream.close();
        inputstream = null;
        // The absolute positions now held in the buffer; for example chunkIndex 2 gives 65536 up
        // to 98304, which is why position % 32768 is a valid offset into chunkBuffer.
        chunkStart = 32768 * chunkIndex;
        chunkEnd = chunkStart + 32768;
        chunkIndex++;

        System.gc();
    }

    public static byte[] readBytes(int totalSize, boolean flag) throws IOException {

        int total = position + totalSize;
        int nextChunkReadCount = 0;
        if (total >= chunkEnd) {
            nextChunkReadCount = totalSize - (total - chunkEnd);
            // Worked case: position 32766, totalSize 4 and chunkEnd 32768 give total 32770, so 2
            // bytes come from this chunk, the next chunk is loaded, and the other 2 land in
            // scratchBuffer at offset 2. A read ending exactly at chunkEnd also loads the next
            // chunk and then copies 0 bytes.
            int offset = position % 32768;
            // When flag is set nothing is copied and only position advances, which is how skip
            // moves forward.
            if (!flag) {
                System.arraycopy(chunkBuffer, offset, scratchBuffer, 0, nextChunkReadCount);
            }
            position += nextChunkReadCount;
            totalSize -= nextChunkReadCount;
            loadChunk();
        }

        int loc = nextChunkReadCount;
        nextChunkReadCount = position % 32768;
        if (!flag) {
            System.arraycopy(chunkBuffer, nextChunkReadCount, scratchBuffer, loc, totalSize);
        }
        position += totalSize;

        return scratchBuffer;
    }

    public static void readInto(byte dest[], int off, int len) throws IOException {
        boolean fits = false;
        // Unlike readBytes, this loops, so a request spanning several chunks is copied piece by
        // piece, with off in dest advancing by each piece.
        while (!fits) {
            int total = position + len;
            if (total >= chunkEnd) {
                int destLen = len - (total - chunkEnd);
                int offset = position % 32768;
                System.arraycopy(chunkBuffer, offset, dest, off, destLen);
                position += destLen;
                len -= destLen;
                loadChunk();
                off += destLen;
            } else {
                fits = true;
            }
        }
        int last = position % 32768;
        System.arraycopy(chunkBuffer, last, dest, off, len);
        position += len;
    }

    public static int readInt() throws IOException {
        return Bits.readInt(readBytes(4, false), 0, 4);
    }

    public static long readLong() throws IOException {
        return Bits.readLong(readBytes(8, false), 0, 8);
    }

    public static int readByte() throws IOException {
        return Bits.readInt(readBytes(1, false), 0, 1);
    }

    public static int readShort() throws IOException {
        return Bits.readInt(readBytes(2, false), 0, 2);
    }

    public static int skip(int count) throws IOException {
        readBytes(count, true);
        return count;
    }

}

// Sprite loader: reads the sprite archive (/d0, /d1, ...) and hands each PNG to MainCanvas.loadSprite.
public class ImageDecoder {
	static void init() {
		ChunkedResourceReader.reset();
	}

	// Archive: u8 count; count x { u8 sprite; u8 flags; s32 length; PNG bytes }.
	static void startDecoding(long mask, boolean all) {
		try {
			int total = ChunkedResourceReader.readByte();
			for (int done = 1; done <= total; done++) {
				int index = ChunkedResourceReader.readByte();
				int flags = ChunkedResourceReader.readByte();
				int length = ChunkedResourceReader.readInt();
				byte[] data = new byte[length];
				ChunkedResourceReader.readInto(data, 0, length);
				MainCanvas.loadSprite(index, data, 0, length, index, flags, 1, 0, 0L);
				GameLoop.updateProgress(done * 100 / total);
			}
		} catch (Exception e) {
		}
		GameLoop.updateProgress(-1);
	}

	static byte[] decode(byte[] data, int offset, int length, int flags, int count, int index) {
		byte[] png = new byte[length];
		System.arraycopy(data, offset, png, 0, length);
		return png;
	}
}

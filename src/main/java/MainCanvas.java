/*
 * Full-screen game canvas holding the screen size, the pause and redraw flags, and the sprite
 * table that other classes draw from. paint renders the splash screen (plus an optional key
 * overlay) while GameLoop.progress is negative, and the loading screen otherwise. paintGraphics
 * exposes the Graphics only for the duration of that call. Sprites are loaded into numbered slots
 * by loadSprite and drawn by index. Each slot holds a decoded image plus flip flags applied at
 * draw time, so slots that differ only in those flags share one image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class MainCanvas extends GameCanvas{
	static Graphics paintGraphics;
	static MainCanvas instance;
	static int width;
	static int height;
	static int halfWidth;
	static int halfHeight;
	static int designWidth;
	static int designHeight;
	static boolean paused = false;
	static int mode = 1;
	static int orientation = 0;
	static boolean suspended = false;
	static boolean dirty = false;
	static boolean needsRepaint = true;
	static boolean hidden = false;
	static String text = "";
	/**
	 * Slots are indexed by sprite number; an empty slot draws nothing and reports size 0.
	 */
	static Slot sprites[] = new Slot[156]; 
	
	public void paint(Graphics graphics)
	{
		paintGraphics = graphics;
		needsRepaint = true;

		// A paint that arrives while suspended runs showNotify first, so the canvas resumes before
		// drawing.
		if(suspended)
		{
			showNotify();
		}
		if(dirty && !suspended)
		{
			graphics.setColor(0);
			graphics.setClip(0, 0, width, height);
			graphics.fillRect(0, 0, width, height);
			dirty = false;
		}
		
		if(GameLoop.progress < 0)
		{
			if(Game.running)
			{
				SplashScreen.render(graphics);
				if (paused)
					KeyState.paintKeys(graphics, 0xffffff, mode, orientation);
				graphics.setColor(0);
				graphics.setClip(0, -1, width, 2);
				graphics.fillRect(0, -1, width, 2);
			}
		}
		else
		{
			SplashScreen.drawLoading(graphics);
		}
		paintGraphics = null;
	}
	
	protected void keyPressed(int keyCode)
	{
		KeyState.pressKey(keyCode);
	}

	protected void keyReleased(int keyCode)
	{
		KeyState.releaseKey(keyCode);
	}
	
	public MainCanvas()
	{
		// Passing false keeps key events delivered to keyPressed and keyReleased.
		super(false);
		instance = this;
		setFullScreenMode(true);
		designWidth = 176;
		designHeight = 220;
		updateSize();
	}
	
	static void updateSize()
	{
		width = designWidth;
		height = designHeight;
		if (paused && (mode == 1)) 
			height -= KeyState.getKeyBindingY();

		// Halves round up: a width of 176 gives 88 and a height of 221 gives 111.
		halfWidth = (width >> 1) + (width & 1);
		halfHeight = (height >> 1) + (height & 1);
	}
	
	protected void hideNotify()
	{
		Bits.suspend();
	}

	protected void showNotify()
	{
		instance.setFullScreenMode(true);
		hidden = false;
		Bits.resume();
	}
	
	static void drawSprite(Graphics graphics, int index, int x, int y, int anchor, int transform)
	{
		if (sprites[index] != null)
		{
			// The requested transform is XORed with the slot's stored flags, so asking to flip an
			// already flipped slot draws it unflipped. Bit 0 becomes drawRegion transform 2, and
			// bit 1 becomes 1.
			int changed = transform ^ sprites[index].flags;
						
			int mapped = 0;
			if ((changed & 0x01) != 0)
				mapped |= 2;
			if ((changed & 0x02) != 0)
				mapped |= 1;
			
			int spriteW = ((Image)sprites[index].data).getWidth();
			int spriteH = ((Image)sprites[index].data).getHeight();
			graphics.drawRegion((Image)sprites[index].data, 0, 0, spriteW, spriteH, mapped, x, y, anchor);
		}
	}

	static void drawSprite(Graphics graphics, int index, int x, int y, int anchor)
	{
		drawSprite(graphics, index, x, y, anchor, 0);
	}

	static void drawImageIfPresent(Graphics graphics, Image image, int x, int y, int anchor)
	{
		if (image != null)
			graphics.drawImage(image, x, y, anchor);
	}

	static void loadSprite(int index, byte[] data, int offset, int length, int from, int flags, int frameCount, int frameIndex, long timestamp)
	{
		// Clears the two low flip bits, so flags 7 decode as 4 and the shared image is stored
		// unflipped.
		int cleanFlags = flags & ~(flags & 0x03);
		
		// Reuse an already decoded image that differs only in flip flags
		int found = -1;
		// Only slots from 'from' up to index - 1 are searched for a reusable image.
		for (int k = from; k < index; k++)
		{
			if (sprites[k] != null && sprites[k].count == frameCount && sprites[k].index == frameIndex && (((sprites[k].flags ^ flags) & ~3) == 0)) 
			{
				found = k;
				break;
			}
		}
		
		Slot slot = new Slot();
		slot.index = frameIndex;
		slot.count = frameCount;
		slot.flags = (byte)flags;
		slot.timestamp = timestamp;
		
		if (found == -1) {
			slot.data = Image.createImage(ImageDecoder.decode(data, offset, length, cleanFlags, frameCount, frameIndex), 0, length);
		} else {
			slot.data = sprites[found].data;
		}	
		
		sprites[index] = slot;
	}


	static int getSpriteWidth(int index) {
		if (sprites[index] != null) {
			return ((Image)sprites[index].data).getWidth();
		}
		return 0;
	}

	static int getSpriteHeight(int index) {
		if (sprites[index] != null) {
			return ((Image)sprites[index].data).getHeight();
		}
		return 0;
	}
}

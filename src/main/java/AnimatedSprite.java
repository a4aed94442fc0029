import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite of one or more animations, read from a raw resource:
 * <pre>
 * u8  colour count n, then n colours of R, G, B bytes: palette entries 1 to n (0 is transparent)
 * u8  animation count
 * per animation: u8 frame count, u8 loops (1 starts over, 0 holds the last frame)
 *   per frame: u8 width, u8 height, s8 x offset, s8 y offset, u16 time in ms (high byte first),
 *     then (width + 1) / 2 bytes a row, two 4-bit palette entries a byte, the left one high
 * </pre>
 * Frames are drawn through AdventureCanvas.drawPackedTile into its pixel buffer.
 */
public class AnimatedSprite {
	// Colour i stands at i and at i << 4, since drawPackedTile looks up the high nibble unshifted.
	int[] palette = new int[256];

	// Per animation: whether it loops, then per frame its size, offset, time and pixels.
	boolean[] loops;

	int[][] frameWidth;

	int[][] frameHeight;

	int[][] frameX;

	int[][] frameY;

	int[][] frameTime;

	byte[][][] frameData;

	int animation;

	int frame;

	// Time spent on the current frame.
	long elapsed;

	boolean finished;

	boolean visible;

	/**
	 * Reads raw resource id & 0xFF; throws when it is missing.
	 */
	public static AnimatedSprite create(AdventureCanvas canvas, byte id) throws IOException {
		byte[] bytes = GameMidlet.readResource(id & 0xFF);
		if (bytes == null)
			throw new IOException("no sprite " + (id & 0xFF));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		AnimatedSprite s = new AnimatedSprite();
		int colours = in.readUnsignedByte();
		for (int i = 1; i <= colours; i++) {
			int rgb = 0xFF000000 | in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
			s.palette[i] = s.palette[i << 4] = rgb;
		}
		int animations = in.readUnsignedByte();
		s.loops = new boolean[animations];
		s.frameWidth = new int[animations][];
		s.frameHeight = new int[animations][];
		s.frameX = new int[animations][];
		s.frameY = new int[animations][];
		s.frameTime = new int[animations][];
		s.frameData = new byte[animations][][];
		for (int a = 0; a < animations; a++) {
			int frames = in.readUnsignedByte();
			s.loops[a] = in.readUnsignedByte() == 1;
			s.frameWidth[a] = new int[frames];
			s.frameHeight[a] = new int[frames];
			s.frameX[a] = new int[frames];
			s.frameY[a] = new int[frames];
			s.frameTime[a] = new int[frames];
			s.frameData[a] = new byte[frames][];
			for (int f = 0; f < frames; f++) {
				s.frameWidth[a][f] = in.readUnsignedByte();
				s.frameHeight[a][f] = in.readUnsignedByte();
				s.frameX[a][f] = in.readByte();
				s.frameY[a][f] = in.readByte();
				s.frameTime[a][f] = in.readUnsignedShort();
				s.frameData[a][f] = new byte[(s.frameWidth[a][f] + 1) / 2 * s.frameHeight[a][f]];
				in.readFully(s.frameData[a][f]);
			}
		}
		return s;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Starts the animation from its first frame.
	 */
	public void setAnimation(byte index) {
		animation = index;
		setFrameIndex(0);
	}

	public void setFrameIndex(int index) {
		frame = index;
		elapsed = 0;
		finished = false;
	}

	public int frameCount() {
		return frameTime[animation].length;
	}

	/**
	 * Moves on by each frame's time; at the end a looping animation starts over and any other
	 * holds its last frame and is finished.
	 */
	public void update(long ms) {
		if (finished)
			return;
		elapsed += ms;
		while (elapsed >= frameTime[animation][frame]) {
			elapsed -= frameTime[animation][frame];
			if (frame + 1 < frameCount()) {
				frame++;
			} else if (loops[animation]) {
				frame = 0;
			} else {
				finished = true;
				return;
			}
		}
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Draws the frame at (x, y) plus its offset, clipped to g's clip, into the canvas's pixel
	 * buffer, shows that rectangle of the buffer and clears it again.
	 */
	public void draw(AdventureCanvas c, Graphics g, int x, int y) {
		int w = frameWidth[animation][frame];
		int h = frameHeight[animation][frame];
		x += frameX[animation][frame];
		y += frameY[animation][frame];
		int clipLeft = g.getClipX();
		int clipTop = g.getClipY();
		int clipRight = clipLeft + g.getClipWidth();
		int clipBottom = clipTop + g.getClipHeight();
		c.drawPackedTile(g, frameData[animation][frame], true, w, h, palette, x, y, false, false, clipLeft, clipTop, clipRight, clipBottom);
		// The same rectangle drawPackedTile filled: the frame within the clip and the buffer.
		int left = Math.max(Math.max(x, clipLeft), c.offsetX);
		int top = Math.max(Math.max(y, clipTop), c.offsetY);
		int right = Math.min(Math.min(x + w, clipRight), c.offsetX + c.bufWidth);
		int bottom = Math.min(Math.min(y + h, clipBottom), c.offsetY + c.bufHeight);
		if (right <= left || bottom <= top)
			return;
		int start = (top - c.offsetY) * c.bufWidth + left - c.offsetX;
		g.drawRGB(c.pixels, start, c.bufWidth, left, top, right - left, bottom - top, true);
		for (int row = 0; row < bottom - top; row++)
			for (int i = start + row * c.bufWidth; i < start + row * c.bufWidth + right - left; i++)
				c.pixels[i] = 0;
	}
}

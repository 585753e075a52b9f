import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite of the game: position in 1/64 pixel, frames of the pak open at create time,
 * animations (lists of frame indexes), hitboxes and per-instance variables.
 */
public final class Actor {

	// TRANSFORM_TABLE[a][b] is the MIDP transform a followed by b
	public static final byte[][] TRANSFORM_TABLE = {
		{ 0, 1, 2, 3, 4, 5, 6, 7 },
		{ 1, 0, 3, 2, 5, 4, 7, 6 },
		{ 2, 3, 0, 1, 6, 7, 4, 5 },
		{ 3, 2, 1, 0, 7, 6, 5, 4 },
		{ 4, 6, 5, 7, 0, 2, 1, 3 },
		{ 5, 7, 4, 6, 1, 3, 0, 2 },
		{ 6, 4, 7, 5, 2, 0, 3, 1 },
		{ 7, 5, 6, 4, 3, 1, 2, 0 }
	};

	/**
	 * x and y are the pixel position, always posX and posY shifted down by 6 in setPosition; write
	 * posX/posY through setPosition so the two stay in step.
	 */
	public int x, y, posX, posY, velX, velY, boundsX, boundsY, counter, animation;
	public byte frame, direction, priority, type, group;
	public boolean visible, solid, collidable, passive;
	public byte[] byteVars;
	public short[] shortVars;
	public int[] intVars;
	public byte[][] animations;
	public Boxes hitboxes;
	public Frames frames;
	private int boundsWidth, boundsHeight;
	private static final int[] rect = new int[4]; // scratch of draw: x, y, w, h

	/** Hitboxes relative to the actor point: count x {x, y, w, h}. */
	public static final class Boxes {
		public int count;
		private byte[] data;

		/**
		 * Box x and y are signed bytes (-128..127) from the actor point; width and height are
		 * unsigned (0..255).
		 */
		public final int getX(int i) {
			return data[i * 4];
		}

		public final int getY(int i) {
			return data[i * 4 + 1];
		}

		public final int getWidth(int i) {
			return data[i * 4 + 2] & 0xff;
		}

		public final int getHeight(int i) {
			return data[i * 4 + 3] & 0xff;
		}
	}

	/** Frame images and their offsets from the actor point. */
	public static final class Frames {
		private Image[] images;
		private byte[] offX, offY;

		public final int getFrameHeight(int i) {
			return images[i] == null ? 0 : images[i].getHeight();
		}

		public final int getFrameOffset(int i) {
			return offY[i];
		}
	}

	/**
	 * Reads frame count, then per frame an image index (unsigned short) and x/y offsets, then
	 * animations, hitboxes and priority. Frames come from the pak that is open, so call it between
	 * Game.openPak and Game.closePak. Short data ends in IllegalArgumentException.
	 */
	public static Actor create(byte[] data) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		Actor a = new Actor();
		try {
			int n = in.readUnsignedByte();
			Frames f = new Frames();
			f.images = new Image[n];
			f.offX = new byte[n];
			f.offY = new byte[n];
			int minX = 0, minY = 0, maxX = 0, maxY = 0;
			boolean any = false;
			for (int i = 0; i < n; i++) {
				f.images[i] = Game.getImage(in.readUnsignedShort());
				f.offX[i] = in.readByte();
				f.offY[i] = in.readByte();
				if (f.images[i] != null) {
					int x1 = f.offX[i] + f.images[i].getWidth();
					int y1 = f.offY[i] + f.images[i].getHeight();
					// The first frame with an image sets all four extents; empty frames never
					// count. If no frame has an image, the bounds stay 0,0,0,0.
					if (!any || f.offX[i] < minX) {
						minX = f.offX[i];
					}
					if (!any || f.offY[i] < minY) {
						minY = f.offY[i];
					}
					if (!any || x1 > maxX) {
						maxX = x1;
					}
					if (!any || y1 > maxY) {
						maxY = y1;
					}
					any = true;
				}
			}
			a.frames = f;
			a.boundsX = minX;
			a.boundsY = minY;
			a.boundsWidth = maxX - minX;
			a.boundsHeight = maxY - minY;

			n = in.readUnsignedByte();
			a.animations = new byte[n][];
			for (int i = 0; i < n; i++) {
				a.animations[i] = new byte[in.readUnsignedByte()];
				in.readFully(a.animations[i]);
			}

			Boxes b = new Boxes();
			b.count = in.readUnsignedByte();
			b.data = new byte[b.count * 4];
			in.readFully(b.data);
			a.hitboxes = b;

			a.priority = (byte) in.readUnsignedByte();
		} catch (IOException e) {
			throw new IllegalArgumentException("bad actor data: " + e);
		}
		a.visible = true;
		a.solid = true;
		a.collidable = true;
		return a;
	}

	/** A new actor sharing the template parts, with its own variable arrays. */
	public final Actor copy() {
		Actor a = new Actor();
		a.x = x;
		a.y = y;
		a.posX = posX;
		a.posY = posY;
		a.velX = velX;
		a.velY = velY;
		a.boundsX = boundsX;
		a.boundsY = boundsY;
		a.boundsWidth = boundsWidth;
		a.boundsHeight = boundsHeight;
		a.counter = counter;
		a.animation = animation;
		a.frame = frame;
		a.direction = direction;
		a.priority = priority;
		a.type = type;
		a.group = group;
		a.visible = visible;
		a.solid = solid;
		a.collidable = collidable;
		a.passive = passive;
		a.animations = animations;
		a.hitboxes = hitboxes;
		a.frames = frames;
		if (byteVars != null) {
			a.byteVars = new byte[byteVars.length];
			System.arraycopy(byteVars, 0, a.byteVars, 0, byteVars.length);
		}
		if (shortVars != null) {
			a.shortVars = new short[shortVars.length];
			System.arraycopy(shortVars, 0, a.shortVars, 0, shortVars.length);
		}
		if (intVars != null) {
			a.intVars = new int[intVars.length];
			System.arraycopy(intVars, 0, a.intVars, 0, intVars.length);
		}
		return a;
	}

	public final void setPosition(int posX, int posY) {
		this.posX = posX;
		this.posY = posY;
		// The shift rounds toward minus infinity: posX -1 gives x -1, not 0.
		x = posX >> 6;
		y = posY >> 6;
	}

	public final void move() {
		setPosition(posX + velX, posY + velY);
	}

	public final void moveBy(int dx, int dy) {
		setPosition(posX + dx, posY + dy);
	}

	public final void setAnimation(int a) {
		// Asking again for the running animation keeps its frame, so it can be called every frame
		// without restarting.
		if (a != animation) {
			animation = a;
			frame = 0;
		}
	}

	public final void setAnimation(int a, int f) {
		animation = a;
		frame = (byte) f;
	}

	public final void loop() {
		// Wraps to frame 0 after the last frame.
		frame = (byte) ((frame + 1) % animations[animation].length);
	}

	public final void loopBackward() {
		frame = (byte) (frame > 0 ? frame - 1 : animations[animation].length - 1);
	}

	/** Steps one frame; true when the last frame had already been reached (it stays there). */
	public final boolean animate() {
		// Also true for an animation with one frame. Never steps past the end.
		if (frame >= animations[animation].length - 1) {
			return true;
		}
		frame++;
		return false;
	}

	public final int getBoundsWidth() {
		return boundsWidth;
	}

	public final int getBoundsHeight() {
		return boundsHeight;
	}

	public final void rotate(int t) {
		// Composes the current direction with t through the table.
		direction = TRANSFORM_TABLE[direction][t];
	}

	public final void draw(Graphics g, int left, int top, int rotation) {
		if (!visible) {
			return;
		}
		// Animation entries are unsigned frame indexes, 0..255.
		int f = animations[animation][frame] & 0xff;
		Image img = frames.images[f];
		if (img == null) {
			return;
		}
		int w = img.getWidth();
		int h = img.getHeight();
		// frame rect turned by direction about the actor point, in map pixels
		turn(direction, frames.offX[f], frames.offY[f], w, h);
		// then the map rect turned onto the screen by rotation
		turn(rotation, x + rect[0], y + rect[1], rect[2], rect[3]);
		// The image transform is direction followed by rotation, matching the two turns of the
		// rectangle above.
		g.drawRegion(img, 0, 0, w, h, TRANSFORM_TABLE[direction][rotation], left + rect[0], top + rect[1],
				Graphics.TOP | Graphics.LEFT);
	}

	// rect = the rect (rx, ry, w, h) under the point map of transform t
	private static void turn(int t, int rx, int ry, int w, int h) {
		// Results go to the shared static rect, which the caller reads right after. Example for t
		// 2: rx -3, w 10 gives x0 -7, x1 3, so the rect is -7 wide 10.
		int x0 = rx, y0 = ry, x1 = rx + w, y1 = ry + h;
		switch (t) {
		case 1:
			y0 = -ry - h;
			y1 = -ry;
			break;
		case 2:
			x0 = -rx - w;
			x1 = -rx;
			break;
		case 3:
			x0 = -rx - w;
			x1 = -rx;
			y0 = -ry - h;
			y1 = -ry;
			break;
		case 4:
			x0 = ry;
			x1 = ry + h;
			y0 = rx;
			y1 = rx + w;
			break;
		case 5:
			x0 = -ry - h;
			x1 = -ry;
			y0 = rx;
			y1 = rx + w;
			break;
		case 6:
			x0 = ry;
			x1 = ry + h;
			y0 = -rx - w;
			y1 = -rx;
			break;
		case 7:
			x0 = -ry - h;
			x1 = -ry;
			y0 = -rx - w;
			y1 = -rx;
			break;
		}
		rect[0] = x0;
		rect[1] = y0;
		rect[2] = x1 - x0;
		rect[3] = y1 - y0;
	}

	/** A copy of the array with n empty slots at index. */
	public static Actor[] insertSlot(Actor[] array, int index, int n) {
		Actor[] a = new Actor[array.length + n];
		System.arraycopy(array, 0, a, 0, index);
		System.arraycopy(array, index, a, index + n, array.length - index);
		return a;
	}
}

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet that starts Device's loop, and the toolbox every scene uses: the view, drawing, text,
 * the resource paks and the saved record.
 */
public final class Game extends MIDlet implements Runnable {
	public static Game midlet;
	public static boolean quit;
	public static int frameDelay = 66;
	public static int loadTarget;
	public static int frameCount;
	// The canvas, grown by Device.sizeChanged
	public static int screenWidth;
	public static int screenHeight;
	// The game view inside the canvas
	public static int viewX = GameConstants.VIEW_X;
	public static int viewY = GameConstants.VIEW_Y;
	public static int viewWidth = GameConstants.VIEW_WIDTH;
	public static int viewHeight = GameConstants.VIEW_HEIGHT;
	public static Font font = Font.getDefaultFont();

	private static final String RECORD_STORE = "save";
	private static final Random rnd = new Random();
	private static final Hashtable paks = new Hashtable();
	private static byte[][] openEntries;

	protected final void startApp() {
		// startApp runs again after a pause. The check keeps to one Device and one loop thread.
		if (midlet != this) {
			midlet = this;
			quit = false;
			new Device();
			new Thread(this).start();
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		// Only sets the flag. The thread calls notifyDestroyed once mainLoop returns.
		quit = true;
	}

	public final void run() {
		Device.instance.mainLoop();
		notifyDestroyed();
	}

	// min and max both included
	public static int random(int min, int max) {
		// max must be at least min, or nextInt gets a bound of 0 or less and throws.
		return min + rnd.nextInt(max - min + 1);
	}

	// Below full alpha the colour is blended over what is there.
	public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
		if (w <= 0 || h <= 0) {
			return;
		}
		// Fully opaque colours use a plain fill. Others are drawn a row at a time with alpha
		// processing, reusing one row of w pixels.
		if ((argb >>> 24) == 255) {
			g.setColor(argb & 0xffffff);
			g.fillRect(x, y, w, h);
			return;
		}
		int[] row = new int[w];
		for (int i = 0; i < w; i++) {
			row[i] = argb;
		}
		for (int i = 0; i < h; i++) {
			g.drawRGB(row, 0, w, x, y + i, w, 1, true);
		}
	}

	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int dx, int dy) {
		drawRegion(g, img, sx, sy, w, h, dx, dy, 0);
	}

	// The transformed region's top-left lands at dx,dy; an empty region draws nothing.
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int dx, int dy, int transform) {
		if (w > 0 && h > 0) {
			g.drawRegion(img, sx, sy, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void drawNumber(Graphics g, SpriteSet set, int firstChar, int firstIndex, String text, int x, int y,
			int cellW, int cellH, int anchor) {
		drawNumber(g, set, firstChar, firstIndex, text, x, y, cellW, cellH, anchor, 0);
	}

	/**
	 * Each character is one image of the set, drawn with the transform in a cell of its own. The
	 * cells follow the transformed text direction: right, left at ROT180, down at ROT90, up at ROT270.
	 */
	public static void drawNumber(Graphics g, SpriteSet set, int firstChar, int firstIndex, String text, int x, int y,
			int cellW, int cellH, int anchor, int transform) {
		// Transforms 4..7 turn a quarter, swapping the cell's sides.
		int w = transform >= 4 ? cellH : cellW;
		int h = transform >= 4 ? cellW : cellH;
		int stepX = 0;
		int stepY = 0;
		switch (transform) {
		case 3:
			stepX = -w;
			break;
		case 5:
			stepY = h;
			break;
		case 6:
			stepY = -h;
			break;
		default:
			stepX = w;
			break;
		}
		for (int i = 0; i < text.length(); i++) {
			set.draw(g, text.charAt(i) - firstChar + firstIndex, x + i * stepX, y + i * stepY, w, h, transform, anchor);
		}
	}

	public static void setTextStyle(int size) {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size <= 8 ? Font.SIZE_SMALL : Font.SIZE_LARGE);
	}

	// Draws the text inside the box by the anchor, over a shadow in shadowColour offset by shadow pixels.
	public static void drawText(Graphics g, String text, int colour, int shadowColour, int x, int y, int w, int h,
			int shadow, int anchor) {
		int px = (anchor & Graphics.HCENTER) != 0 ? x + (w >> 1) : (anchor & Graphics.RIGHT) != 0 ? x + w : x;
		// Subtraction binds before the shift: this is (h - font height) / 2.
		int py = (anchor & Graphics.VCENTER) != 0 ? y + (h - font.getHeight() >> 1)
				: (anchor & Graphics.BOTTOM) != 0 ? y + h - font.getHeight() : y;
		int textAnchor = Graphics.TOP | ((anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER
				: (anchor & Graphics.RIGHT) != 0 ? Graphics.RIGHT : Graphics.LEFT);
		g.setFont(font);
		if (shadow != 0) {
			g.setColor(shadowColour);
			g.drawString(text, px + shadow, py + shadow, textAnchor);
		}
		g.setColor(colour);
		g.drawString(text, px, py, textAnchor);
	}

	public static String toText(byte[] bytes) {
		try {
			// UnsupportedEncodingException is an IOException, so a missing UTF-8 decoder gives "".
			return new String(bytes, "UTF-8");
		} catch (IOException ex) {
			return "";
		}
	}

	/**
	 * Reads a resource once at start-up while the loading bar moves from one mark to the next. Type
	 * 0 is a pak of entries; any other type is a plain file, served as a pak of one entry.
	 */
	public static void loadPak(String name, int type, int from, int to) {
		loadTarget = from;
		paks.put(name, readPak(name, type));
		loadTarget = to;
	}

	/**
	 * Pak layout: a big-endian short count, then for each entry an int length and its bytes. Any
	 * failure, including a missing resource, gives an empty pak.
	 */
	private static byte[][] readPak(String name, int type) {
		try {
			InputStream in = Game.class.getResourceAsStream(name);
			if (type != 0) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				// read returns -1 at the end of the stream.
				for (int n; (n = in.read(buffer)) > 0;) {
					bytes.write(buffer, 0, n);
				}
				in.close();
				return new byte[][] { bytes.toByteArray() };
			}
			DataInputStream data = new DataInputStream(in);
			byte[][] entries = new byte[data.readShort()][];
			for (int i = 0; i < entries.length; i++) {
				entries[i] = new byte[data.readInt()];
				data.readFully(entries[i]);
			}
			data.close();
			return entries;
		} catch (Exception ex) {
			return new byte[0][];
		}
	}

	/**
	 * null for a name never loaded, so readResource and openPak on such a name fail on first use.
	 */
	private static byte[][] entries(String name) {
		return (byte[][]) paks.get(name);
	}

	public static void openPak(String name) {
		openEntries = entries(name);
	}

	public static void closePak() {
		openEntries = null;
	}

	/**
	 * Valid only between openPak and closePak.
	 */
	public static byte[] getData(int i) {
		return openEntries[i];
	}

	// null for an empty entry
	public static Image getImage(int i) {
		byte[] png = openEntries[i];
		return png.length == 0 ? null : Image.createImage(png, 0, png.length);
	}

	public static byte[] readResource(String pak, int i) {
		return entries(pak)[i];
	}

	// The one saved record, or null when there is none
	public static byte[] loadRecord() {
		try {
			RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
			// Record id 1 is the first record ever added to a new store; saveRecord keeps to that
			// single record.
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (Exception ex) {
			return null;
		}
	}

	public static void saveRecord(byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(RECORD_STORE, true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}
}

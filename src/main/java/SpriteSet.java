import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A list of images drawn with MIDP Sprite transforms. */
public final class SpriteSet {

	private Image[] images = new Image[8];
	private int count;

	public final void add(Image image) {
		if (count == images.length) {
			// Capacity starts at 8 and doubles when full.
			Image[] grown = new Image[count << 1];
			System.arraycopy(images, 0, grown, 0, count);
			images = grown;
		}
		// null images are allowed and count as entries. Their index still advances, and they draw
		// nothing.
		images[count++] = image;
	}

	/** The image at i, or null when i is outside the list. */
	public final Image getImage(int i) {
		if (i < 0 || i >= count) {
			return null;
		}
		return images[i];
	}

	public final int getWidth(int i) {
		Image image = getImage(i);
		return image == null ? 0 : image.getWidth();
	}

	public final int getHeight(int i) {
		Image image = getImage(i);
		return image == null ? 0 : image.getHeight();
	}

	/** Draws image i with the transform, its transformed top-left at x,y. */
	public final void draw(Graphics g, int i, int x, int y, int transform) {
		Image image = getImage(i);
		if (image != null) {
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws image i with the transform, placed inside the box x,y,w,h by the anchor bits
	 * (HCENTER/RIGHT, VCENTER/BOTTOM, else left/top). A 0x0 box is a point.
	 */
	public final void draw(Graphics g, int i, int x, int y, int w, int h, int transform, int anchor) {
		Image image = getImage(i);
		if (image == null) {
			return;
		}
		int iw = image.getWidth();
		int ih = image.getHeight();
		// transforms 4..7 turn the image a quarter, swapping its sides
		int tw = transform >= 4 ? ih : iw;
		int th = transform >= 4 ? iw : ih;
		if ((anchor & Graphics.HCENTER) != 0) {
			// A box smaller than the image gives a negative offset, so the image overhangs evenly.
			// With a 0x0 box, HCENTER centres the image on x.
			x += (w - tw) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x += w - tw;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y += (h - th) / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y += h - th;
		}
		g.drawRegion(image, 0, 0, iw, ih, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
}

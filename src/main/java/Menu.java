import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A bordered text box that wraps its text and scrolls it a line at a time. */
public final class Menu {

	private static final int PAD = 2; // border plus one pixel of space

	/** The text's anchor bits: HCENTER/RIGHT, and VCENTER/BOTTOM while the text fits. */
	public int style;

	private final int width, height, textColour, backColour, borderColour, spacing;
	private Font font;
	private String[] lines = new String[16];
	private int count; // lines in use
	private int top; // first visible line

	public Menu(int style, int w, int h, int textColour, int backColour, int borderColour, int spacing) {
		this.style = style;
		width = w;
		height = h;
		this.textColour = textColour;
		this.backColour = backColour;
		this.borderColour = borderColour;
		this.spacing = spacing;
	}

	/** Wraps the text to the box in the current font, Game.font; '\n' breaks a line. */
	public final void setText(String text) {
		// The font is kept from this call, so draw uses the font the text was wrapped in, even if
		// Game.font changes later.
		font = Game.font;
		int max = width - (PAD << 1);
		count = 0;
		int len = text.length();
		int start = 0;
		int space = -1; // last space in the current line
		int i = 0;
		while (i < len) {
			char c = text.charAt(i);
			if (c == '\n') {
				addLine(trimEnd(text.substring(start, i)));
				start = ++i;
				space = -1;
			} else if (i > start && font.substringWidth(text, start, i + 1 - start) > max) {
				// A space that overflows ends the line and is dropped.
				if (c == ' ') {
					addLine(text.substring(start, i));
					start = ++i;
				} else if (space > start) {
					// break after the last word; the rest is measured again from the new start
					addLine(text.substring(start, space));
					start = space + 1;
				} else {
					// A word with no earlier space is cut at the character that overflows.
					addLine(text.substring(start, i));
					start = i;
				}
				space = -1;
			} else {
				if (c == ' ') {
					space = i;
				}
				i++;
			}
		}
		if (start < len) {
			addLine(trimEnd(text.substring(start)));
		}
		top = 0;
	}

	private void addLine(String line) {
		if (count == lines.length) {
			String[] grown = new String[count + 16];
			System.arraycopy(lines, 0, grown, 0, count);
			lines = grown;
		}
		lines[count++] = line;
	}

	private static String trimEnd(String s) {
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == '\r') {
			end--;
		}
		return s.substring(0, end);
	}

	private int lineHeight() {
		return font.getHeight() + spacing;
	}

	private int visibleLines() {
		// Counts lines with spacing only between them. Example: height 40, font 12, spacing 2
		// gives (36 + 2) / 14 = 2.
		int n = (height - (PAD << 1) + spacing) / lineHeight();
		return n < 1 ? 1 : n;
	}

	/** Scrolls one line per press of up or down, so that the last line can be reached. */
	public final void update() {
		// The first mask scrolls up, the second scrolls down.
		if (Device.wasPressed(4096 | 4)) {
			top--;
		} else if (Device.wasPressed(8192 | 256)) {
			top++;
		}
		// last is negative when the text fits; top then clamps to 0.
		int last = count - visibleLines();
		if (top > last) {
			top = last;
		}
		if (top < 0) {
			top = 0;
		}
	}

	public final void draw(Graphics g, int x, int y) {
		g.setColor(backColour);
		g.fillRect(x, y, width, height);
		g.setColor(borderColour);
		g.drawRect(x, y, width - 1, height - 1);

		// The caller's clip is saved here and restored at the end, so the box clip does not leak.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(x + 1, y + 1, width - 2, height - 2);
		g.setFont(font);
		g.setColor(textColour);

		int visible = visibleLines();
		int lineH = lineHeight();
		int inner = height - (PAD << 1);
		int ty = y + PAD;
		// Vertical alignment applies only when all lines fit. Scrolling text starts at the top.
		if (count <= visible) {
			int textH = count * lineH - spacing;
			if ((style & Graphics.VCENTER) != 0) {
				ty += (inner - textH) / 2;
			} else if ((style & Graphics.BOTTOM) != 0) {
				ty += inner - textH;
			}
		}
		int tx = x + PAD;
		int anchor = Graphics.TOP | Graphics.LEFT;
		if ((style & Graphics.HCENTER) != 0) {
			tx = x + (width >> 1);
			anchor = Graphics.TOP | Graphics.HCENTER;
		} else if ((style & Graphics.RIGHT) != 0) {
			tx = x + width - PAD;
			anchor = Graphics.TOP | Graphics.RIGHT;
		}
		for (int i = top; i < count && i < top + visible; i++) {
			g.drawString(lines[i], tx, ty, anchor);
			ty += lineH;
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
}

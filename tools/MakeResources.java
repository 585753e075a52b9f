import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

// Writes the six resources (placeholder art: one-colour rectangles) into src/main/resources.
// Run from the repo root: java tools/MakeResources.java
public class MakeResources {
	// tiles: 0 sky, 1 grass, 2 dirt, 3 brick platform, 4 stone, 5 spikes (damaging), 6 breakable
	static final int[] TILE_RGB = { 0x88ccff, 0x2e9e2e, 0x8b5a2b, 0xb85c38, 0x7a7a7a, 0xd01060, 0xe0b050 };
	/**
	 * Attribute bits by tile index: 1 solid, 16 damaging. RulesTest tests hitsTile with these
	 * masks.
	 */
	static final int[] TILE_ATTR = { 0, 1, 1, 1, 1, 16, 1 };
	// map sprites: width cells, height cells, colour (0 tree, 1 rock, 2 cloud)
	static final int[][] SPRITES = { { 1, 2, 0x1e5e1e }, { 2, 1, 0xa8a8b8 }, { 3, 1, 0xf8f8f8 } };

	/**
	 * The order of IMG gives the img.pak index. SEEN keys images by size and colour, so identical
	 * frames share one image.
	 */
	static final List<byte[]> IMG = new ArrayList<>();
	static final Map<String, Integer> SEEN = new HashMap<>();

	static byte[] png(int w, int h, int rgb) {
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				b.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		try {
			ImageIO.write(b, "png", o);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return o.toByteArray();
	}

	// index of a w x h image of that colour in img.pak (added once)
	static int image(int w, int h, int rgb) {
		String k = w + "x" + h + ":" + rgb;
		Integer i = SEEN.get(k);
		if (i == null) {
			SEEN.put(k, i = IMG.size());
			IMG.add(png(w, h, rgb));
		}
		return i;
	}

	/**
	 * Moves each of the low three channels num/den of the way from a to b. mix(0x2040ff, 0, 3, 10)
	 * takes 0xff to 255 - 765/10 = 179.
	 */
	static int mix(int a, int b, int num, int den) {
		int r = 0;
		for (int s = 0; s < 24; s += 8) {
			int x = a >> s & 255, y = b >> s & 255;
			// Integer division rounds towards zero, so a darker channel rounds up.
			r |= (x + (y - x) * num / den) << s;
		}
		return r;
	}

	static void write(String name, byte[] data) throws IOException {
		// The path is relative, so the tool must run from the repo root.
		Path p = Paths.get("src/main/resources", name);
		Files.createDirectories(p.getParent());
		Files.write(p, data);
	}

	// short count, then count x { int length, bytes }; null is an empty entry
	static byte[] pak(List<byte[]> entries) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(o);
		d.writeShort(entries.size());
		for (byte[] e : entries) {
			d.writeInt(e == null ? 0 : e.length);
			if (e != null) {
				d.write(e);
			}
		}
		return o.toByteArray();
	}

	static int[] nums(String s) {
		// Splits on dots: "9.11.4" gives {9, 11, 4}.
		String[] p = s.split("\\.");
		int[] a = new int[p.length];
		for (int i = 0; i < p.length; i++) {
			a[i] = Integer.parseInt(p[i]);
		}
		return a;
	}

	// Actor data. Four frames share the rect (ox, oy, w, h): 0 the colour, 1 darker, 2 lighter,
	// 3 reddened. anims: space separated frame digit strings, "p*n" repeats p to n frames.
	// boxes: x, y, w, h quadruples; none means one box equal to the frame rect.
	static byte[] actor(int prio, int rgb, int ox, int oy, int w, int h, String anims, int... boxes) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(o);
		// The darker shade is 30% towards black, the lighter halfway to white, the reddened
		// halfway to red.
		int[] shades = { rgb, mix(rgb, 0, 3, 10), mix(rgb, 0xffffff, 1, 2), mix(rgb, 0xff0000, 1, 2) };
		d.writeByte(4);
		for (int c : shades) {
			d.writeShort(image(w, h, c));
			d.writeByte(ox);
			d.writeByte(oy);
		}
		String[] a = anims.split(" ");
		d.writeByte(a.length);
		for (String s : a) {
			String seq = s;
			if (s.contains("*")) {
				String p = s.substring(0, s.indexOf('*'));
				int n = Integer.parseInt(s.substring(s.indexOf('*') + 1));
				StringBuilder b = new StringBuilder();
				// Cycles p up to n frames: "02*12" gives "020202020202". If n is not a multiple of
				// p's length, p is cut short at the end.
				while (b.length() < n) {
					b.append(p.charAt(b.length() % p.length()));
				}
				seq = b.toString();
			}
			d.writeByte(seq.length());
			for (char c : seq.toCharArray()) {
				// Digits must be 0-3, the four frames written above.
				d.writeByte(c - '0');
			}
		}
		if (boxes.length == 0) {
			boxes = new int[] { ox, oy, w, h };
		}
		// Any values past the last full quadruple are written but not counted.
		d.writeByte(boxes.length / 4);
		for (int v : boxes) {
			d.writeByte(v);
		}
		d.writeByte(prio);
		return o.toByteArray();
	}

	// an enemy: box 0 and 1 are the frame rect, an optional box 2 is its harmful area
	static byte[] enemy(int rgb, int w, int h, String anims, int... box2) throws IOException {
		// Boxes are centred on x, with the top at the actor's point. 16 wide gives -8, 0, 16, 16,
		// as RulesTest expects.
		int[] b = { -w / 2, 0, w, h, -w / 2, 0, w, h };
		if (box2.length > 0) {
			b = new int[] { b[0], 0, w, h, b[0], 0, w, h, box2[0], box2[1], box2[2], box2[3] };
		}
		return actor(6, rgb, -w / 2, 0, w, h, anims, b);
	}

	// Level (SPEC.md level format). Ground rows 12-14 (surface row 12).
	// Ops: g col.width gap; s col spike tile on the surface; b col two-high breakable wall;
	// p col.row.width platform; q col two-wide quicksand pit with trigger 30;
	// d type.col.row map sprite; o type.col.row[.n] n objects at col, col+1, ...
	static byte[] map(int cols, String ops) throws IOException {
		byte[][] t = new byte[15][cols];
		for (int c = 0; c < cols; c++) {
			t[12][c] = 1;
			t[13][c] = 2;
			t[14][c] = 2;
		}
		List<int[]> spr = new ArrayList<>();
		TreeMap<Integer, List<int[]>> obj = new TreeMap<>();
		// Ops are split on whitespace. An unknown letter is skipped, since the switch has no
		// default.
		for (String op : ops.trim().split("\\s+")) {
			int[] a = nums(op.substring(1));
			switch (op.charAt(0)) {
			case 'g':
				for (int c = a[0]; c < a[0] + a[1]; c++) {
					t[12][c] = t[13][c] = t[14][c] = 0;
				}
				break;
			case 's':
				t[11][a[0]] = 5;
				break;
			case 'b':
				t[10][a[0]] = t[11][a[0]] = 6;
				break;
			case 'p':
				for (int c = a[0]; c < a[0] + a[2]; c++) {
					t[a[1]][c] = 3;
				}
				break;
			case 'q':
				// Quicksand clears rows 12 and 13 of two columns, leaves row 14, and puts a type
				// 30 object on row 13.
				t[12][a[0]] = t[13][a[0]] = t[12][a[0] + 1] = t[13][a[0] + 1] = 0;
				obj.computeIfAbsent(30, k -> new ArrayList<>()).add(new int[] { a[0], 13 });
				break;
			case 'd':
				// Written as col, row, type, 0.
				spr.add(new int[] { a[1], a[2], a[0], 0 });
				break;
			case 'o':
				for (int i = 0; i < (a.length > 3 ? a[3] : 1); i++) {
					obj.computeIfAbsent(a[0], k -> new ArrayList<>()).add(new int[] { a[1] + i, a[2] });
				}
				break;
			}
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// Header: tile width 16, tile height 16, columns, rows. The column count must fit in a
		// byte.
		o.write(new byte[] { 16, 16, (byte) cols, 15 });
		for (byte[] row : t) {
			o.write(row);
		}
		o.write(new byte[15 * cols]); // transforms
		// write(int) keeps only the low byte, so at most 255 sprites and 255 objects in all.
		o.write(spr.size());
		for (int[] s : spr) {
			for (int v : s) {
				o.write(v);
			}
		}
		int total = 0;
		for (List<int[]> l : obj.values()) {
			total += l.size();
		}
		o.write(total);
		// Objects are grouped by type in ascending order, because obj is a TreeMap. Each object is
		// col, row, 0.
		for (Map.Entry<Integer, List<int[]>> e : obj.entrySet()) {
			o.write(e.getKey());
			o.write(e.getValue().size());
			for (int[] p : e.getValue()) {
				o.write(new byte[] { (byte) p[0], (byte) p[1], 0 });
			}
		}
		return o.toByteArray();
	}

	static final String[] MAPS = {
			// map 0: easy start (no gap or enemy before column 18)
			"o0.2.11 d2.3.2 o28.7.11 d0.9.10 o1.9.11.4 d1.15.11 o29.13.11 o5.14.10 o6.18.11 d2.20.3 o1.21.9.4"
					+ " g22.2 d0.27.10 o7.28.11 s31 b35 o2.38.9 d2.40.2 o8.41.11 p44.8.4 o4.45.7 g47.3 d0.52.10"
					+ " o1.52.11.3 o28.54.11 o27.56.11",
			"o0.2.2 d2.5.2 o1.8.11.3 d0.10.10 o9.14.8 d1.16.11 o10.18.11 s22 d2.24.3 g26.3 o33.30.12 d0.33.10"
					+ " o11.34.11 p37.9.3 o3.38.8 b42 o34.45.11 d2.45.2 g48.2 o9.50.7 d1.51.11 o10.53.11 o1.55.11.3"
					+ " d0.60.10 o27.58.11",
			"o0.2.2 d2.4.2 o1.8.11.3 d0.11.10 o12.15.11 q20 d2.22.3 o14.27.11 g31.3 o5.35.10 d0.37.10 o13.43.11"
					+ " s45 p47.9.4 o1.48.8.3 g51.2 o12.54.11 o2.56.9 d1.58.11 o27.60.11",
			"o0.2.2 d2.6.2 o1.8.11.3 d0.12.10 o17.16.5 o6.19.11 o28.22.11 g24.3 o29.28.11 o7.31.11 s34 d2.35.3"
					+ " o8.37.11 b40 o34.43.11 o4.46.9 o9.48.8 g51.2 d0.53.10 o17.54.5 o11.57.11 o3.59.9 d1.60.11"
					+ " o27.62.11" };

	static final String HELP = "HOW TO PLAY\nYou run on your own: reach the goal post at the end of each stage.\n"
			+ "Enter or 5: start running and jump. Hold it for a higher jump.\n"
			+ "Press it in the air to dash: a dash breaks cracked blocks and hits enemies.\n"
			+ "Press it near an enemy for a close attack.\nLand on enemies to stomp them (spiky ones must be dashed).\n"
			+ "Mind spikes, holes and quicksand: jump out of it.\n100 coins give an extra life.\n"
			+ "Carrying the power orb? Press the key while knocked back to release it.\n"
			+ "Right soft key: pause. Left soft key: in-game menu.\n\n"
			+ "MENU\nLeft/right turn the ring, Enter or 5 picks, the right soft key goes back.\n"
			+ "The ring: new game, help, about, exit.";
	static final String ABOUT = "An auto-running platform game.\n\nRun, jump and dash through four stages, "
			+ "collect coins and reach the goal post. After each stage the screen turns a quarter turn.\n\n"
			+ "All pictures are placeholder blocks.";

	public static void main(String[] args) throws IOException {
		// img.pak: tiles first, then map sprites, then actor frames (added as actors are built)
		for (int c : TILE_RGB) {
			image(16, 16, c);
		}
		// Nine bytes a sprite. Only bytes 2 and 3, the width and height in cells, are set.
		byte[] table = new byte[SPRITES.length * 9];
		for (int i = 0; i < SPRITES.length; i++) {
			image(SPRITES[i][0] * 16, SPRITES[i][1] * 16, SPRITES[i][2]);
			table[i * 9 + 2] = (byte) SPRITES[i][0];
			table[i * 9 + 3] = (byte) SPRITES[i][1];
		}
		// a[i] is template i. It lands at scripts.pak entry 4 + i after the four maps, and the
		// unset 18 and 31 become empty entries.
		byte[][] a = new byte[35][];
		// player: boxes 0 body, 1 feet, 2 dash, 3 reach ahead. Its point is 8 px above its feet, so
		// standing on the ground it is below y 176, where the intro drop of later maps ends.
		a[0] = actor(10, 0x2040ff, -6, -16, 12, 24, "01 0011 01 0 0101 01 01 010 0101 0011 22 2020 33 22 20*24 20*8"
				+ " 333 01 0*10 00 01 00 11 0 00", -6, -16, 12, 24, -6, 2, 12, 10, -10, -20, 30, 40, 6, -16, 24, 24);
		a[1] = actor(5, 0xffd700, -4, 0, 8, 8, "01");
		a[2] = actor(5, 0xffa500, -5, 0, 10, 10, "01");
		a[3] = actor(5, 0xff6a00, -6, 0, 12, 12, "01");
		a[4] = actor(5, 0x40ff80, -6, 0, 12, 12, "01");
		a[5] = actor(5, 0x00e5ff, -6, 0, 12, 12, "01 02*12"); // anim 1: being used
		// enemies: 0 idle/walk, 1 hit, 2 knocked, 3 rise/attack/dive, 4 fall/aim, 5 after the shot
		a[6] = enemy(0xcc2222, 16, 16, "01 3 13");
		a[7] = enemy(0xd2691e, 16, 16, "01 3 13");
		a[8] = enemy(0x20b2aa, 16, 14, "0011 3 12");
		a[9] = enemy(0x9370db, 16, 12, "01 3 13");
		a[10] = enemy(0x708090, 16, 16, "0011 3 13");
		a[11] = enemy(0x9acd32, 14, 16, "0*8 3 13 2 1");
		a[12] = enemy(0x6b8e23, 16, 24, "01 3 13 2222", -12, -4, 24, 28);
		a[13] = enemy(0x800000, 24, 32, "0011 3 13 22");
		a[14] = enemy(0x4b0082, 16, 24, "01 3 13 2 0202*20 11");
		a[15] = actor(9, 0xffffe0, -3, 0, 6, 6, "01");
		a[16] = actor(14, 0xe6e6fa, -8, 0, 16, 16, "01");
		a[17] = actor(6, 0xff69b4, -8, 0, 16, 20, "01 3 13 2*6", -8, 0, 16, 12, -8, 0, 16, 12, -5, 12, 10, 8);
		// effects
		a[19] = actor(14, 0xdcdcdc, -4, -4, 8, 4, "0101");
		a[20] = actor(14, 0xadd8e6, -6, -6, 12, 6, "0101");
		a[21] = actor(14, 0xffffff, -3, -3, 6, 6, "012");
		a[22] = actor(14, 0xffff66, -5, -6, 10, 6, "0202");
		a[23] = actor(14, 0xffdab9, -7, 0, 14, 14, "0212");
		a[24] = actor(14, 0xe0ffff, -2, -2, 4, 4, "02");
		a[25] = actor(14, 0x8899ff, -6, 0, 12, 24, "02");
		a[26] = actor(14, 0xc0a080, -4, -4, 8, 4, "0101");
		// triggers and map objects
		a[27] = actor(1, 0x000000, -4, -40, 8, 48, "0");
		a[28] = actor(1, 0xff4500, -4, 0, 8, 16, "0212");
		a[29] = actor(1, 0x8b4513, -6, 0, 12, 20, "01 23");
		a[30] = actor(11, 0xc2b280, -16, -2, 32, 34, "01"); // quicksand, drawn over the sinking player
		a[32] = actor(14, 0xc09040, -6, -6, 12, 12, "0101");
		a[33] = actor(2, 0xa0522d, -16, -8, 32, 8, "0 0101 1", -16, -6, 32, 12);
		a[34] = actor(6, 0xff00ff, -7, 0, 14, 14, "0102");
		byte[] walker = actor(0, 0xffe4b5, -6, 0, 12, 20, "0101 2*10");

		List<byte[]> scripts = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			// The maps are 64, 66, 68 and 70 columns wide.
			scripts.add(map(64 + 2 * i, MAPS[i]));
		}
		for (byte[] b : a) {
			scripts.add(b);
		}

		List<byte[]> menu = new ArrayList<>();
		// menu.pak: 0 background, 1-5, 6-22, 23-26, 27-30 empty, 31 walker, 32 about, 33 help.
		// RulesTest reads entry 33.
		menu.add(png(176, 220, 0x102040));
		for (int i = 0; i < 5; i++) {
			menu.add(png(24, 24, mix(0x4060c0, 0xffffff, i, 6)));
		}
		for (int i = 0; i < 17; i++) {
			// HSBtoRGB sets the alpha byte, which is masked off here.
			menu.add(png(20, 20, java.awt.Color.HSBtoRGB(i / 17f, 0.7f, 0.95f) & 0xffffff));
		}
		for (int i = 0; i < 4; i++) {
			menu.add(png(28, 28, mix(0xffffff, 0, i, 6)));
		}
		for (int i = 0; i < 4; i++) {
			menu.add(null);
		}
		menu.add(walker);
		menu.add(ABOUT.getBytes(StandardCharsets.UTF_8));
		menu.add(HELP.getBytes(StandardCharsets.UTF_8));

		List<byte[]> other = new ArrayList<>();
		// else.pak entry 0 is empty, so digit d is entry d + 1.
		other.add(null);
		for (int i = 0; i < 10; i++) {
			// Adds 20 to each channel per step: 0x40 + 9 * 0x14 = 244, so no channel carries into
			// the next.
			other.add(png(10, 13, 0x404040 + i * 0x141414)); // digits: grey, lighter as the value grows
		}
		other.add(png(120, 20, 0x303030)); // HUD frame
		other.add(png(60, 8, 0xe03030)); // health bar
		other.add(png(120, 60, 0x202060)); // pause panel
		other.add(png(100, 16, 0xffff00)); // pause text
		other.add(png(176, 70, 0x602020)); // exit panel
		other.add(png(120, 16, 0xffffff)); // exit text

		List<byte[]> config = new ArrayList<>();
		byte[] attr = new byte[TILE_ATTR.length];
		for (int i = 0; i < attr.length; i++) {
			attr[i] = (byte) TILE_ATTR[i];
		}
		config.add(attr);
		config.add(table);

		write("config.pak", pak(config));
		// Written raw, not as a pak: 0, tile colours, tile attributes (both 7), map sprites (3).
		write("gameconfig", new byte[] { 0, (byte) TILE_RGB.length, (byte) TILE_RGB.length, (byte) SPRITES.length });
		write("img.pak", pak(IMG));
		write("menu.pak", pak(menu));
		write("else.pak", pak(other));
		write("scripts.pak", pak(scripts));
	}
}

/*
 * Checks the game's building blocks outside play: Collider's tile collision and actor overlap, a
 * turned viewport's painting, FixedMath's angles, Actor's transform table and copying, and the
 * resource paks and saved record. The game is started once, so resources and Device's state are
 * loaded. Each collision test builds its own Collider on map 0, so tile edits stay local to it.
 * Positions go in as pixels shifted left by 6.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the game's jobs rest on, checked against map 0 and the enemy of type 6 (box 0: -8, 0, 16x16).
// Map 0: ground rows 12-14 (surface y 192), spikes at column 31 row 11, a breakable wall (tile 6) at
// column 35 rows 10-11, a platform (tile 3) on row 8 at columns 44-47.
public class RulesTest {
	@BeforeClass
	public static void startGame() {
		GameDriver.start();
	}

	private static Collider level() {
		// A fresh Collider per test, so tiles changed by setTile never reach another test.
		Collider c = new Collider();
		c.loadLevel(0);
		c.initLevel();
		return c;
	}

	private static Actor enemy(Collider c, int x, int y, int velX, int velY) {
		// Box 0 of template 6 spans x-8 to x+8 and y to y+16 in pixels; a speed of 640 is 10
		// pixels a move, as the unblocked results show.
		Actor a = c.templates[6].copy();
		a.setPosition(x << 6, y << 6);
		a.velX = velX;
		a.velY = velY;
		return a;
	}

	@Test
	public void moveAndCollideStopsFlushAndZeroesTheBlockedSpeed() {
		Collider c = level();
		Actor a = enemy(c, 80, 170, 0, 640);
		// The box bottom at 186 would reach 196, past the surface at 192, so it stops flush there
		// and flag 2 marks a hit below.
		assertEquals(2, c.moveAndCollide(a, 0, false));
		assertEquals(192, a.y + a.hitboxes.getY(0) + a.hitboxes.getHeight(0));
		assertEquals(0, a.velY);

		a = enemy(c, 548, 176, 640, 0);
		// The right edge at 556 would reach 566, inside column 35 (560 to 576), so it stops at 560
		// with flag 8.
		assertEquals(8, c.moveAndCollide(a, 0, false));
		assertEquals(560, a.x - 8 + 16);
		assertEquals(0, a.velX);

		a = enemy(c, 588, 176, -640, 0);
		// The left edge at 580 would reach 570, inside the same wall, so it stops at 576 with flag
		// 4.
		assertEquals(4, c.moveAndCollide(a, 0, false));
		assertEquals(576, a.x - 8);
		assertEquals(0, a.velX);

		a = enemy(c, 728, 150, 0, -640);
		// x 728 is column 45 under the platform on row 8, whose bottom is at 144; the top at 150
		// stops there with flag 1.
		assertEquals(1, c.moveAndCollide(a, 0, false));
		assertEquals(144, a.y);
		assertEquals(0, a.velY);

		a = enemy(c, 548, 176, 640, 0);
		// A non-solid actor moves the full 10 pixels through the wall and gets no flag.
		a.solid = false;
		assertEquals(0, c.moveAndCollide(a, 0, false));
		assertEquals(558, a.x);

		c.viewports[0].setViewport(176, 220, (byte) 0);
		// With row 11 cleared, a box at y 176 to 192 touches no wall tile, so the move is free and
		// velX is kept.
		c.setTile(-1, 35, 11);
		assertEquals(0, c.getTile(35, 11));
		a = enemy(c, 548, 176, 640, 0);
		assertEquals(0, c.moveAndCollide(a, 0, false));
		assertEquals(558, a.x);
		assertEquals(640, a.velX);
	}

	@Test
	public void aQuarterTurnedViewFillsTheMarginsOfANarrowMap() {
		Collider c = level();
		// twelve columns, 192 pixels: narrower than the 220 pixel view turned a quarter, not shorter
		c.mapTilesWide = 12;
		c.mapPixelWidth = 192;
		MapViewport view = c.viewports[0];
		// Turned a quarter, the 192-pixel map width runs down the 220-pixel screen, leaving (220 -
		// 192) / 2 = 14 pixels above and below. The red fill shows any pixel the paint leaves
		// alone, and the margins must come out black.
		view.setViewport(220, 176, (byte) Sprite.TRANS_ROT90);
		Image screen = Image.createImage(176, 220);
		Graphics g = screen.getGraphics();
		g.setColor(0xff0000);
		g.fillRect(0, 0, 176, 220);
		view.paint(g);
		int[] pixel = new int[1];
		// the 14 pixel margins above and below the map
		for (int y : new int[] { 0, 13, 206, 219 }) {
			screen.getRGB(pixel, 0, 1, 88, y, 1, 1);
			assertEquals("row " + y, 0, pixel[0] & 0xffffff);
		}
	}

	@Test
	public void hitsTileTestsTheMaskUnderTheBox() {
		Collider c = level();
		Actor a = enemy(c, 504, 176, 0, 0);
		// Box 0 at 496 to 512 lies in column 31, over the spike at row 11; mask 16 matches the
		// spike's attribute, and mask 1, the solid bit, does not.
		assertTrue(c.hitsTile(a, 0, 16, false));
		assertFalse(c.hitsTile(a, 0, 1, false));
		a.solid = false;
		assertFalse(c.hitsTile(a, 0, 16, false));
		// box rows 11-12: the spike row is not its bottom row, the ground is
		a = enemy(c, 504, 180, 0, 0);
		assertFalse(c.hitsTile(a, 0, 16, true));
		assertTrue(c.hitsTile(a, 0, 1, true));
	}

	@Test
	public void overlapsNeedsSharedAreaAndTwoCollidableActors() {
		Collider c = level();
		Actor a = enemy(c, 100, 100, 0, 0);
		// Boxes at 100 to 116 and 110 to 126 share area on both axes.
		assertTrue(Collider.overlaps(a, 0, enemy(c, 110, 110, 0, 0), 0, false));
		// touching on the right and above, tested both ways round
		for (Actor t : new Actor[] { enemy(c, 116, 100, 0, 0), enemy(c, 100, 84, 0, 0) }) {
			assertFalse(Collider.overlaps(a, 0, t, 0, false));
			assertFalse(Collider.overlaps(t, 0, a, 0, false));
		}
		Actor b = enemy(c, 110, 110, 0, 0);
		b.passive = true;
		// A passive or non-collidable actor on either side gives no overlap, in either argument
		// order.
		assertFalse(Collider.overlaps(a, 0, b, 0, false));
		assertFalse(Collider.overlaps(b, 0, a, 0, false));
		b.passive = false;
		b.collidable = false;
		assertFalse(Collider.overlaps(a, 0, b, 0, false));
		assertFalse(Collider.overlaps(b, 0, a, 0, false));
	}

	@Test
	public void fixedMathQuarterTurnsAndAimedShots() {
		int[] sin = { 0, 64, 0, -64 };
		for (int q = 0; q < 4; q++) {
			// Angles are fixed point with 5760 a quarter turn, and results are scaled by 64; atan2
			// takes the sine part first, so atan2(45, 45) is 2880, an eighth turn.
			assertEquals(sin[q], FixedMath.sin(q * 5760));
			assertEquals(sin[(q + 1) % 4], FixedMath.cos(q * 5760));
			assertEquals(q * 5760, FixedMath.atan2(sin[q], sin[(q + 1) % 4]));
		}
		assertEquals(2880, FixedMath.atan2(45, 45));
		// GameEngine's shot: from the ball towards the player, whatever the side
		int[][] offsets = { { 200, 100 }, { -200, 100 }, { -30, -250 }, { 120, -120 }, { 0, 90 } };
		for (int[] o : offsets) {
			int ballX = 1000 << 6, ballY = 600 << 6;
			// atan2 of ball minus player on each axis, then negated sine and cosine, aims the shot
			// at the player; the cosine with the true offset must pass 0.999.
			int a = FixedMath.atan2(ballX - (ballX + (o[0] << 6)), ballY - (ballY + (o[1] << 6)));
			double vx = -FixedMath.sin(a) * 10, vy = -FixedMath.cos(a) * 10;
			double v = Math.hypot(vx, vy), d = Math.hypot(o[0], o[1]);
			assertTrue("towards " + o[0] + "," + o[1], (vx * o[0] + vy * o[1]) / (v * d) > 0.999);
		}
	}

	@Test
	public void frameTableComposesTransformsAndCopiesOwnTheirVariables() {
		// transform t as a point map: x' = M[t][0] x + M[t][1] y, y' = M[t][2] x + M[t][3] y
		int[][] m = { { 1, 0, 0, 1 }, { 1, 0, 0, -1 }, { -1, 0, 0, 1 }, { -1, 0, 0, -1 }, { 0, 1, 1, 0 },
				{ 0, -1, 1, 0 }, { 0, 1, -1, 0 }, { 0, -1, -1, 0 } };
		for (int a = 0; a < 8; a++) {
			for (int b = 0; b < 8; b++) {
				// Point (1, 2) is mapped by a and then by b; the composed TRANSFORM_TABLE[a][b]
				// must map it to the same place. Its coordinates differ in size, so all eight
				// transforms send it to different points.
				int x = m[a][0] + 2 * m[a][1], y = m[a][2] + 2 * m[a][3];
				int t = Actor.TRANSFORM_TABLE[a][b];
				assertEquals(a + " then " + b, m[b][0] * x + m[b][1] * y, m[t][0] + 2 * m[t][1]);
				assertEquals(a + " then " + b, m[b][2] * x + m[b][3] * y, m[t][2] + 2 * m[t][3]);
			}
		}
		Actor walker = ((Actor) GameDriver.get(Device.class, null, "mainSprite")).copy();
		walker.direction = 0;
		// Transform 5 maps (x, y) to (-y, x), a quarter turn, so four turns from 0 come back to 0.
		for (int d : new int[] { 5, 3, 6, 0 }) {
			walker.rotate(5);
			assertEquals(d, walker.direction);
		}
		walker.byteVars = new byte[] { 1, 2 };
		walker.shortVars = new short[] { 3 };
		walker.intVars = new int[] { 4, 5 };
		// Writes to the copy's arrays must not reach the original, and the untouched values must
		// be carried over.
		Actor copy = walker.copy();
		copy.byteVars[0] = 9;
		copy.shortVars[0] = 9;
		copy.intVars[0] = 9;
		assertArrayEquals(new byte[] { 1, 2 }, walker.byteVars);
		assertArrayEquals(new short[] { 3 }, walker.shortVars);
		assertArrayEquals(new int[] { 4, 5 }, walker.intVars);
		assertEquals(2, copy.byteVars[1]);
		assertEquals(5, copy.intVars[1]);
	}

	@Test
	public void paksAndTheSavedRecord() throws Exception {
		// In menu.pak, entry 33 follows the background, 5, 17 and 4 icons, 4 empty entries, the
		// walker and the about text, so it is the help text.
		String help = Game.toText(Game.readResource("/menu.pak", 33));
		assertTrue(help, help.startsWith("HOW TO PLAY") && help.contains("\n"));
		byte[][] config = (byte[][]) ((Hashtable) GameDriver.get(Game.class, null, "paks")).get("/gameconfig");
		assertEquals(1, config.length);
		// The four bytes are those the resource tool writes to gameconfig: 0, the tile count twice
		// and the sprite count.
		assertArrayEquals(new byte[] { 0, 7, 7, 3 }, config[0]);

		byte[] original = Game.loadRecord();
		assertNotNull(original);
		// initSavedData is private, so it is called by reflection.
		Method init = Device.class.getDeclaredMethod("initSavedData");
		init.setAccessible(true);
		try {
			byte[] mine = new byte[16];
			for (int i = 0; i < mine.length; i++) {
				mine[i] = (byte) (i * 7 + 1);
			}
			Game.saveRecord(mine);
			assertArrayEquals(mine, Game.loadRecord());
			init.invoke(null);
			// A 16-byte record passes through initSavedData unchanged.
			assertArrayEquals(mine, Game.loadRecord());

			Game.saveRecord(new byte[] { 1, 2, 3 });
			init.invoke(null);
			byte[] reset = Game.loadRecord();
			byte[] defaults = new byte[16];
			defaults[8] = 2;
			defaults[9] = 1;
			// A 3-byte record is replaced by 16 bytes, all zero except bytes 8 and 9.
			assertArrayEquals(defaults, reset);
		} finally {
			// Puts back the record found when the test began.
			Game.saveRecord(original);
		}
	}
}

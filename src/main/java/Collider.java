import javax.microedition.lcdui.Graphics;

/**
 * The level: its tile map, map sprites, actor templates and layers, and the physics of actors
 * against solid tiles.
 */
public final class Collider {
	public MapViewport[] viewports;
	public Actor[][] layers;
	public Actor[] templates;

	public int tileWidth, tileHeight, mapTilesWide, mapTilesHigh, mapPixelWidth, mapPixelHeight;
	public int viewTilesWide, viewTilesHigh;
	public int spriteTop, spriteBottom, spriteLeft, spriteRight;

	public SpriteSet tileRenderer, spriteRenderer;
	public boolean hasSprites;
	// [col][row]: 0x8000 | type << 9 | transform on a map sprite's cell
	public short[][] spriteMap;
	public byte[][] spriteTable;

	private byte[] attributes;
	private byte[][] tiles;
	private byte[][] transforms;

	/** Loads map n, its images and the actor templates; returns the object placements. */
	public final byte[] loadLevel(int n) {
		byte[] config = Game.readResource("/gameconfig", 0);
		byte[] table = Game.readResource("/config.pak", 1);
		byte[] level = Game.readResource("/scripts.pak", n);
		attributes = Game.readResource("/config.pak", 0);

		// Each sprite type is a 9-byte record. Any trailing bytes short of a full record are
		// ignored.
		spriteTable = new byte[table.length / 9][9];
		for (int i = 0; i < spriteTable.length; i++) {
			System.arraycopy(table, i * 9, spriteTable[i], 0, 9);
		}

		Game.openPak("/img.pak");
		tileRenderer = new SpriteSet();
		// config[0] and config[1] are the first image index and count of tile images; config[2]
		// and config[3] are the same for map sprites.
		for (int i = 0; i < (config[1] & 0xff); i++) {
			tileRenderer.add(Game.getImage((config[0] & 0xff) + i));
		}
		spriteRenderer = new SpriteSet();
		for (int i = 0; i < (config[3] & 0xff); i++) {
			spriteRenderer.add(Game.getImage((config[2] & 0xff) + i));
		}
		// Template t is scripts.pak entry 4 + t. An empty entry leaves the slot null. Templates
		// must load before closePak, because Actor.create reads images from the open pak.
		templates = new Actor[35];
		for (int t = 0; t < templates.length; t++) {
			byte[] data = Game.readResource("/scripts.pak", 4 + t);
			if (data.length > 0) {
				templates[t] = Actor.create(data);
			}
		}
		Game.closePak();

		tileWidth = level[0] & 0xff;
		tileHeight = level[1] & 0xff;
		mapTilesWide = level[2] & 0xff;
		mapTilesHigh = level[3] & 0xff;
		mapPixelWidth = mapTilesWide * tileWidth;
		mapPixelHeight = mapTilesHigh * tileHeight;
		int p = 4;
		// Arrays are indexed [col][row], while the file stores the cells row by row.
		tiles = new byte[mapTilesWide][mapTilesHigh];
		transforms = new byte[mapTilesWide][mapTilesHigh];
		for (int row = 0; row < mapTilesHigh; row++) {
			for (int col = 0; col < mapTilesWide; col++) {
				tiles[col][row] = level[p++];
			}
		}
		for (int row = 0; row < mapTilesHigh; row++) {
			for (int col = 0; col < mapTilesWide; col++) {
				// Only the low 3 bits are kept, so every transform is 0..7.
				transforms[col][row] = (byte) (level[p++] & 7);
			}
		}

		// The scratch buffer must hold a strip of the wrapped buffer (the larger view side plus
		// one tile) and the largest map sprite box.
		int side = Math.max(GameConstants.VIEW_WIDTH, GameConstants.VIEW_HEIGHT);
		// For example, side 220 and 16-pixel tiles: 220 / 16 rounded up is 14, plus 1 gives 15.
		int span = Math.max((side + tileWidth - 1) / tileWidth, (side + tileHeight - 1) / tileHeight) + 1;
		spriteTop = spriteBottom = spriteLeft = spriteRight = 0;
		spriteMap = new short[mapTilesWide][mapTilesHigh];
		int count = level[p++] & 0xff;
		hasSprites = count > 0;
		for (int i = 0; i < count; i++) {
			int col = level[p++] & 0xff;
			int row = level[p++] & 0xff;
			// Type is 0..15 and sits in bits 9..12, with the transform in bits 0..2 and bit 15
			// marking the cell as used.
			int type = level[p++] & 15;
			spriteMap[col][row] = (short) (0x8000 | type << 9 | (level[p++] & 7));
			// How far a sprite reaches from its anchor cell, so the view scans that far past a
			// strip: down by its height, right by width + side, up by [7], left by [8].
			byte[] s = spriteTable[type];
			spriteTop = Math.max(spriteTop, s[3]);
			spriteBottom = Math.max(spriteBottom, s[7]);
			spriteLeft = Math.max(spriteLeft, s[2] + s[8]);
			spriteRight = Math.max(spriteRight, s[8]);
			span = Math.max(span, Math.max(s[2] + (s[8] << 1), s[3] + s[7]));
		}
		viewTilesWide = span;
		viewTilesHigh = span;

		// Everything after the sprite list is handed back as the object placements.
		byte[] placements = new byte[level.length - p];
		System.arraycopy(level, p, placements, 0, placements.length);
		return placements;
	}

	public final void initLevel() {
		viewports = new MapViewport[] { new MapViewport(this) };
		// Seven layers, all empty. paint draws lower layers first.
		layers = new Actor[7][0];
	}

	public final void addActor(int layer, Actor a) {
		// Each add copies the whole layer array. The actor goes last.
		Actor[] list = Actor.insertSlot(layers[layer], layers[layer].length, 1);
		list[list.length - 1] = a;
		layers[layer] = list;
	}

	/**
	 * index must be within the layer. Later actors shift down one place.
	 */
	public final void removeActor(int layer, int index) {
		Actor[] old = layers[layer];
		Actor[] list = new Actor[old.length - 1];
		System.arraycopy(old, 0, list, 0, index);
		System.arraycopy(old, index + 1, list, index, list.length - index);
		layers[layer] = list;
	}

	public final int getTile(int x, int y) {
		return tiles[x][y] & 0xff;
	}

	/** The cell's transform. */
	public final int getTileTransform(int x, int y) {
		return transforms[x][y];
	}

	/** The transform of the map sprite anchored at the cell. */
	public final int getSpriteTransform(int col, int row) {
		return spriteMap[col][row] & 7;
	}

	/** Sets a cell; -1 is the empty tile 0, and the cell is redrawn in the view. */
	public final void setTile(int tile, int x, int y) {
		if (x < 0 || x >= mapTilesWide || y < 0 || y >= mapTilesHigh) {
			return;
		}
		if (tile < 0) {
			tile = 0;
			transforms[x][y] = 0;
		}
		// Tiles 128..255 are stored as negative bytes; getTile reads them back with & 0xff.
		tiles[x][y] = (byte) tile;
		viewports[0].redrawRegion(x, y, x, y);
	}

	/**
	 * Moves by velX then velY against solid tiles. A blocked move is snapped flush to the tile
	 * and its speed zeroed. Returns bits 1 up, 2 down (standing), 4 left, 8 right.
	 */
	public final int moveAndCollide(Actor a, int box, boolean b) {
		// A non-solid actor moves freely and reports no contact.
		if (!a.solid) {
			a.move();
			return 0;
		}
		int result = 0;
		int bx = a.hitboxes.getX(box);
		int by = a.hitboxes.getY(box);
		int w = a.hitboxes.getWidth(box);
		int h = a.hitboxes.getHeight(box);

		if (a.velX != 0) {
			boolean right = a.velX > 0;
			int top = cell(a.y + by, tileHeight);
			int bottom = cell(a.y + by + h - 1, tileHeight);
			// c is the column of the leading edge before the move.
			int c = cell(right ? a.x + bx + w - 1 : a.x + bx, tileWidth);
			a.setPosition(a.posX + a.velX, a.posY);
			int to = cell(right ? a.x + bx + w - 1 : a.x + bx, tileWidth);
			// Only columns the edge enters block, so a box whose feet are still sunk in the
			// ground (spawns are placed 2 px deep) can walk until the y move lifts it.
			while (c != to) {
				c += right ? 1 : -1;
				if (anyTile(c, top, c, bottom, 1)) {
					if (right) {
						// Example with 16-pixel tiles, c 5, w 10, bx -5: x becomes 80 - 10 + 5 =
						// 75, putting the right edge on pixel 79, just left of column 5.
						a.setPosition((c * tileWidth - w - bx) << 6, a.posY);
						result |= 8;
					} else {
						a.setPosition(((c + 1) * tileWidth - bx) << 6, a.posY);
						result |= 4;
					}
					a.velX = 0;
					break;
				}
			}
		}

		// The edge's own row is tested too, which lifts a box out of the ground it sank into.
		boolean down = a.velY >= 0;
		int left = cell(a.x + bx, tileWidth);
		int right = cell(a.x + bx + w - 1, tileWidth);
		int r = cell(down ? a.y + by + h - 1 : a.y + by, tileHeight);
		a.setPosition(a.posX, a.posY + a.velY);
		int to = cell(down ? a.y + by + h - 1 : a.y + by, tileHeight);
		while (true) {
			if (anyTile(left, r, right, r, 1)) {
				if (down) {
					a.setPosition(a.posX, (r * tileHeight - h - by) << 6);
					result |= 2;
				} else {
					a.setPosition(a.posX, ((r + 1) * tileHeight - by) << 6);
					result |= 1;
				}
				a.velY = 0;
				break;
			}
			if (r == to) {
				break;
			}
			r += down ? 1 : -1;
		}
		return result;
	}

	/** A tile under the box (its bottom pixel row only if bottomOnly) has an attribute in mask. */
	public final boolean hitsTile(Actor a, int box, int mask, boolean bottomOnly) {
		if (!a.solid) {
			return false;
		}
		int left = a.x + a.hitboxes.getX(box);
		int top = a.y + a.hitboxes.getY(box);
		int bottom = top + a.hitboxes.getHeight(box) - 1;
		return anyTile(cell(left, tileWidth), cell(bottomOnly ? bottom : top, tileHeight),
				cell(left + a.hitboxes.getWidth(box) - 1, tileWidth), cell(bottom, tileHeight), mask);
	}

	/**
	 * Boxes that only touch edges do not overlap, because the tests are strict.
	 */
	public static boolean overlaps(Actor a, int boxA, Actor b, int boxB, boolean f) {
		if (a.passive || b.passive || !a.collidable || !b.collidable) {
			return false;
		}
		int ax = a.x + a.hitboxes.getX(boxA);
		int ay = a.y + a.hitboxes.getY(boxA);
		int bx = b.x + b.hitboxes.getX(boxB);
		int by = b.y + b.hitboxes.getY(boxB);
		return ax < bx + b.hitboxes.getWidth(boxB) && bx < ax + a.hitboxes.getWidth(boxA)
				&& ay < by + b.hitboxes.getHeight(boxB) && by < ay + a.hitboxes.getHeight(boxA);
	}

	public final void paint(Graphics g) {
		MapViewport view = viewports[0];
		view.clearSprites();
		for (int i = 0; i < layers.length; i++) {
			for (int j = 0; j < layers[i].length; j++) {
				if (layers[i][j].visible) {
					view.addSprite(layers[i][j]);
				}
			}
		}
		view.paint(g);
	}

	/** Whether a cell in the range (clipped to the map) has an attribute in mask. */
	private boolean anyTile(int col1, int row1, int col2, int row2, int mask) {
		col1 = Math.max(col1, 0);
		row1 = Math.max(row1, 0);
		col2 = Math.min(col2, mapTilesWide - 1);
		row2 = Math.min(row2, mapTilesHigh - 1);
		for (int col = col1; col <= col2; col++) {
			for (int row = row1; row <= row2; row++) {
				int tile = tiles[col][row] & 0xff;
				// A tile number past the attribute table has no attributes.
				if (tile < attributes.length && (attributes[tile] & mask) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	/** The cell holding pixel p, rounding down for negative p. */
	private static int cell(int p, int size) {
		// Examples with size 16: p -1 gives -1, p -16 gives -1, p -17 gives -2, matching floor
		// division.
		return p >= 0 ? p / size : (p + 1) / size - 1;
	}
}

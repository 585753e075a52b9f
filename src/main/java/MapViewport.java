/*
 * Keeps a scrollable window onto a tile map by caching tiles in an off-screen image that wraps
 * around in both directions like a ring, so a scroll only repaints the cell columns and rows that
 * came into view. setViewport sizes that ring and fills it. scrollTo works out which buffer cells
 * changed and passes each rectangle lying on one side of the wrap point to drawTileRegion, which
 * draws tiles and any map sprites reaching into it. paint copies the ring to the screen in four
 * pieces that undo the wrap, then draws the listed actors and black margins. Every drawing
 * position goes through setDrawOrigin and setDrawSize, which turn the unrotated layout into the
 * chosen quarter-turn rotation.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MapViewport {
    /**
     * Supplies tile and sprite data, sizes and renderers; it is read on every draw and not changed
     * here.
     */
    private Collider map;
    /**
     * Anchor handed to the sprite renderer for map sprites, chosen in setViewport from the
     * rotation.
     */
    private int anchor;

    /**
     * One of Sprite.TRANS_NONE, TRANS_ROT90, TRANS_ROT180 or TRANS_ROT270, the only values the
     * switches handle; values above TRANS_ROT180 mean the buffer is stored with width and height
     * swapped.
     */
    private byte rotation;
    public boolean visible = true;
    /**
     * Screen position of the viewport's top-left corner, used by paint for the tiles, the actors
     * and the margins.
     */
    public short originX;
    public short originY;
    /**
     * Requested view size in map pixels, in unrotated orientation.
     */
    public short viewWidth;
    public short viewHeight;

    /**
     * View size cut down to the map size, so a map smaller than the view is shown at its own size
     * with margins around it.
     */
    public short visibleWidth;
    public short visibleHeight;
    /**
     * Largest allowed scroll position; zero when the map is no larger than the view on that axis.
     */
    private short maxScrollX;
    private short maxScrollY;
    /**
     * Map pixel at the view's left and top edge; scrollTo keeps it within 0..maxScrollX and
     * 0..maxScrollY.
     */
    public short scrollX;
    public short scrollY;
    /**
     * Ring size in unrotated pixels, always a whole number of tiles.
     */
    private short bufferWidth;
    private short bufferHeight;
    /**
     * Ring size in tiles; stored as bytes, so the counts must stay below 128.
     */
    private byte tilesAcross;
    private byte tilesDown;
    /**
     * Pixel offset inside the ring where the view's left or top edge sits; scrollTo wraps it back
     * into 0..bufferWidth-1 whenever its cell index leaves the ring.
     */
    private short subPixelX;
    private short subPixelY;
    /**
     * Buffer cell that holds map cell firstTileX or firstTileY, i.e. subPixel divided by the tile
     * size; buffer cells before it hold map cells one ring further on.
     */
    private byte bufferTileX;
    private byte bufferTileY;
    /**
     * Map cell at the view's left and top edge, the scroll position divided by the tile size.
     */
    private short firstTileX;
    private short firstTileY;
    /**
     * Draws into tileBuffer; replaced each time setViewport rebuilds the ring.
     */
    public Graphics bufferGraphics;
    /**
     * Scratch image for composing sprites that stick out of the strip being drawn; null when the
     * map gives no positive view size in tiles.
     */
    private Image clipBuffer;
    private Graphics clipGraphics;
    /**
     * The ring buffer itself, stored already rotated.
     */
    private Image tileBuffer;
    /**
     * Margin that centres a map smaller than the view: half the shortfall, zero otherwise.
     */
    public short offsetX;
    public short offsetY;
    /**
     * Actors drawn over the tiles on each paint, kept in ascending priority so later entries cover
     * earlier ones.
     */
    public Actor[] sprites;
    /**
     * While positive, paint fills the game view instead of drawing the tiles and counts down by
     * one per paint.
     */
    public byte flashFrames = 0;

    /**
     * Starts with no buffers and an empty actor list; the ring and the sizes that scrolling and
     * painting use are set by setViewport.
     */
    public MapViewport(Collider map) {
        this.map = map;
        reset();
    }

    /**
     * Drops both images, empties the actor list and zeroes the sizes and scroll state, so nothing
     * is cached until setViewport runs.
     */
    private void reset() {
        clipBuffer = null;
        clipGraphics = null;
        clearSprites();
        bufferGraphics = null;
        tileBuffer = null;
        tilesAcross = 0;
        tilesDown = 0;
        viewWidth = 0;
        viewHeight = 0;
        visibleWidth = 0;
        visibleHeight = 0;
        scrollX = 0;
        scrollY = 0;
        firstTileX = 0;
        firstTileY = 0;
        maxScrollX = 0;
        offsetX = 0;
        maxScrollY = 0;
        offsetY = 0;
        subPixelX = 0;
        subPixelY = 0;
        bufferTileX = 0;
        bufferTileY = 0;
    }

    /**
     * Sizes the scratch image to the map's view size in tiles through setDrawSize, so its sides
     * follow the rotation; it therefore has to run after rotation is set. With pad at zero the
     * image is exactly viewTilesWide by viewTilesHigh tiles.
     */
    private void createBuffer() {
        int pad = 0;

        if (map.viewTilesWide > 0 && map.viewTilesHigh > 0) {
            setDrawSize((map.viewTilesWide * map.tileWidth) + (pad * map.tileWidth),
                    (map.viewTilesHigh * map.tileHeight) + (pad * map.tileHeight));

            clipBuffer = Image.createImage(drawSize[0], drawSize[1]);
            clipGraphics = clipBuffer.getGraphics();
        } else {
            clipBuffer = null;
            clipGraphics = null;
        }
    }

    public final void setOrigin(int x, int y) {
        originX = (short) x;
        originY = (short) y;
    }

    /**
     * Rebuilds the ring for a view of w by h map pixels shown with rotation rot, recomputes the
     * scroll limits and centring margins, and redraws every cell at the current scroll position.
     * rotation is stored before createBuffer because that call reads it.
     */
    public final void setViewport(int w, int h, byte rot) {
        tileBuffer = null;
        viewWidth = (short) w;
        viewHeight = (short) h;
        rotation = rot;
        createBuffer();
        // A rotation outside these four cases leaves the previous anchor in place.
        switch (rotation) {
            case Sprite.TRANS_NONE:
                anchor = Graphics.BOTTOM | Graphics.HCENTER;
                break;

            case Sprite.TRANS_ROT180:
                anchor = Graphics.TOP | Graphics.HCENTER;
                break;

            case Sprite.TRANS_ROT90:
                anchor = Graphics.VCENTER | Graphics.LEFT;
                break;

            case Sprite.TRANS_ROT270:
                anchor = Graphics.VCENTER | Graphics.RIGHT;
                break;
        }
        // One column more than the view needs, so partial tiles at both edges fit; when the view
        // nearly spans the map the whole map width is cached instead. Example: w 176 with 16-pixel
        // tiles gives (176+15)/16+1 = 12 columns and bufferWidth 192.
        tilesAcross = (byte) ((w >= (map.mapPixelWidth - map.tileWidth))
                ? map.mapTilesWide : ((w + map.tileWidth - 1) / map.tileWidth + 1));
        tilesDown = (byte) ((h >= (map.mapPixelHeight - map.tileHeight))
                ? map.mapTilesHigh : ((h + map.tileHeight - 1) / map.tileHeight + 1));
        bufferWidth = (short) (tilesAcross * map.tileWidth);
        bufferHeight = (short) (tilesDown * map.tileHeight);

        // For the quarter turns the image is made tall instead of wide, matching the mapping in
        // setDrawOrigin.
        if (rot <= Sprite.TRANS_ROT180) {
            tileBuffer = Image.createImage(bufferWidth, bufferHeight);
        } else {
            tileBuffer = Image.createImage(bufferHeight, bufferWidth);
        }
        bufferGraphics = tileBuffer.getGraphics();

        visibleWidth = (short) Math.min(viewWidth, map.mapPixelWidth);
        visibleHeight = (short) Math.min(viewHeight, map.mapPixelHeight);

        // A negative limit means the map is narrower than the view: it cannot scroll and is
        // centred instead. Example: map 128 wide, view 176 gives -48, so offsetX 24 and maxScrollX
        // 0.
        maxScrollX = (short) (map.mapPixelWidth - w);

        if (maxScrollX < 0) {
            offsetX = (short) (-maxScrollX >> 1);
            maxScrollX = 0;
        } else {
            offsetX = 0;
        }

        maxScrollY = (short) (map.mapPixelHeight - h);
        if (maxScrollY < 0) {
            offsetY = (short) (-maxScrollY >> 1);
            maxScrollY = 0;
        } else {
            offsetY = 0;
        }

        // redrawAll also derives subPixel and bufferTile from the current scroll position before
        // drawing.
        redrawAll();
    }

    /**
     * Moves the view's top-left to the clamped map position and repaints only the buffer cells
     * whose map contents changed. It first updates scroll and ring indices, then decides which
     * columns and rows need drawing, then draws them; all drawing comes after every index update
     * because drawTileRegion reads bufferTileX/Y and firstTileX/Y to map buffer cells to map
     * cells.
     */
    private void scrollTo(int posX, int posY) {
        int deltaX;
        int deltaY;
        int pixelsDeltaX;
        int pixelsDeltaY;
        // A value of -1 marks a strip or range as unused; the draw phase tests each for >= 0
        // before drawing it.
        byte bufferTileWrapX1 = -1;
        int wrapStripX1End = -1;
        byte bufferTileWrapX2 = -1;
        int wrapStripX2End = -1;
        byte startTileX1 = -1;
        int endTileX1 = -1;
        byte startTileX2;
        int endTileX2;
        byte bufferTileWrapY1 = -1;
        int wrapStripY1End = -1;
        byte bufferTileWrapY2 = -1;
        int wrapStripY2End = -1;

        if (posX < 0) {
            posX = 0;
        } else if (posX > maxScrollX) {
            posX = maxScrollX;
        }

        if (posY < 0) {
            posY = 0;
        } else if (posY > maxScrollY) {
            posY = maxScrollY;
        }

        // Nothing moved after clamping, so no cell or offset changes.
        if (posX == scrollX && posY == scrollY) {
            return;
        }

        pixelsDeltaX = posX - scrollX;
        pixelsDeltaY = posY - scrollY;
        scrollX = (short) posX;
        scrollY = (short) posY;
        firstTileX = (short) (scrollX / map.tileWidth);
        firstTileY = (short) (scrollY / map.tileHeight);
        int oldTileX = bufferTileX;
        int oldTileY = bufferTileY;
        // The ring offset follows the pixel delta; the floor division keeps the cell index right
        // for negative offsets, e.g. subPixelX -17 with 16-pixel tiles gives (-16/16)-1 = -2 where
        // plain division gives -1.
        subPixelX += pixelsDeltaX;
        if (subPixelX >= 0) {
            bufferTileX = (byte) (subPixelX / map.tileWidth);
        } else {
            bufferTileX = (byte) (((subPixelX + 1) / map.tileWidth) - 1);
        }
        subPixelY += pixelsDeltaY;
        if (subPixelY >= 0) {
            bufferTileY = (byte) (subPixelY / map.tileHeight);
        } else {
            bufferTileY = (byte) (((subPixelY + 1) / map.tileHeight) - 1);
        }
        deltaX = bufferTileX - oldTileX;
        deltaY = bufferTileY - oldTileY;
        // The view moved within cells already cached, so only subPixel changes and paint alone
        // shows the move.
        if (deltaX == 0 && deltaY == 0) {
            return;
        }
        // A move of a whole ring or more leaves no cell reusable.
        if (Math.abs(deltaX) >= tilesAcross || Math.abs(deltaY) >= tilesDown) {
            redrawAll();
            return;
        }
        // columns that scrolled in are redrawn whole; startTileX1/X2 keep the still valid columns
        if (deltaX > 0) {
            // Moving right, buffer columns oldTileX..bufferTileX-1 now hold map columns that
            // entered on the right; past the ring end the index wraps and that strip splits into
            // oldTileX..end and 0..bufferTileX-1. Example: 12 columns, subPixelX 190 plus 4 gives
            // 194 and cell 12, so subPixelX becomes 2, bufferTileX 0, and only column 11 is
            // redrawn because the second strip 0..-1 is empty.
            bufferTileWrapX1 = (byte) oldTileX;

            if (bufferTileX >= tilesAcross) {
                subPixelX -= bufferWidth;
                bufferTileX -= tilesAcross;
                wrapStripX1End = tilesAcross - 1;
                bufferTileWrapX2 = 0;
                wrapStripX2End = bufferTileX - 1;
                startTileX2 = bufferTileX;
                endTileX2 = oldTileX - 1;
            } else {
                // Without a wrap the kept columns split into 0..oldTileX-1 and bufferTileX..end,
                // because drawTileRegion needs each range on one side of bufferTileX.
                wrapStripX1End = bufferTileX - 1;
                startTileX2 = 0;
                endTileX2 = oldTileX - 1;
                startTileX1 = bufferTileX;
                endTileX1 = tilesAcross - 1;
            }
        } else if (deltaX < 0) {
            // Moving left, buffer columns bufferTileX..oldTileX-1 now hold map columns that
            // entered on the left.
            wrapStripX2End = oldTileX - 1;
            // Below zero the index wraps to the end, so the changed columns become
            // bufferTileX..end plus 0..oldTileX-1, and the kept ones are oldTileX..bufferTileX-1.
            if (bufferTileX < 0) {
                subPixelX += bufferWidth;
                bufferTileX += tilesAcross;
                bufferTileWrapX2 = 0;
                wrapStripX1End = tilesAcross - 1;
                bufferTileWrapX1 = bufferTileX;
                startTileX2 = (byte) oldTileX;
                endTileX2 = bufferTileX - 1;
            } else {
                bufferTileWrapX2 = bufferTileX;
                startTileX2 = 0;
                endTileX2 = bufferTileX - 1;
                startTileX1 = (byte) oldTileX;
                endTileX1 = tilesAcross - 1;
            }
        } else {
            // No column changed, so every column is kept, still split at bufferTileX.
            startTileX2 = 0;
            endTileX2 = bufferTileX - 1;
            startTileX1 = bufferTileX;
            endTileX1 = tilesAcross - 1;
        }
        // Rows follow the same scheme as columns; only the changed row ranges are recorded, since
        // the kept column ranges above decide where new rows get drawn.
        if (deltaY > 0) {
            bufferTileWrapY1 = (byte) oldTileY;

            if (bufferTileY >= tilesDown) {
                subPixelY -= bufferHeight;
                bufferTileY -= tilesDown;
                wrapStripY1End = tilesDown - 1;
                bufferTileWrapY2 = 0;
                wrapStripY2End = bufferTileY - 1;
            } else {
                wrapStripY1End = bufferTileY - 1;
            }
        } else if (deltaY < 0) {
            wrapStripY2End = oldTileY - 1;
            if (bufferTileY < 0) {
                subPixelY += bufferHeight;
                bufferTileY += tilesDown;
                bufferTileWrapY2 = 0;
                wrapStripY1End = tilesDown - 1;
                bufferTileWrapY1 = bufferTileY;
            } else {
                bufferTileWrapY2 = bufferTileY;
            }
        }
        // Changed columns are drawn at full height, split at the new bufferTileY because buffer
        // rows above it map to the next ring of map rows.
        if (bufferTileWrapX1 >= 0) {
            drawTileRegion(bufferTileWrapX1, 0, wrapStripX1End, bufferTileY - 1);
            drawTileRegion(bufferTileWrapX1, bufferTileY, wrapStripX1End, tilesDown - 1);
        }
        if (bufferTileWrapX2 >= 0) {
            drawTileRegion(bufferTileWrapX2, 0, wrapStripX2End, bufferTileY - 1);
            drawTileRegion(bufferTileWrapX2, bufferTileY, wrapStripX2End, tilesDown - 1);
        }
        // New rows are drawn only across the kept columns, as the changed columns were already
        // drawn at full height, so no cell is drawn twice.
        if (bufferTileWrapY1 >= 0) {
            if (startTileX2 >= 0) {
                drawTileRegion(startTileX2, bufferTileWrapY1, endTileX2, wrapStripY1End);
            }
            if (startTileX1 >= 0) {
                drawTileRegion(startTileX1, bufferTileWrapY1, endTileX1, wrapStripY1End);
            }
        }
        if (bufferTileWrapY2 >= 0) {
            if (startTileX2 >= 0) {
                drawTileRegion(startTileX2, bufferTileWrapY2, endTileX2, wrapStripY2End);
            }
            if (startTileX1 >= 0) {
                drawTileRegion(startTileX1, bufferTileWrapY2, endTileX1, wrapStripY2End);
            }
        }
    }

    /**
     * Relative move; clamping happens in scrollTo.
     */
    public final void scrollBy(int deltaX, int deltaY) {
        scrollTo(scrollX + deltaX, scrollY + deltaY);
    }

    /**
     * Scrolls so the given map point sits in the middle of the view; getCenterX and getCenterY
     * give that point back while the scroll was not clamped. Example: view 176 wide, point 300,
     * offsetX 0 gives scrollTo(212, ...).
     */
    public final void centerOn(int left, int top) {
        scrollTo(left - (viewWidth >> 1) + offsetX, top - (viewHeight >> 1) + offsetY);
    }

    public final int getCenterX() {
        return scrollX + (viewWidth >> 1) - offsetX;
    }

    public final int getCenterY() {
        return scrollY + (viewHeight >> 1) - offsetY;
    }

    /**
     * Recomputes the ring offset straight from the scroll position, then draws the whole ring as
     * four rectangles cut at bufferTileX and bufferTileY so each lies on one side of the wrap.
     * Example: scroll 200, bufferWidth 192, 16-pixel tiles gives subPixelX 8 and bufferTileX 0, so
     * the two left rectangles are empty ranges and draw nothing.
     */
    private void redrawAll() {
        subPixelX = (short) (scrollX % bufferWidth);
        subPixelY = (short) (scrollY % bufferHeight);
        bufferTileX = (byte) (subPixelX / map.tileWidth);
        bufferTileY = (byte) (subPixelY / map.tileHeight);
        drawTileRegion(0, 0, bufferTileX - 1, bufferTileY - 1);
        drawTileRegion(bufferTileX, 0, tilesAcross - 1, bufferTileY - 1);
        drawTileRegion(0, bufferTileY, bufferTileX - 1, tilesDown - 1);
        drawTileRegion(bufferTileX, bufferTileY, tilesAcross - 1, tilesDown - 1);
    }

    /**
     * Draws buffer cells cellX1..cellX2 by cellY1..cellY2 with the map cells that belong there,
     * then redraws map sprites that overlap this strip. The range must not straddle bufferTileX or
     * bufferTileY, since only its first cell decides which ring its map cells come from; a range
     * whose start is after its end draws nothing.
     */
    private void drawTileRegion(int cellX1, int cellY1, int cellX2, int cellY2) {
        int stripOffsetY;
        int stripStartY;
        int stripEndY;
        int stripOffsetX;
        int stripStartX;
        int stripEndX;
        int drawX;
        int drawY;
        int mapCellX;
        int mapCellY;

        if (cellX1 > cellX2 || cellY1 > cellY2) {
            return;
        }
        // Cells at or after bufferTileY show map rows from firstTileY on, cells before it show
        // rows one ring further, hence + tilesDown. Example: tilesDown 12, bufferTileY 5,
        // firstTileY 40: buffer row 5 is map row 40 and buffer row 0 is map row 47.
        stripOffsetY = cellY1 * map.tileHeight;
        if (cellY1 >= bufferTileY) {
            stripStartY = cellY1 + firstTileY - bufferTileY;
            stripEndY = cellY2 + (firstTileY - bufferTileY);
        } else {
            stripStartY = cellY1 + firstTileY - bufferTileY + tilesDown;
            stripEndY = cellY2 + (firstTileY - bufferTileY + tilesDown);
        }
        // Cells past the map edge are left untouched.
        if (stripEndY >= map.mapTilesHigh) {
            stripEndY = map.mapTilesHigh - 1;
        }
        stripOffsetX = cellX1 * map.tileWidth;
        if (cellX1 >= bufferTileX) {
            stripStartX = cellX1 + firstTileX - bufferTileX;
            stripEndX = cellX2 + (firstTileX - bufferTileX);
        } else {
            stripStartX = cellX1 + firstTileX - bufferTileX + tilesAcross;
            stripEndX = cellX2 + (firstTileX - bufferTileX + tilesAcross);
        }
        if (stripEndX >= map.mapTilesWide) {
            stripEndX = map.mapTilesWide - 1;
        }

        // Tiles are laid out in unrotated pixels and placed into the rotated image by
        // setDrawOrigin; each tile's own transform is combined with the view rotation through
        // Actor.TRANSFORM_TABLE.
        drawY = stripOffsetY;
        for (mapCellY = stripStartY; mapCellY <= stripEndY; mapCellY++) {
            drawX = stripOffsetX;
            for (mapCellX = stripStartX; mapCellX <= stripEndX; mapCellX++) {
                setDrawOrigin(drawX, drawY, map.tileWidth, map.tileHeight);
                map.tileRenderer.draw(bufferGraphics, map.getTile(mapCellX, mapCellY),
                        drawOrigin[0], drawOrigin[1], Actor.TRANSFORM_TABLE[map.getTileTransform(mapCellX, mapCellY)][rotation]);
                drawX += map.tileWidth;
            }
            drawY += map.tileHeight;
        }
        // The clip values are the strip's rectangle in unrotated buffer pixels, and the first/last
        // values are its map cells after clamping.
        if (map.hasSprites) {
            int clipX = stripOffsetX;
            int clipY = stripOffsetY;
            int clipW = (stripEndX - stripStartX + 1) * map.tileWidth;
            int clipH = (stripEndY - stripStartY + 1) * map.tileHeight;
            int firstCol = stripStartX;
            int firstRow = stripStartY;
            int lastCol = stripEndX;
            int lastRow = stripEndY;

            // sprites anchored a few cells outside the strip may still reach into it
            int rowStart = stripStartY - map.spriteTop;
            // rowPixelStart is the buffer y of rowStart, moved down one tile for each row the
            // clamp skips. Example: 16-pixel tiles, stripStartY 1, spriteTop 3: rowStart -2
            // becomes 0 and the y goes from stripOffsetY-48 to stripOffsetY-16.
            int rowPixelStart = stripOffsetY - (map.spriteTop * map.tileHeight);
            if (rowStart < 0) {
                rowPixelStart += -rowStart * map.tileHeight;
                rowStart = 0;
            }
            int rowEnd = stripEndY + map.spriteBottom;
            if (rowEnd >= map.mapTilesHigh) {
                rowEnd = map.mapTilesHigh - 1;
            }
            int colStart = stripStartX - map.spriteLeft;
            int colPixelStart = stripOffsetX - (map.spriteLeft * map.tileWidth);
            if (colStart < 0) {
                colPixelStart += -colStart * map.tileWidth;
                colStart = 0;
            }
            int colEnd = stripEndX + map.spriteRight;
            if (colEnd >= map.mapTilesWide) {
                colEnd = map.mapTilesWide - 1;
            }

            int spriteBaseY = rowPixelStart;
            for (int row = rowStart; row <= rowEnd; row++) {
                int spriteBaseX = colPixelStart;
                for (int col = colStart; col <= colEnd; col++) {
                    // bit 15 marks a sprite cell, bits 9-12 hold the sprite type
                    if ((map.spriteMap[col][row] & 0x8000) != 0) {
                        int spriteType = (map.spriteMap[col][row] & 0x1e00) >>> 9;

                        // Tests whether the sprite, widened on both sides by the cell count in
                        // column 8 of its table row and upward by column 7, overlaps the strip's
                        // cells; columns 2 and 3 give its size in cells, as the pixel sizes below
                        // show.
                        if (col - map.spriteTable[spriteType][8] <= lastCol
                                && col + map.spriteTable[spriteType][2] + map.spriteTable[spriteType][8] > firstCol
                                && row - map.spriteTable[spriteType][7] <= lastRow
                                && row + map.spriteTable[spriteType][3] > firstRow) {

                            // Limits drawing to the strip so the sprite does not overwrite cells
                            // outside it that are not being redrawn.
                            setDrawOrigin(clipX, clipY, clipW, clipH);
                            setDrawSize(clipW, clipH);
                            bufferGraphics.setClip(drawOrigin[0], drawOrigin[1],
                                    drawSize[0], drawSize[1]);

                            byte transform;
                            // A zero combined transform draws the sprite at its own cell in its
                            // plain size, less the pixel trim from column 4.
                            if ((transform = Actor.TRANSFORM_TABLE[map.getSpriteTransform(col, row)][rotation]) == 0) {
                                int spriteWidth = map.tileWidth * map.spriteTable[spriteType][2];
                                int spriteHeight = (map.tileHeight * map.spriteTable[spriteType][3])
                                        - map.spriteTable[spriteType][4];

                                setDrawOrigin(spriteBaseX, spriteBaseY, spriteWidth, spriteHeight);
                                setDrawSize(spriteWidth, spriteHeight);
                                map.spriteRenderer.draw(bufferGraphics, spriteType, drawOrigin[0],
                                        drawOrigin[1], drawSize[0], drawSize[1], (byte) 0,
                                        anchor);
                            } else {
                                // Otherwise the drawn area grows by the extension cells on the
                                // left, right and top, and the renderer receives the transform.
                                int spriteX = spriteBaseX - (map.tileWidth * map.spriteTable[spriteType][8]);
                                int spriteY = spriteBaseY - (map.tileHeight * map.spriteTable[spriteType][7]);
                                int spriteWidth = map.tileWidth
                                        * (map.spriteTable[spriteType][2]
                                                + (map.spriteTable[spriteType][8] << 1));
                                int spriteHeight = (map.tileHeight
                                        * (map.spriteTable[spriteType][3]
                                                + map.spriteTable[spriteType][7]))
                                        - map.spriteTable[spriteType][4];

                                setDrawOrigin(spriteX, spriteY, spriteWidth, spriteHeight);
                                setDrawSize(spriteWidth, spriteHeight);

                                // Wholly inside the strip, the clip already set is enough.
                                if (spriteX >= clipX && spriteY >= clipY
                                        && spriteX + spriteWidth <= clipX + clipW
                                        && spriteY + spriteHeight <= clipY + clipH) {

                                    map.spriteRenderer.draw(bufferGraphics, spriteType,
                                            drawOrigin[0], drawOrigin[1],
                                            drawSize[0], drawSize[1],
                                            transform, anchor);
                                } else {
                                    // compose in the scratch buffer, then copy back clipped to the strip
                                    int savedX = drawOrigin[0];
                                    int savedY = drawOrigin[1];
                                    int savedW = drawSize[0];
                                    int savedH = drawSize[1];

                                    // drawOrigin and drawSize are overwritten by the next
                                    // setDrawOrigin call, hence the saved copies. The scratch clip
                                    // is the sprite rectangle cut to the strip, both in
                                    // sprite-local coordinates; copying the tile buffer in first
                                    // keeps the tiles under the sprite's transparent pixels,
                                    // because the whole scratch rectangle is copied back. This
                                    // path relies on clipBuffer existing and covering the sprite
                                    // rectangle.
                                    clipGraphics.setClip(0, 0, savedW, savedH);
                                    setDrawOrigin(clipX, clipY, clipW, clipH);
                                    setDrawSize(clipW, clipH);
                                    clipGraphics.clipRect(drawOrigin[0] - savedX,
                                            drawOrigin[1] - savedY,
                                            drawSize[0], drawSize[1]);
                                    clipGraphics.drawImage(tileBuffer, -savedX, -savedY,
                                            Graphics.TOP | Graphics.LEFT);
                                    map.spriteRenderer.draw(clipGraphics, spriteType,
                                            0, 0, savedW, savedH, transform, anchor);
                                    // bufferGraphics still holds the strip clip, so the copy back
                                    // is limited to strip and sprite rectangle together.
                                    bufferGraphics.clipRect(savedX,
                                            savedY,
                                            savedW, savedH);
                                    bufferGraphics.drawImage(clipBuffer, savedX,
                                            savedY,
                                            Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    }
                    spriteBaseX += map.tileWidth;
                }
                spriteBaseY += map.tileHeight;
            }
            // Restores the full-buffer clip for later tile draws.
            bufferGraphics.setClip(0, 0, tileBuffer.getWidth(),
                    tileBuffer.getHeight());
        }
    }

    /**
     * Output of setDrawOrigin, overwritten on each call, so it must be read before the next call.
     */
    public int[] drawOrigin = new int[2];
    /**
     * Maps a rectangle given in unrotated buffer pixels to its top-left corner in the rotated
     * image. Example for TRANS_ROT180 with bufferWidth 192: a 16-wide tile at x 0 lands at
     * 192-0-16 = 176. For quarter turns the image is bufferHeight wide, so one output axis comes
     * from y and the flipped axis subtracts from bufferHeight or bufferWidth.
     */
    private void setDrawOrigin(int x, int y, int width, int height) {
        switch (rotation) {
            case Sprite.TRANS_NONE:
                drawOrigin[0] = x;
                drawOrigin[1] = y;
                break;

            case Sprite.TRANS_ROT180:
                drawOrigin[0] = bufferWidth - x - width;
                drawOrigin[1] = bufferHeight - y - height;
                break;

            case Sprite.TRANS_ROT90:
                drawOrigin[0] = bufferHeight - y - height;
                drawOrigin[1] = x;
                break;

            case Sprite.TRANS_ROT270:
                drawOrigin[0] = y;
                drawOrigin[1] = bufferWidth - x - width;
                break;
        }
    }

    /**
     * Output of setDrawSize, shared and overwritten in the same way as drawOrigin.
     */
    public int[] drawSize = new int[2];

    /**
     * Quarter turns swap width and height to match the rotated image.
     */
    private void setDrawSize(int width, int height) {
        if (rotation > Sprite.TRANS_ROT180) {
            drawSize[0] = height;
            drawSize[1] = width;
        } else {
            drawSize[0] = width;
            drawSize[1] = height;
        }
    }

    /**
     * Redraws the map cells mapX1..mapX2 by mapY1..mapY2 that are currently cached; cells outside
     * the ring are skipped. Example: 12 columns, bufferTileX 8, map columns
     * firstTileX+2..firstTileX+5 become view cells 2..5 and buffer cells 10..13, which wrap to
     * 10..11 and 0..1.
     */
    public final void redrawRegion(int mapX1, int mapY1, int mapX2, int mapY2) {
        int viewX1 = mapX1 - firstTileX;
        int viewY1 = mapY1 - firstTileY;
        int viewX2 = mapX2 - firstTileX;
        int viewY2 = mapY2 - firstTileY;

        if (viewX1 < 0) {
            viewX1 = 0;
        }
        if (viewX2 >= tilesAcross) {
            viewX2 = tilesAcross - 1;
        }
        if (viewY1 < 0) {
            viewY1 = 0;
        }
        if (viewY2 >= tilesDown) {
            viewY2 = tilesDown - 1;
        }
        if (viewX1 > viewX2 || viewY1 > viewY2) {
            return;
        }
        // Adding bufferTileX turns view cells into buffer cells; bufX1 only wraps when bufX2 does,
        // so afterwards a start greater than the end means the range crosses the wrap.
        int bufX1 = viewX1 + bufferTileX;
        int bufX2 = viewX2 + bufferTileX;
        if (bufX2 >= tilesAcross) {
            bufX2 -= tilesAcross;
            if (bufX1 >= tilesAcross) {
                bufX1 -= tilesAcross;
            }
        }
        int bufY1 = viewY1 + bufferTileY;
        int bufY2 = viewY2 + bufferTileY;
        if (bufY2 >= tilesDown) {
            bufY2 -= tilesDown;
            if (bufY1 >= tilesDown) {
                bufY1 -= tilesDown;
            }
        }
        // Each call covers a range on one side of the wrap, as drawTileRegion requires, giving
        // one, two or four calls.
        if (bufX1 <= bufX2) {
            if (bufY1 <= bufY2) {
                drawTileRegion(bufX1, bufY1, bufX2, bufY2);
            } else {
                drawTileRegion(bufX1, 0, bufX2, bufY2);
                drawTileRegion(bufX1, bufY1, bufX2, tilesDown - 1);
            }
        } else if (bufY1 <= bufY2) {
            drawTileRegion(0, bufY1, bufX2, bufY2);
            drawTileRegion(bufX1, bufY1, tilesAcross - 1, bufY2);
        } else {
            drawTileRegion(0, 0, bufX2, bufY2);
            drawTileRegion(bufX1, 0, tilesAcross - 1, bufY2);
            drawTileRegion(0, bufY1, bufX2, tilesDown - 1);
            drawTileRegion(bufX1, bufY1, tilesAcross - 1, tilesDown - 1);
        }
    }

    /**
     * Copies the ring onto g so the view shows it unwrapped, then draws the actors relative to the
     * map origin, restores g's clip and paints black bars over any centring margins.
     */
    public final void paint(Graphics g) {
        int srcX = 0;
        int srcY = 0;
        int srcX2 = 0;
        int srcY2 = 0;
        int dstX1 = 0;
        int dstY1 = 0;
        int dstX2 = 0;
        int dstY2 = 0;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int left = originX;
        int top = originY;

        if (visible && flashFrames == 0) {
            // Quarter turns swap the screen axes, so the x margin is applied vertically and the
            // clip uses the swapped visible size.
            if (rotation > Sprite.TRANS_ROT180) {
                left += offsetY;
                top += offsetX;
                g.clipRect(left, top, visibleHeight, visibleWidth);

                int subPixelHeight = subPixelY;
                int subPixelWidth = subPixelX;
                int remainingHeight = bufferHeight - subPixelY;
                int remainingWidth = bufferWidth - subPixelX;

                // In the rotated image the unrotated x axis runs along the image's y, so the
                // remaining and wrapped widths take the place of heights in the source rectangles.
                switch (rotation) {
                    case Sprite.TRANS_ROT90:
                        srcX2 = remainingHeight;
                        srcY = subPixelWidth;

                        dstX1 = left + visibleHeight - remainingHeight;
                        dstY1 = top;
                        dstX2 = left + visibleHeight - bufferHeight;
                        dstY2 = top + remainingWidth;
                        break;

                    case Sprite.TRANS_ROT270:
                        srcY2 = remainingWidth;
                        srcX = subPixelHeight;

                        dstX1 = left;
                        dstY1 = top + visibleWidth - remainingWidth;
                        dstX2 = left + remainingHeight;
                        dstY2 = top + visibleWidth - bufferWidth;
                        break;
                }
                Game.drawRegion(g, tileBuffer, srcX, srcY, remainingHeight, remainingWidth,
                        dstX1, dstY1);
                Game.drawRegion(g, tileBuffer, srcX2, srcY, subPixelHeight, remainingWidth,
                        dstX2, dstY1);
                Game.drawRegion(g, tileBuffer, srcX2, srcY2, subPixelHeight, subPixelWidth, dstX2,
                        dstY2);
                Game.drawRegion(g, tileBuffer, srcX, srcY2, remainingHeight, subPixelWidth,
                        dstX1, dstY2);
            } else {
                left += offsetX;
                top += offsetY;
                g.clipRect(left, top, visibleWidth, visibleHeight);

                int subPixelWidth = subPixelX;
                int subPixelHeight = subPixelY;
                int remainingWidth = bufferWidth - subPixelX;
                int remainingHeight = bufferHeight - subPixelY;

                // The ring is drawn as four pieces: the part from subPixel to the buffer end goes
                // at the view's corner and the wrapped part from 0 follows it. Example:
                // bufferWidth 192, subPixelX 180: buffer columns 180..191 land at left..left+11
                // and 0..179 from left+12, and the clip trims what exceeds the visible width.
                switch (rotation) {
                    case Sprite.TRANS_NONE:
                        srcX = subPixelWidth;
                        srcY = subPixelHeight;
                        dstX1 = left;
                        dstY1 = top;
                        dstX2 = left + remainingWidth;
                        dstY2 = top + remainingHeight;
                        break;

                    // Turned half way round, the pieces are laid out from the far corner of the
                    // visible area instead.
                    case Sprite.TRANS_ROT180:
                        srcX2 = remainingWidth;
                        srcY2 = remainingHeight;
                        dstX1 = left + visibleWidth - remainingWidth;
                        dstY1 = top + visibleHeight - remainingHeight;
                        dstX2 = left + visibleWidth - bufferWidth;
                        dstY2 = top + visibleHeight - bufferHeight;
                        break;
                }
                Game.drawRegion(g, tileBuffer, srcX, srcY, remainingWidth,
                        remainingHeight, dstX1, dstY1);
                Game.drawRegion(g, tileBuffer, srcX, srcY2, remainingWidth,
                        subPixelHeight, dstX1, dstY2);
                Game.drawRegion(g, tileBuffer, srcX2, srcY2, subPixelWidth,
                        subPixelHeight, dstX2, dstY2);
                Game.drawRegion(g, tileBuffer, srcX2, srcY, subPixelWidth,
                        remainingHeight, dstX2, dstY1);
            }
        }

        // While flashing, the tiles were not drawn above and the game view is filled instead; each
        // paint uses up one frame.
        if (flashFrames > 0) {
            Game.fillRect(g,
                    Game.viewX, Game.viewY,
                    Game.viewWidth, Game.viewHeight,
                    0xFFFFFFFF);
            flashFrames--;
        }

        // left and top become the screen position of map pixel (0,0) under the rotation, which
        // each actor draws itself relative to; e.g. TRANS_NONE with origin 0, offset 0 and scrollX
        // 100 gives left -100.
        left = 0;
        top = 0;
        switch (rotation) {
            case Sprite.TRANS_NONE:
                left = originX + offsetX - scrollX;
                top = originY + offsetY - scrollY;
                break;

            case Sprite.TRANS_ROT180:
                left = originX - offsetX + scrollX + viewWidth;
                top = originY - offsetY + scrollY + viewHeight;
                break;

            case Sprite.TRANS_ROT90:
                left = originX - offsetY + scrollY + viewHeight;
                top = originY + offsetX - scrollX;
                break;

            case Sprite.TRANS_ROT270:
                left = originX + offsetY - scrollY;
                top = originY - offsetX + scrollX + viewWidth;
                break;
        }
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].draw(g, left, top, rotation);
        }
        // Restores the caller's clip, which the tile step had narrowed to the visible area.
        g.setClip(clipX, clipY, clipWidth, clipHeight);

        // Black bars cover the margins left when the map is smaller than the view; with a quarter
        // turn the horizontal margin lies along screen y.
        if (rotation <= Sprite.TRANS_ROT180) {
            if (offsetX > 0) {
                g.setColor(0x000000);
                g.fillRect(originX, originY + offsetY, offsetX, viewHeight - offsetY);
                g.fillRect(originX + viewWidth - offsetX, originY, offsetX,
                        viewHeight - offsetY);
            }
            if (offsetY > 0) {
                g.setColor(0x000000);
                g.fillRect(originX, originY, offsetX + visibleWidth, offsetY);
                g.fillRect(originX + offsetX, originY + viewHeight - offsetY, offsetX + visibleWidth,
                        offsetY);
            }
        } else {
            if (offsetY > 0) {
                g.setColor(0x000000);
                g.fillRect(originX, originY + offsetX, offsetY, viewWidth - offsetX);
                g.fillRect(originX + viewHeight - offsetY, originY, offsetY, viewWidth - offsetX);
            }
            if (offsetX > 0) {
                g.setColor(0x000000);
                g.fillRect(originX, originY, offsetY + visibleHeight, offsetX);
                g.fillRect(originX + offsetY, originY + viewWidth - offsetX, offsetY + visibleHeight,
                        offsetX);
            }
        }
    }

    /**
     * Actors stay listed across paints until this empties the list.
     */
    public final void clearSprites() {
        sprites = new Actor[0];
    }

    /**
     * Lists the actor for drawing only if its bounds overlap the visible map area, at the place
     * that keeps ascending priority order; an actor equal in priority to listed ones goes after
     * them and so draws on top. Example: priorities 1, 3, 3 and a new 3 gives index 3, the end.
     */
    public final void addSprite(Actor actor) {
        int index;
        // The bounds box is the actor position plus its bounds offset, compared with the scroll
        // position and visible size in map pixels.
        if (actor.x + actor.boundsX < scrollX + visibleWidth
                && actor.x + actor.boundsX + actor.getBoundsWidth() > scrollX
                && actor.y + actor.boundsY < scrollY + visibleHeight
                && actor.y + actor.boundsY + actor.getBoundsHeight() > scrollY) {
            index = sprites.length;
            for (int i = 0; i < sprites.length; i++) {
                if (actor.priority < sprites[i].priority) {
                    index = i;
                    break;
                }
            }
            sprites = Actor.insertSlot(sprites, index, 1);
            sprites[index] = actor;
        }
    }
}

/*
 * Composes five tile-map layers of 16-pixel tiles into an off-screen buffer used as a wraparound
 * grid, so scrolling repaints only the newly exposed rows or columns of cells. loadLayer supplies
 * a layer's tile atlas and mask, and defineSprite or defineLayer place tile maps in cell
 * coordinates with per-side edge flags. setViewport sizes the buffer and setOrigin sets the scroll
 * position. render lists the maps overlapping the view, paints one strip per cell the top-left has
 * moved, and drawBuffer then blits the buffer in up to four blocks to undo the wraparound.
 * originCellX and originCellY hold the map cell at the buffer's logical top-left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer {
    public static final int MBOOSTER_MAX_INSTANCES = 0;
    /**
     * Tiles and buffer cells are 16 pixels, so every shift here is 4.
     */
    private static final int tileShiftX = GameCore.floorLog2(16);
    private static final int tileShiftY = GameCore.floorLog2(16);
    private static final int cellShiftX = TileLayer.tileShiftX;
    private static final int cellShiftY = TileLayer.tileShiftY;
    private static Image[] tileImages;
    private static int[][] tileMasks;
    private static byte[][] tileMaskData;
    /**
     * Atlas width in tiles, used by drawTile to split a tile index into atlas column and row.
     */
    private static int[] tileColumns;
    private static int[] layerFlags;
    private static int[] layerSpriteCounts;
    private static byte[][][] frameIndices;
    private static byte[][] spriteWidths;
    private static byte[][] spriteHeights;
    /**
     * Per sprite: left, top, right and bottom in cells, right and bottom being position plus size;
     * a flagged side is pushed to the Short limit so the sprite reaches without end that way.
     */
    private static short[][][] spriteBounds;
    /**
     * Map cell of each sprite's first tile, subtracted in collectCells to get sprite-local
     * coordinates.
     */
    private static short[][][] spriteAnchors;

    private static int bufferWidth;
    private static int bufferHeight;
    private static int columnCount;
    private static int rowCount;
    /**
     * Map cell at the buffer's logical top-left; its buffer slot is this value modulo columnCount
     * or rowCount.
     */
    private static int originCellX;
    private static int originCellY;
    /**
     * Sub-cell pixel scroll, always 0..15, subtracted when blitting.
     */
    private static int offsetX;
    private static int offsetY;
    private static Image buffer;
    private static Graphics bufferGraphics;
    private static int viewX;
    private static int viewY;
    public static int minX;
    public static int maxX;
    public static final int[] viewRect = new int[4];
    /**
     * Per layer, indices of sprites overlapping the view ended by -1; 12 entries leave room for at
     * most 11 overlapping sprites.
     */
    private static int[][] visibleSprites;
    /**
     * One strip of tile numbers per layer, sized to the longer of a row or a column since a strip
     * is one or the other.
     */
    private static int[][] layerCellBuffer;
    private static boolean initialized;

    private TileLayer() {
    }

    public static void initialize() {
        if (!initialized) {
            tileImages = new Image[5];
            tileColumns = new int[5];
            layerSpriteCounts = new int[5];
            tileMasks = new int[5][];
            tileMaskData = new byte[5][];
            frameIndices = new byte[5][][];
            spriteWidths = new byte[5][];
            spriteHeights = new byte[5][];
            spriteBounds = new short[5][][];
            spriteAnchors = new short[5][][];
            layerFlags = new int[5];
            visibleSprites = new int[5][12];
        }
    }

    public static void releaseAll() {
        // layerSpriteCounts is kept, but computeVisible skips any layer whose bounds are null.
        for (int i = 0; i < 5; i++) {
            tileImages[i] = null;
            tileMasks[i] = null;
            frameIndices[i] = null;
            spriteWidths[i] = null;
            spriteHeights[i] = null;
            spriteBounds[i] = null;
            spriteAnchors[i] = null;
            tileMaskData[i] = null;
        }
        System.gc();
    }

    public static void setViewport(int x, int y, int width, int height) {
        ClipUtil.setRect(viewRect, x, y, width, height);
        // One extra cell covers the partly shown cell when the scroll is not a multiple of 16:
        // width 176 gives 11 + 1 = 12 columns and a 192-pixel buffer.
        columnCount = (width + 15 >> TileLayer.cellShiftX) + 1;
        rowCount = (height + 15 >> TileLayer.cellShiftY) + 1;
        int newBufWidth = columnCount << TileLayer.cellShiftX;
        int newBufHeight = rowCount << TileLayer.cellShiftY;
        // Buffer and strip arrays are replaced only on a size change, but the cache is always
        // reset, so the next render repaints the whole buffer.
        if (newBufWidth != bufferWidth || newBufHeight != bufferHeight) {
            bufferWidth = newBufWidth;
            bufferHeight = newBufHeight;
            buffer = ClipUtil.createImage(bufferWidth, bufferHeight);
            bufferGraphics = buffer.getGraphics();
            layerCellBuffer = new int[5][Math.max(columnCount, rowCount)];
        }
        TileLayer.resetCache();
    }

    public static void resetCache() {
        // Far from any real cell, so render sees a jump wider than the buffer and repaints
        // everything, yet small enough that cellX0 - originCellX does not overflow for cells
        // within about plus or minus 2^30.
        originCellY = originCellX = -1073741824;
    }

    public static void loadLayer(int layerIndex, int imgId, int maskId, int maskDataId) {
        tileImages[layerIndex] = ClipUtil.getItemType(imgId) == 8 ? ClipUtil.loadPackedImage(imgId)
                : ClipUtil.getImage(imgId);
        int imgWidth = ClipUtil.getWidth(imgId);
        tileColumns[layerIndex] = imgWidth >> TileLayer.tileShiftX;
        // A negative id leaves no mask, and isUnmasked then accepts every tile of the layer.
        tileMasks[layerIndex] = maskId >= 0 ? ClipUtil.getIntArray(maskId) : null;
        tileMaskData[layerIndex] = maskDataId >= 0 ? ClipUtil.getByteArray(maskDataId) : null;
    }

    public static void defineSprite(int layerIndex, int imgId, int baseX, int baseY, int flags) {
        layerFlags[layerIndex] = flags;
        layerSpriteCounts[layerIndex] = 1;
        frameIndices[layerIndex] = new byte[1][];
        spriteWidths[layerIndex] = new byte[1];
        spriteHeights[layerIndex] = new byte[1];
        spriteBounds[layerIndex] = new short[1][4];
        spriteAnchors[layerIndex] = new short[1][2];
        // Widths and heights are stored as signed bytes, so a map wider or taller than 127 cells
        // turns negative.
        spriteWidths[layerIndex][0] = (byte) ClipUtil.getWidth(imgId);
        spriteHeights[layerIndex][0] = (byte) ClipUtil.getHeight(imgId);
        frameIndices[layerIndex][0] = ClipUtil.getByteArray(imgId);
        short[] bounds = spriteBounds[layerIndex][0];
        spriteAnchors[layerIndex][0][0] = (short) baseX;
        spriteAnchors[layerIndex][0][1] = (short) baseY;
        bounds[0] = (short) baseX;
        bounds[1] = (short) baseY;
        bounds[2] = (short) (baseX + ClipUtil.getWidth(imgId));
        bounds[3] = (short) (baseY + ClipUtil.getHeight(imgId));
        // Flag pairs per side are 1/2 left, 4/8 top, 0x10/0x20 right and 0x40/0x80 bottom, the
        // lower bit clamping and the higher repeating in sampleCell; either one makes the sprite
        // unbounded on that side.
        if ((flags & 0x3) != 0) {
            bounds[0] = Short.MIN_VALUE;
        }
        if ((flags & 0xc) != 0) {
            bounds[1] = Short.MIN_VALUE;
        }
        if ((flags & 0x30) != 0) {
            bounds[2] = Short.MAX_VALUE;
        }
        if ((flags & 0xc0) != 0) {
            bounds[3] = Short.MAX_VALUE;
        }
    }

    public static void defineLayer(int layerIndex, int scrId, int flags) {
        if (scrId < 0) {
            return;
        }
        layerFlags[layerIndex] = flags;
        int rows = ClipUtil.getHeight(scrId);
        // Two passes: the first counts rows whose table-198 entry has a non-negative column 0 so
        // the arrays can be sized, the second fills them in the same order.
        int count = 0;
        for (int i = 0; i < rows; i++) {
            int row = ClipUtil.getTableValue(scrId, i, 0);
            int idx = ClipUtil.getTableValue(198, row, 0);
            if (idx >= 0) {
                count++;
            }
        }
        layerSpriteCounts[layerIndex] = count;
        frameIndices[layerIndex] = new byte[count][];
        spriteWidths[layerIndex] = new byte[count];
        spriteHeights[layerIndex] = new byte[count];
        spriteBounds[layerIndex] = new short[count][4];
        spriteAnchors[layerIndex] = new short[count][2];
        int slot = 0;
        for (int i = 0; i < rows; i++) {
            int row = ClipUtil.getTableValue(scrId, i, 0);
            int idx = ClipUtil.getTableValue(198, row, 0);
            if (idx >= 0) {
                int offB = ClipUtil.getTableValue(198, row, 2) * 16;
                int ptX = ClipUtil.getTableValue(scrId, i, 1);
                int ptY = ClipUtil.getTableValue(scrId, i, 2);
                ptY = -ptY;
                // Position is doubled by << 6 then >> 5, y is negated and offset by column 2 of
                // table 198 times 16, then shifted to cells: ptX 40, ptY -24 and column 2 = 1 give
                // x 80, y 48 + 16 = 64, so cell (5, 4).
                int x = ptX << 6;
                int y = ptY << 6;
                x >>= 5;
                y >>= 5;
                y += offB;
                spriteWidths[layerIndex][slot] = (byte) ClipUtil.getWidth(idx);
                spriteHeights[layerIndex][slot] = (byte) ClipUtil.getHeight(idx);
                frameIndices[layerIndex][slot] = ClipUtil.getByteArray(idx);
                short[] bounds = spriteBounds[layerIndex][slot];
                x >>= TileLayer.tileShiftX;
                y >>= TileLayer.tileShiftY;
                spriteAnchors[layerIndex][slot][0] = (short) x;
                spriteAnchors[layerIndex][slot][1] = (short) y;
                bounds[0] = (short) x;
                bounds[1] = (short) y;
                bounds[2] = (short) (x + ClipUtil.getWidth(idx));
                bounds[3] = (short) (y + ClipUtil.getHeight(idx));
                if ((flags & 0x3) != 0) {
                    bounds[0] = Short.MIN_VALUE;
                }
                if ((flags & 0xc) != 0) {
                    bounds[1] = Short.MIN_VALUE;
                }
                if ((flags & 0x30) != 0) {
                    bounds[2] = Short.MAX_VALUE;
                }
                if ((flags & 0xc0) != 0) {
                    bounds[3] = Short.MAX_VALUE;
                }
                slot++;
            }
        }
        // Only layer 2's horizontal extent feeds minX and maxX.
        if (layerIndex == 2) {
            computeBounds();
        }
    }

    private static void computeBounds() {
        minX = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        short[][] bounds = spriteBounds[2];
        for (short[] b : bounds) {
            short bMin = b[0];
            short bMax = b[2];
            if (bMin < minX) {
                minX = bMin;
            }
            if (bMax > maxX) {
                maxX = bMax;
            }
        }
        // Cells become pixels: left edges 2 and 10 with right edges 7 and 15 give minX 32 and maxX
        // 240.
        minX <<= TileLayer.tileShiftX;
        maxX <<= TileLayer.tileShiftY;
    }

    public static void setOrigin(int x, int y) {
        viewX = x;
        // The view starts 8 pixels above the given y.
        viewY = y - 8;
    }

    private static void computeVisible(int cellX0, int cellY0, int width, int height) {
        for (int layer = 0; layer < 5; layer++) {
            int count = 0;
            int total = layerSpriteCounts[layer];
            short[][] bounds = spriteBounds[layer];
            int[] indices = visibleSprites[layer];
            if (bounds != null) {
                for (int i = 0; i < total; i++) {
                    short[] b = bounds[i];
                    // Inclusive overlap test against the view's cell window; only sprites listed
                    // here are sampled while painting strips, so the list is rebuilt whenever the
                    // top-left cell changes.
                    if (b[2] >= cellX0 && b[3] >= cellY0 && b[0] <= cellX0 + width && b[1] <= cellY0 + height) {
                        indices[count++] = i;
                    }
                }
            }
            indices[count] = -1;
        }
    }

    public static void render(Graphics g) {
        int cellX0 = viewX >> TileLayer.cellShiftX;
        int cellY0 = viewY >> TileLayer.cellShiftY;
        // Remainder is forced into 0..15 to match the arithmetic shift for negative positions:
        // viewX -5 gives cell -1 and offset 11.
        int pixOffX = viewX % 16;
        if (pixOffX < 0) {
            pixOffX += 16;
        }
        int pixOffY = viewY % 16;
        if (pixOffY < 0) {
            pixOffY += 16;
        }
        offsetX = pixOffX;
        offsetY = pixOffY;
        // The buffer changes only when the top-left cell changes. A move within a cell only shifts
        // the blit in drawBuffer.
        if (cellX0 != originCellX || cellY0 != originCellY) {
            computeVisible(cellX0, cellY0, columnCount, rowCount);
            int dx = cellX0 - originCellX;
            if (dx < 0) {
                dx = -dx;
            }
            // A jump wider than the buffer puts the origin exactly one buffer width behind cellX0
            // with y aligned, so scrollRight repaints every column once instead of stepping
            // through the whole gap.
            if (dx > columnCount) {
                originCellX = cellX0 - columnCount;
                originCellY = cellY0;
            }
            int dy = cellY0 - originCellY;
            if (dy < 0) {
                dy = -dy;
            }
            // A taller jump does the same with rows and aligns x, so only full rows are repainted.
            if (dy > rowCount) {
                originCellY = cellY0 - rowCount;
                originCellX = cellX0;
            }
            // Ring slots that currently hold the origin column and row.
            int scrollX;
            if ((scrollX = originCellX % columnCount) < 0) {
                scrollX += columnCount;
            }
            int scrollY;
            if ((scrollY = originCellY % rowCount) < 0) {
                scrollY += rowCount;
            }
            // Horizontal scrolling runs first, moves originCellX and returns the new slot, so the
            // row strips painted after it span the new column range.
            if (originCellX < cellX0) {
                scrollX = scrollRight(cellX0, scrollX, scrollY);
            } else if (originCellX > cellX0) {
                scrollX = scrollLeft(cellX0, scrollX, scrollY);
            }
            if (originCellY < cellY0) {
                scrollDown(cellY0, scrollX, scrollY);
            } else if (originCellY > cellY0) {
                scrollUp(cellY0, scrollX, scrollY);
            }
        }
        drawBuffer(g);
    }

    /**
     * The new left column belongs in the slot before the current one, so the slot steps back
     * before painting.
     */
    private static int scrollLeft(int targetCellX, int scrollX, int scrollY) {
        while (targetCellX < originCellX) {
            scrollX--;
            if (scrollX < 0) {
                scrollX += columnCount;
            }
            originCellX--;
            collectCells(originCellX, originCellY, 0, 1, rowCount);
            paintStrip(scrollX, scrollY, 0, 1, rowCount);
        }
        return scrollX;
    }

    private static int scrollRight(int targetCellX, int scrollX, int scrollY) {
        while (targetCellX > originCellX) {
            // Column originCellX + columnCount replaces the column leaving on the left, which
            // occupies slot scrollX, so painting comes before the slot advances.
            collectCells(originCellX + columnCount, originCellY, 0, 1, rowCount);
            paintStrip(scrollX, scrollY, 0, 1, rowCount);
            scrollX++;
            if (scrollX >= columnCount) {
                scrollX -= columnCount;
            }
            originCellX++;
        }
        return scrollX;
    }

    /**
     * Vertical scrolling mirrors the horizontal case: strips run along x (dx 1, dy 0) over
     * columnCount cells, and the slot order is the same.
     */
    private static void scrollUp(int targetCellY, int scrollX, int scrollY) {
        while (targetCellY < originCellY) {
            scrollY--;
            if (scrollY < 0) {
                scrollY += rowCount;
            }
            originCellY--;
            collectCells(originCellX, originCellY, 1, 0, columnCount);
            paintStrip(scrollX, scrollY, 1, 0, columnCount);
        }
    }

    private static void scrollDown(int targetCellY, int scrollX, int scrollY) {
        while (targetCellY > originCellY) {
            collectCells(originCellX, originCellY + rowCount, 1, 0, columnCount);
            paintStrip(scrollX, scrollY, 1, 0, columnCount);
            scrollY++;
            if (scrollY >= rowCount) {
                scrollY -= rowCount;
            }
            originCellY++;
        }
    }

    // 각 레이어에 대해 한 줄(n칸)의 타일 번호를 layerCellBuffer에 모은다.
    private static void collectCells(int cellX, int cellY, int dx, int dy, int n) {
        // A row strip spans n cells across and one down, a column strip the reverse; these spans
        // feed the overlap test.
        int spanX = dx == 1 ? n : 1;
        int spanY = dy == 1 ? n : 1;
        for (int layer = 0; layer < 5; layer++) {
            int[] indices = visibleSprites[layer];
            short[][] anchors = spriteAnchors[layer];
            int[] cells = layerCellBuffer[layer];
            short[][] bounds = spriteBounds[layer];
            for (int i = 0; i < n; i++) {
                // Cleared first because 0 means empty and sprites only write non-zero tiles.
                cells[i] = 0;
            }
            int sprite;
            // Later sprites in the list win where they cover the same cell with a non-zero tile.
            for (int k = 0; k < 12 && (sprite = indices[k]) >= 0; k++) {
                short[] b = bounds[sprite];
                // A sprite touching the strip only at its right or bottom edge passes, and
                // sampleCell then yields 0 there unless flags extend it.
                if (b[2] >= cellX && b[0] < cellX + spanX && b[3] >= cellY && b[1] < cellY + spanY) {
                    int localX = cellX - anchors[sprite][0];
                    int localY = cellY - anchors[sprite][1];
                    for (int i = 0; i < n; i++) {
                        int cellId;
                        if ((cellId = sampleCell(layer, sprite, localX, localY)) > 0) {
                            cells[i] = cellId;
                        }
                        localX += dx;
                        localY += dy;
                    }
                }
            }
        }
    }

    // 반복/고정 플래그를 적용해 스프라이트 안의 타일 번호를 읽는다. 범위 밖이면 0.
    private static int sampleCell(int layer, int sprite, int x, int y) {
        int flags = layerFlags[layer];
        byte width = spriteWidths[layer][sprite];
        byte height = spriteHeights[layer][sprite];
        // With width 5: flag 2 turns x -7 into -2 and then 3, flag 1 turns it into 0, and flag
        // 0x10 turns x 9 into 4.
        if (flags != 0) {
            if (x >= 0) {
                if ((flags & 0x20) != 0) {
                    x %= width;
                } else if ((flags & 0x10) != 0 && x >= width) {
                    x = width - 1;
                }
            } else if ((flags & 2) != 0) {
                if ((x %= width) < 0) {
                    x += width;
                }
            } else if ((flags & 1) != 0) {
                x = 0;
            }
            if (y >= 0) {
                if ((flags & 0x80) != 0) {
                    y %= height;
                } else if ((flags & 0x40) != 0 && y >= height) {
                    y = height - 1;
                }
            } else if ((flags & 8) != 0) {
                if ((y %= height) < 0) {
                    y += height;
                }
            } else if ((flags & 4) != 0) {
                y = 0;
            }
        }
        // Map bytes are unsigned tile numbers: 0 is empty and k stands for atlas tile k - 1.
        if (x >= 0 && x < width && y >= 0 && y < height) {
            return frameIndices[layer][sprite][x + y * width] & 0xff;
        }
        return 0;
    }

    private static void paintStrip(int bx, int by, int dx, int dy, int n) {
        int[][] cellBuf = layerCellBuffer;
        int[][] masks = tileMasks;
        for (int i = 0; i < n; i++) {
            int found;
// 노출된 최상위 유효 타일을 찾는다.
            for (found = 4; found >= 0; found--) {
                int cellId = cellBuf[found][i];
                if (cellId <= 0) {
                    continue;
                }
                // A set mask bit sends the search to a lower layer, so the base is the highest
                // non-empty layer whose bit is clear and layers below it are not drawn; if none
                // qualifies, nothing is drawn into that buffer cell.
                if (isUnmasked(masks[found], cellId - 1)) {
                    break;
                }
            }
// 발견된 기저층부터 그 위의 모든 레이어를 그린다.
            if (found >= 0) {
                for (int layer = found; layer <= 4; layer++) {
                    int cellId = cellBuf[layer][i];
                    if (cellId > 0) {
                        drawTile(layer, bx, by, cellId - 1);
                    }
                }
            }
            // Slots wrap at the buffer edge; the shown callers always pass one of dx and dy as 1.
            bx += dx;
            if (bx >= columnCount) {
                bx -= columnCount;
            }
            by += dy;
            if (by >= rowCount) {
                by -= rowCount;
            }
        }
    }

    private static boolean isUnmasked(int[] mask, int off) {
        if (mask == null) {
            return true;
        }
        // Tile index 37 checks bit 5 of word 1.
        int word = off >> 5;
        return (mask[word] & 1 << (off & 0x1F)) == 0;
    }

    private static void drawTile(int layer, int bx, int by, int idx) {
        int wx;
        int wy;
        Image tile;
        int sx;
        int sy;
        int cols;
        // An atlas 8 tiles wide and index 19 give row 2, column 3, so the atlas is drawn 48 px
        // left of and 32 px above the cell and clipped to it; anchor 20 is TOP | LEFT.
        sy = idx / (cols = tileColumns[layer]);
        sx = idx - sy * cols;
        wx = bx << TileLayer.cellShiftX;
        wy = by << TileLayer.cellShiftY;
        tile = tileImages[layer];
        bufferGraphics.setClip(wx, wy, 16, 16);
        bufferGraphics.drawImage(tile, wx - (sx << TileLayer.tileShiftX), wy - (sy << TileLayer.tileShiftY), 20);
    }

    private static void drawBuffer(Graphics g) {
        int scrollX;
        // n1 and n2 count the ring slots from the origin slot to the buffer's right and bottom
        // edges.
        if ((scrollX = originCellX % columnCount) < 0) {
            scrollX += columnCount;
        }
        int n1 = columnCount - scrollX;
        int scrollY;
        if ((scrollY = originCellY % rowCount) < 0) {
            scrollY += rowCount;
        }
        int n2 = rowCount - scrollY;
        GameCore.saveClip(g);
        GameCore.intersectClipRect(g, viewRect);
        GameCore.saveClip(g);
        // The blocks right of and below the origin slot go to the view's top-left, and the wrapped
        // blocks follow them: 12 columns with scrollX 4 show buffer columns 4..11 at view columns
        // 0..7 and 0..3 at 8..11. Zero scroll on both axes leaves three calls empty.
        paintRegion(g, scrollX, scrollY, 0, 0, n1, n2);
        paintRegion(g, scrollX, 0, 0, n2, n1, scrollY);
        paintRegion(g, 0, 0, n1, n2, scrollX, scrollY);
        paintRegion(g, 0, scrollY, n1, 0, scrollX, n2);
        GameCore.restoreClip(g);
        GameCore.restoreClip(g);
    }

    private static void paintRegion(Graphics g, int bx, int by, int cx, int cy, int w, int h) {
        if (w == 0 || h == 0) {
            return;
        }
        // The destination cell is pulled back by the sub-cell offset, and the whole buffer is
        // drawn at destination minus source so that source cell (bx, by) lands there.
        int dstWx = (cx << TileLayer.cellShiftX) - offsetX + viewRect[0];
        int dstWy = (cy << TileLayer.cellShiftY) - offsetY + viewRect[1];
        int pixW = w << TileLayer.cellShiftX;
        int pixH = h << TileLayer.cellShiftY;
        int srcX = bx << TileLayer.cellShiftX;
        int srcY = by << TileLayer.cellShiftY;
        if (GameCore.intersectsClip(dstWx, dstWy, pixW, pixH)) {
            g.drawImage(buffer, dstWx - srcX, dstWy - srcY, 20);
        }
    }
}

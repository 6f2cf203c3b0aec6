/*
 * Sets up scan-line filling of one polygon: render scans the vertex y values in the shared buffer,
 * clips the row range to the viewport and to the allocated rows, zeroes each row's crossing count,
 * then calls the subclass's buildEdges and draw. All state is static and shared by every instance,
 * so allocateCells must run before any render, and setViewport fixes the clip rows and the x
 * bounds kept in lastLeft and lastRight.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scan-line polygon filler. One Zone per view row holds the two x crossings of the polygon being
 * drawn; a subclass walks the edges (buildEdges) and fills the spans (draw).
 */
public abstract class TileRenderer {

    public static final class Slot {
        public int value;
    }

    public static final class Zone {
        public final Slot[] slots = {new Slot(), new Slot()};
        public int count;
    }

    public static Zone[] cells;
    public static int[] values;
    public static int startIndex;
    public static int endIndex;
    public static int lastLeft;
    public static int lastRight;
    private static int clipTop;
    private static int clipBottom;

    public static void allocateCells(int rows, int[] vertexBuffer) {
        cells = new Zone[rows];
        for (int i = 0; i < rows; i++) {
            cells[i] = new Zone();
        }
        values = vertexBuffer;
    }

    /** r = {x1, y1, x2, y2}, x2 and y2 exclusive. */
    public static void setViewport(int[] r) {
        lastLeft = r[0];
        clipTop = r[1];
        lastRight = r[2];
        clipBottom = r[3];
    }

    public final void render(Graphics g, ParticleState item, int brightness) {
        int n = item.vertexCount;
        if (n < 3) {
            return;
        }
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        // Each vertex takes six ints starting at vertexStart, with y at offset 1.
        for (int k = 0, p = item.vertexStart + 1; k < n; k++, p += 6) {
            minY = Math.min(minY, values[p]);
            maxY = Math.max(maxY, values[p]);
        }
        // Adding 1023 before shifting by 10 rounds up to the next whole row: y = 5120 gives row 5,
        // y = 5121 gives row 6.
        int top = Math.max(minY + 1023 >> 10, clipTop);
        // Capped at cells.length too, so a clip taller than the allocated rows cannot index past
        // the array.
        int bottom = Math.min(Math.min(maxY + 1023 >> 10, clipBottom), cells.length);
        if (bottom <= top) {
            return;
        }
        startIndex = top;
        endIndex = bottom;
        for (int r = top; r < bottom; r++) {
            cells[r].count = 0;
        }
        buildEdges(item);
        draw(g, item, brightness);
    }

    public abstract void buildEdges(ParticleState item);

    public abstract void draw(Graphics g, ParticleState item, int brightness);
}

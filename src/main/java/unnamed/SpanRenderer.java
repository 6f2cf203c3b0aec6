/*
 * Fills a polygon as one horizontal line per pixel row: buildEdges records where each edge crosses
 * each row, and draw fills between the two crossings of every row in the active range. Both work
 * through the inherited cells array, where each row keeps two slots written alternately, so each
 * row expects exactly two crossings.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpanRenderer extends TileRenderer {
    /**
     * Builds per-row edge crossings for a polygon of `vertexCount` vertices starting at
     * `vertexStart`, stride 6. Coordinates are 10-bit fixed point, with x at +0 and y at +1.
     */
    public final void buildEdges(ParticleState item) {
        int base = item.vertexStart;
        byte i = item.vertexCount;
        Zone[] zones = cells;
        int[] tempC = values;
// 선분(edge)을 셀에 등록한다.
// 각 꼭짓점을 쌍으로 처리하여:
// - 10비트 서브픽셀 y를 정수 행으로 올림(ceil)
// - 활성 범위 클리핑
// - 첫 행 경계에서 x를 직접 계산
// - 행마다 증분된 x를 셀에 기록한다.
        for (int p_step = 1; p_step <= i; p_step++) {
            // Edge from vertex p_step - 1 to the next one; the last edge closes back to vertex
            // base.
            int currentIdx = base + (p_step - 1) * 6;
            int nextIdx;
            if (p_step < i) {
                nextIdx = currentIdx + 6;
            } else {
                nextIdx = base;
            }
            int startY = tempC[1 + currentIdx];
            int endY = tempC[1 + nextIdx];

            if (endY < startY) {
                int temp = startY;
                startY = endY;
                endY = temp;
                temp = currentIdx;
                currentIdx = nextIdx;
                nextIdx = temp;
            }

            // Rounding both ends up gives an edge the rows r with startY <= r*1024 < endY, so a
            // shared vertex counts once. A horizontal edge yields equal rows and n of 0, so the
            // division below never meets endY == startY.
            int startRowIdx = startY + 1023 >> 10;
            int endRowIdx = endY + 1023 >> 10;
            int n;
            if (startRowIdx < startIndex) {
                startRowIdx = startIndex;
            }

            if (endRowIdx >= endIndex) {
                endRowIdx = endIndex;
            }

            if ((n = endRowIdx - startRowIdx) > 0) {
                // x is stepped per row in fixed point, starting at the first row's y rather than
                // at the vertex: startY 1500, endY 5000 and x 0 to 3500 give rows 2..4, xInc 1024,
                // yFrac 548 and first x 548.
                int yFrac = (startRowIdx << 10) - startY;
                int xStart = tempC[0 + currentIdx];
                int xInc = (tempC[0 + nextIdx] - xStart << 10) / (endY - startY);
                int p_y = xStart + (yFrac * xInc >> 10);

                for (int row = startRowIdx; row < endRowIdx; row++) {
                    Zone zone = zones[row];
                    // count & 1 alternates between the row's two slots; draw orders them itself,
                    // so the order in which edges arrive does not matter.
                    Slot slot = zone.slots[zone.count++ & 1];
                    slot.value = p_y;
                    p_y += xInc;
                }
            }
        }
    }

    public final void draw(Graphics g, ParticleState item, int brightness) {
        int segmentsStartIndex = startIndex;
        int segmentsEndIndex = endIndex - 0;
        int clipLeft = lastLeft;
        int clipRight = lastRight;
        int faceColorArgb = item.color;
// 채우기 색을 절반 밝기로 어둡게 한다.
        if (brightness == 1) {
            // Each channel halves and alpha is forced to 0xFF: 0xFF8040 becomes 0x7F4020.
            faceColorArgb = faceColorArgb >>> 1 & 0x7f7f7f | 0xFF000000;
        }
        g.setColor(faceColorArgb);
        Zone[] zones = cells;
// 각 행마다 두 모서리 사이에 수평선을 그린다.
        for (brightness = segmentsStartIndex; brightness < segmentsEndIndex; brightness++) {
            // The brightness parameter is reused as the row counter once the color is set.
            Slot[] slots = (zones[brightness]).slots;
            int xLow;
            int xRight;
            Slot slotLow;
            Slot slotRight;
            if (slots[0].value < slots[1].value) {
                slotLow = slots[0];
                slotRight = slots[1];
            } else {
                slotLow = slots[1];
                slotRight = slots[0];
            }
            xLow = slotLow.value;
            xRight = slotRight.value;
            // Both ends round up and the line covers xLow to xRight - 1, the same half-open rule
            // used for rows, so polygons that share an edge do not both paint its pixels.
            xLow = xLow + 1023 >> 10;
            xRight = xRight + 1023 >> 10;
            if (xLow < clipLeft) {
                xLow = clipLeft;
            }

            if (xRight > clipRight) {
                xRight = clipRight;
            }

            if ((xRight -= xLow) > 0) {
                g.drawLine(xLow, brightness, xLow + xRight - 1, brightness);
            }
        }
    }
}

/*
 * Draws models as filled polygons and replays a queue of sorted draw items through per-kind
 * renderers, using static scratch buffers and a shared camera offset. setupView must run first: it
 * fixes the clip, sizes the renderer's row cells and installs the renderer table, in which only
 * slot 1 is filled. captureCamera moves the Graphics translation into cameraMatrix as 10-bit fixed
 * point and removes it from the Graphics. drawModel adds that offset to every vertex, and
 * applyCamera gives it back to the Graphics. drawModel reuses one vertex buffer and one
 * ParticleState for every face, so each face is rendered before the next face overwrites them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SceneRenderer {
    private static int[] palette;
    private static int viewWidth;
    private static int viewHeight;
    private static final int[] transformTmp = new int[4];
    private static final int[] clipBounds = new int[4];
    /**
     * Room for 128 vertices at stride 6 (x, y, z at +0..+2, two extra values at +3 and +4 in frame
     * 0), so no face may list more than 128 vertices.
     */
    private static int[] scratchVertices = new int[768];
    private static int drawCount;
    private static ParticleState[] drawQueue = new ParticleState[16];
    private static int[] frameShifts = new int[4];
    private static int[][] frameIndexArrays = new int[4][];
    /**
     * Indexes renderers in drawModel, so it must be set to 0..3 before drawing; 0 also selects
     * per-vertex data instead of per-face colors.
     */
    private static int currentFrame = -1;
    private static int brightness = -1;
    private static TileRenderer[] renderers;
    private static final ParticleState scratchItem = new ParticleState();
    private static final int[] scratchPoint = new int[4];
    private static final Vec3 cameraMatrix = new Vec3();
    private static final Vec3 spriteMatrix;
    private static int frameCounter;
    private static int drawnCount;

    /**
     * clipBounds becomes the whole view before updateClip intersects with it; row cells are
     * reallocated only on a size change, but the renderer table is rebuilt on every call.
     */
    public static final void setupView(int width, int height, int[] pal) {
        ClipUtil.setRect(clipBounds, 0, 0, width, height);
        updateClip(0, 0, width, height);
        palette = pal;
        if (width != viewWidth || height != viewHeight) {
            viewWidth = width;
            viewHeight = height;
            TileRenderer.allocateCells(viewHeight, scratchVertices);
        }
        renderers = new TileRenderer[4];
        renderers[1] = new SpanRenderer();
    }

    public static final void setCurrentFrame(int frame) {
        currentFrame = frame;
    }

    public static final void setBrightness(int val) {
        brightness = val;
    }

    public static final int getBrightness() {
        return brightness;
    }

    public static final void flushQueue(Graphics g) {
        int count = drawCount;
        ParticleState[] queue = drawQueue;
// 정렬: offsetX가 큰 항목이 먼저 온다.
        for (int i = 0; i < count; i++) {
            int j = i + 1;
            while (j < count) {
                ParticleState c1 = queue[i];
                ParticleState c2 = queue[j];
                // Each pass leaves the largest remaining sortKey at position i, and equal keys are
                // not swapped: keys 2,5,3 become 5,2,3 after i=0 and 5,3,2 after i=1.
                if (c1.sortKey < c2.sortKey) {
                    queue[i] = c2;
                    queue[j] = c1;
                }
                j++;
            }
        }
        for (int i = 0; i < count; i++) {
            ParticleState item = queue[i];
            TileRenderer r;
            if ((r = renderers[item.kind]) != null) {
                r.render(g, item, brightness);
            }
        }
        drawCount = 0;
    }

    private static void setCamera(int x, int y) {
        cameraMatrix.set(x, y, 0);
    }

    public static final void captureCamera(Graphics g) {
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        // Pixels become 10-bit fixed point, so a translation of (5, 3) stores (5120, 3072); the
        // Graphics stays untranslated until applyCamera.
        setCamera(tx << 10, ty << 10);
        g.translate(-tx, -ty);
    }

    public static final void applyCamera(Graphics g) {
        g.translate(cameraMatrix.x >> 10, cameraMatrix.y >> 10);
        cameraMatrix.set(0, 0, 0);
    }

    private static void updateClip(int x, int y, int width, int height) {
        ClipUtil.setRect(transformTmp, x, y, width, height);
        ClipUtil.intersectRect(transformTmp, clipBounds);
        TileRenderer.setViewport(transformTmp);
    }

    public static final void drawModel(Graphics g, int mdlId, Transform3 mat, Vec3 trans, int scale) {
        // Model origin is trans times scale plus the camera offset, passed to mat.transformPoints
        // with each face's vertices.
        spriteMatrix.copyFrom(trans);
        spriteMatrix.scale(scale);
        spriteMatrix.add(cameraMatrix);
        int int1 = ClipUtil.getTableValue(185, mdlId, 0);
        int int2 = ClipUtil.getTableValue(185, mdlId, 1);
        int int3 = ClipUtil.getTableValue(185, mdlId, 2);
        int int4 = ClipUtil.getTableValue(185, mdlId, 3);
        int int5 = ClipUtil.getTableValue(185, mdlId, 5);
        int[] values1 = ClipUtil.getIntArray(int1);
        int[] values2 = ClipUtil.getIntArray(int2);
        // Frame 0 copies two extra values per vertex and records an index array with its width as
        // a power-of-two shift; other frames take one color per face.
        int n2 = currentFrame == 0 ? 1 : 0;
        int[] values3 = null;
        int[] intArray = null;
        if (n2 != 0) {
            values3 = ClipUtil.getIntArray(int4);
            frameIndexArrays[0] = ClipUtil.getIntArray(int5);
            frameShifts[0] = GameCore.floorLog2(ClipUtil.getWidth(int5));
        } else {
            intArray = ClipUtil.getIntArray(int3);
        }
        int width = ClipUtil.getWidth(int1);
        // values2 holds the face count, then per face its vertex count and that many vertex row
        // numbers; off2 walks it, and off walks values3 across all faces.
        int n3 = values2[0];
        int y = cameraMatrix.y;
        frameCounter++;
        int off = 0;
        int off2 = 1;
        for (int off3 = 0; off3 < n3; off3++) {
            int n6 = values2[off2++];
            int n7 = 0;
            int[] array2 = scratchVertices;
            for (int i = 0; i < n6; i++) {
                int n8 = values2[off2++] * width;
                array2[0 + n7] = values1[0 + n8] * scale >> 10;
                array2[1 + n7] = values1[1 + n8] * scale >> 10;
                array2[2 + n7] = values1[2 + n8] * scale >> 10;
                if (n2 != 0) {
                    array2[3 + n7] = values3[off++];
                    array2[4 + n7] = values3[off++];
                }
                n7 += 6;
            }
            mat.transformPoints(array2, 0, array2, 0, n6, 6, spriteMatrix);
            int n9 = 0;
            for (int j = 0; j < n6; j++) {
                int n11 = array2[1 + n9];
                int n12 = array2[2 + n9];
                // Mirrors y about the camera y, then lifts it by a quarter of the depth: camera y
                // 3072, y 4096 and z 1024 give 2048 - 256 = 1792.
                int n13 = n11 - y;
                n13 = (n13 *= -1) + y;
                n11 = n13 - (n12 >> 2);
                array2[1 + n9] = n11;
                n9 += 6;
            }
            transformPoints(array2, 0, n6, 6);
            ParticleState item = scratchItem;
            // vertexCount and vertexStart give SpanRenderer.buildEdges the polygon.
            // vertexCount is a byte, so counts above 127 turn negative.
            scratchItem.vertexCount = (byte) n6;
            item.vertexStart = 0;
            if (n2 == 0) {
                item.color = intArray[off3];
            }
            TileRenderer r;
            // In frame 0 item.color is not set here, so the face keeps whatever color scratchItem
            // last held.
            if ((r = renderers[currentFrame]) != null) {
                r.render(g, item, brightness);
                drawnCount++;
            }
        }
    }

    private static final void transformPoints(int[] values, int off, int n, int step) {
        int[] pt = scratchPoint;
        for (int i = 0; i < n; i++) {
            ClipUtil.setPoint(pt, values[0 + off] >> 10, values[1 + off] >> 10);
            off += step;
        }
    }

    static {
        spriteMatrix = new Vec3();
        new Vec3();
        new Vec3();
        new Vec3(0, 512, -1024);
        new Vec3();
    }
}

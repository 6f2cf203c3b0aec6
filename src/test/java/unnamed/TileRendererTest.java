/*
 * Fills a fixed-point triangle through SpanRenderer into a 40 by 40 image and checks pixels inside
 * it, outside it, and clipped by the viewport.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TileRendererTest {

    @Test
    public void fillsATriangleInsideTheViewport() throws Exception {
        Device.setUp();
        int[] buf = new int[768];
        TileRenderer.allocateCells(40, buf);
        TileRenderer.setViewport(new int[] {0, 0, 20, 40});
        int[] xy = {2, 2, 28, 2, 2, 36};
        for (int k = 0; k < 3; k++) {
            // Vertices sit six ints apart in the shared buffer with 10 fractional bits, so x 28 is
            // stored as 28672.
            buf[6 * k] = xy[2 * k] << 10;
            buf[6 * k + 1] = xy[2 * k + 1] << 10;
        }
        ParticleState poly = new ParticleState();
        poly.vertexCount = 3;
        poly.color = 0xFF00FF00;
        Image img = Image.createImage(40, 40);
        new SpanRenderer().render(img.getGraphics(), poly, 0);

        assertEquals(0x00FF00, Device.pixel(img, 4, 4));
        assertEquals(0x00FF00, Device.pixel(img, 3, 30));
        // The edge from (28,2) to (2,36) crosses y 30 near x 6.6, so x 25 is outside the triangle.
        assertEquals(0xFFFFFF, Device.pixel(img, 25, 30));
        assertEquals(0xFFFFFF, Device.pixel(img, 24, 3)); // inside, but right of the viewport
        assertEquals(0xFFFFFF, Device.pixel(img, 4, 38)); // below the polygon
    }
}

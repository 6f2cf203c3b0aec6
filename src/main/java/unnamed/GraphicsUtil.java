/*
 * Draws an ARGB pixel array at an anchored position, cut to the current clip so drawRGB gets only
 * the visible part, and passes URL requests on to the MIDlet platform.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GraphicsUtil
{

    public static boolean openUrl(MIDlet midlet, String url) throws Exception
    {
        return midlet.platformRequest(url);
    }

    public static void drawClipped(Graphics g, int rgb[], int x, int y, int w, int h, int scanlen, boolean hasAlpha, int anchor)
    {
        // The bits follow the MIDP Graphics anchors: 8 is RIGHT, 0x20 BOTTOM, 1 HCENTER and 2
        // VCENTER, while LEFT and TOP need no shift.
        if((anchor & 8) != 0)
            x -= w;
        if((anchor & 0x20) != 0)
            y -= h;
        if((anchor & 1) != 0)
            x -= w >> 1;
        if((anchor & 2) != 0)
            y -= h >> 1;
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        // The translation is removed so the clip and the position share absolute coordinates, and
        // it is restored at the end.
        g.translate(-tx, -ty);
        x += tx;
        y += ty;
        int aabb[] = clipBuffer;
        ClipUtil.setRect(aabb, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        ClipUtil.intersect(aabb, x, y, w, h);
        boolean isEmpty = ClipUtil.isEmpty(aabb);
        if(!isEmpty)
        {
            int ax = aabb[0];
            int ay = aabb[1];
            int aw = aabb[2] - ax;
            int ah = aabb[3] - ay;
            int dx = ax - x;
            int dy = ay - y;
            // This skips the pixels cut off at the left and top; for example, dx 4, dy 2 and
            // scanlen 20 give offset 44.
            int offset = dx + dy * scanlen;
            try
            {
                g.drawRGB(rgb, offset, scanlen, ax, ay, aw, ah, hasAlpha);
            }
            catch(Exception ignored) { }
        }
        g.translate(tx, ty);
    }

    
    private static final int clipBuffer[] = new int[4];

}

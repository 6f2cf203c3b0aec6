/*
 * Runs the game's frame loop and holds the input, screen and drawing state that the engine code
 * shares. run calls runFrame over and over. Each call latches keys, calls Engine.update, forces a
 * paint through render and renderFrame, then sleeps so frames come about 42 ms apart. Canvas key
 * events come in through handleKey and releaseKey as bit masks, which are copied once per tick and
 * read by the is and consume helpers. initialize must run before the loop thread starts, and setup
 * before frame sprites are drawn; the math helpers work in 10-bit fixed point.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCore implements Runnable {

    public static final int MBOOSTER_MAX_INSTANCES = 0;

    /**
     * Read by run on each pass; once it is false the loop ends, stops the updater and destroys the
     * MIDlet.
     */
    public static volatile boolean running;
    private static int timer;
    private static int frameCount;
    /**
     * Seeded with the clock in run and then advanced only by short frame gaps, so the difference
     * of two getActiveTime readings leaves out pauses.
     */
    private static long activeTime;
    public static int width;
    public static int height;

    /**
     * Set by the first setSize call that changes the size; after that, neither setter changes
     * width or height.
     */
    private static boolean sizeLocked;
    private static int releasedKeys;     // keys cleared from heldKeys at the next latch
    private static int heldKeys;         // currently-held keys
    private static int stateKeys;        // snapshot of heldKeys taken each tick
    private static Canvas canvas;

    private static Graphics graphics;

    /** Default bold font. */
    public static final Font boldFont =
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /** Title font (bold). */
    public static final Font titleFont = Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /** Small plain font. */
    public static final Font smallFont =
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Soft-key bits 0x20000 and 0x40000, kept apart from heldKeys and cleared only by
     * takePendingKeys.
     */
    private static int pendingKeys;
    /**
     * Frame number of the last accepted first-soft-key press, so at most one is accepted per
     * rendered frame.
     */
    public static int softKeyTick = 0;

    /**
     * Rows indexed by soft-key ids: byte 2 is a sprite id, or negative to draw the row's text id
     * instead.
     */
    public static byte[][] itemTable;

    private static int leftSoftKey = -1;
    private static int rightSoftKey = -1;
    private static Font currentFont = smallFont;

    public static boolean softKeysHidden;
    /**
     * Swaps which soft key code (-6 or -7) raises each pending bit, and which corner each label is
     * drawn in.
     */
    public static boolean swapSoftKeys;

    /**
     * Up to 8 saved clips as corners {x1, y1, x2, y2}; clipDepth is the top index and -1 when
     * empty.
     */
    private static final int[][] clipStack = new int[0x8][0x4];
    private static int clipDepth = -1;

    public static long frameDelta;
    private static long lastFpsTime;
    private static long lastFrameTime;
    private static int fpsCounter = 16;
    private static String fpsText;

    private static String message;
    private static int messageTimer;

    private static int optionFlags;
    /**
     * Masks as toKeyMask returns them that must come in this order to arm option toggling; 65536
     * is keyToMask's result for key code 35.
     */
    private static final int[] cheatSequence = {
        65536, 128, 32, 32
    };

    private static int cheatIndex;

    private static long lastUpdateTime;
    private static long lastTickTime;
    private static long sleepMillis;

    /**
     * True from Engine.update until a paint clears it; until then runFrame runs no further update,
     * so logic waits for the screen.
     */
    private static boolean frameUpdated;
    private static Updater updater;
    private static Random random;

    static {
        new StringBuffer().append(" ").append(String.valueOf('(')).append(String.valueOf(' '))
                .append(String.valueOf(')')).toString();
        new StringBuffer().append(" ").append(String.valueOf('(')).append(String.valueOf(' '))
                .append(String.valueOf(')')).toString();
    }

    /**
     * Example: from 0 by 0, setSize(240, 320) stores and locks the size, and a later setSize(320,
     * 240) changes nothing; a call with the current size does not lock.
     */
    public static final void setSize(int w, int h) {
        if (w != width || h != height) {
            setSizeIfUnlocked(w, h);
            sizeLocked = true;
        }
    }

    public static final void setSizeIfUnlocked(int w, int h) {
        if (!sizeLocked) {
            width = w;
            height = h;
        }
    }

    public static final void initialize(MIDlet midlet) {
        canvas = new GameCanvas();
        Display.getDisplay(midlet).setCurrent(canvas);
        updater = new Updater();
    }

    /**
     * Fills column 4 of table 38, which drawSpriteAt and getItemFrameHeight read.
     */
    public static final void setup() {
        initLayout();
    }

    /** Latch held keys into the per-frame snapshot and clear released keys. */
    private static final void latchKeys() {
        // The snapshot is taken before released keys are removed, so a key pressed and released
        // between two ticks is still seen for one tick.
        stateKeys = heldKeys;
        heldKeys &= ~releasedKeys;   // drop released keys from "held"
        releasedKeys = 0;
    }

    public static final void resetInput() {
        pendingKeys = releasedKeys = heldKeys = stateKeys = 0;
    }

    /**
     * Hands the soft-key bits over once and clears them, so each press is reported a single time.
     */
    public static final int takePendingKeys() {
        int keys = pendingKeys;
        pendingKeys = 0;
        return keys;
    }

    public static final int getBottomLineY() {
        // Example: height 320 with a 20-pixel font gives 298.
        return height - (2 + getFontHeight(currentFont));
    }

    public static final void render(Graphics g) {
        graphics = g;
        synchronized (g) {
            renderFrame();
        }
    }

    private static void renderFrame() {
        // Empties the clip stack each frame so an unbalanced push cannot carry over.
        clipDepth = -1;
        graphics.setClip(0, 0, width, height);
        try {
            // Draw errors are dropped so the soft keys, counter and message still appear.
            Engine.draw(graphics);
        } catch (Throwable t) {
            // swallow draw failures
        }
        if (!softKeysHidden) {
            drawSoftKeys();
        }
        long now = System.currentTimeMillis();
        if (isFlagSet(3)) {
            if (--fpsCounter == 0) {
                fpsCounter = 16;
                // dt spans 16 frames, avg is milliseconds per frame, and 1024000 / avg with
                // rounding >> 10 gives 1000 / avg. Example: 800 ms gives avg 50 and (20480 + 512)
                // >> 10 = 20.
                int dt = (int) (now - lastFpsTime);
                lastFpsTime = now;
                int avg = dt >> 4;
                if (avg > 0) {
                    fpsText = Integer.toString(
                        (1024000 / avg + 512) >> 10);
                }
            }
            if (fpsText != null) {
                graphics.setColor(0x00000000);
                graphics.fillRect(0, 18, getStringWidth("000", smallFont) + 4,
                        getFontHeight(smallFont) + 6);
                graphics.setColor(0x00FFFFFF);
                graphics.setFont(smallFont);
                graphics.drawString(fpsText, 2, 20, 16 | 4);
            }
        }
        updateTimer(now);
        if (messageTimer > 0) {
            graphics.setColor(0x00000000);
            // A band centered vertically, drawn for messageTimer more painted frames.
            graphics.fillRect(0, (height >> 1) - 2, width, smallFont.getHeight() + 4);
            graphics.setColor(0x00FFFFFF);
            graphics.setFont(smallFont);
            graphics.drawString(message, width >> 1, height >> 1, 1 | 16);
            messageTimer--;
        }
        frameCount++;
        frameUpdated = false;
    }

    private static final void updateTimer(long nowMs) {
        // Only time while the canvas is shown counts; a gap of 672 ms or more, such as after the
        // canvas was hidden, is dropped.
        if (canvas.isShown()) {
            long dt = Math.abs(nowMs - lastFrameTime);
            if (dt < 672L) {
                activeTime += dt;
            }
            lastFrameTime = nowMs;
        }
    }

    private static void drawSoftKeys() {
        if (leftSoftKey != -1) {
            int id = itemTable[leftSoftKey][2];
            // Labels are bottom-anchored at height - 1: anchor 36 is BOTTOM|LEFT at x 3, 40 is
            // BOTTOM|RIGHT at width - 3.
            int y = height - 1 + 0;
            if (id < 0) {
                String text = ClipUtil.getText(
                        ClipUtil.readTextId(itemTable[leftSoftKey], 0));
                drawText(graphics, currentFont, 0xFFFFFFFF, text, 3, y, 36);
            } else {
                drawSpriteFull(id, 3, y, true, 36);
            }
        }
        if (rightSoftKey != -1) {
            int id = itemTable[rightSoftKey][2];
            int x = width - 3;
            int y = height - 1 + 0;
            if (id < 0) {
                String text = ClipUtil.getText(
                        ClipUtil.readTextId(itemTable[rightSoftKey], 0));
                drawText(graphics, currentFont, 0xFFFFFFFF, text, x, y, 40);
            } else {
                drawSpriteFull(id, x, y, true, 40);
            }
        }
    }

    public static final boolean isFlagSet(int bit) {
        return (optionFlags & (1 << bit)) != 0;
    }

    private static void showMessage(String text) {
        // A new message is ignored while one is showing; flushRepaint draws it at once.
        if (messageTimer <= 0) {
            message = text;
            messageTimer = 30;
            flushRepaint();
            Thread.yield();
        }
    }

    public static final long getActiveTime() {
        return activeTime;
    }

    /** Main game-loop body: one tick, one repaint, then sleep to pace frames to about 42ms. */
    private static void runFrame() {
        // Skipped when the previous repaint never reached renderFrame, so no second update runs
        // unpainted.
        if (!frameUpdated) {
            try {
                // Keys are latched first so the whole update sees one key state.
                latchKeys();
                Engine.update();
            } catch (Throwable t) {
                // swallow update failures
            }
            frameUpdated = true;
        }
        if (frameUpdated) {
            // serviceRepaints blocks until the paint is done, so renderFrame normally clears
            // frameUpdated before the sleep.
            flushRepaint();
        }
        lastUpdateTime = System.currentTimeMillis();
        // lastTickTime was set after the previous sleep, so this covers only update and paint
        // time.
        frameDelta = Math.abs(lastUpdateTime - lastTickTime);
        if (Engine.getState() == 2) {
        }
        // Example: 30 ms of work sleeps 12 ms; 50 ms still sleeps 2 ms.
        sleepMillis = Math.max(2L, 42L - frameDelta);
        try {
            Thread.sleep(sleepMillis);
        } catch (InterruptedException e) {
            // ignore
        }
        if (Engine.getState() == 1) {
            updater.update();
        }
        lastTickTime = System.currentTimeMillis();
    }

    public static final void flushRepaint() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public static final void refresh() {
        if (updater != null) {
            updater.update();
        }
        updateTimer(System.currentTimeMillis());
    }

    public static final void handleKey(int keyCode) {
        // Soft keys give mask 0 here, so they also reset the sequence.
        int mask = toKeyMask(keyCode);
        if (Engine.getState() != 0) {
            // After a full sequence, the next key toggles the first of table 39 rows 0 to 8 whose
            // column 0 low 16 bits equal its mask; the count then resets and that key can start a
            // new sequence.
            if (cheatIndex == cheatSequence.length) {
                for (int i = 0; i < 9; i++) {
                    if (mask == (ClipUtil.getTableValue(39, i, 0) & 0xFFFF)) {
                        toggleOption(i);
                        break;
                    }
                }
                cheatIndex = 0;
            }
            if (cheatSequence[cheatIndex] == mask) {
                cheatIndex++;
            } else {
                cheatIndex = 0;
            }
        }
        // Keys with no mask and neither soft-key code do nothing.
        if (mask != 0) {
            heldKeys |= mask;
        } else if ((keyCode == -6 && !swapSoftKeys)
                || (keyCode == -7 && swapSoftKeys)) {
            // Only the first soft key is limited to one press per frame.
            if (frameCount - softKeyTick > 0) {
                pendingKeys |= 0x20000;
                softKeyTick = frameCount;
            }
        } else if ((keyCode == -6 && swapSoftKeys)
                || (keyCode == -7 && !swapSoftKeys)) {
            pendingKeys |= 0x40000;
        }
    }

    /**
     * Clearing a set bit shows text 145. When setting, a nonzero column 2 is passed to Engine.bind
     * with no bit and no message; otherwise a nonzero column 3 is bound too, and the bit is set
     * with text 144.
     */
    private static void toggleOption(int idx) {
        int stateText = -1;
        int bit = 1 << idx;
        int action;
        if ((optionFlags & bit) != 0) {
            optionFlags &= ~bit;
            stateText = 145;
        } else {
            if ((action = ClipUtil.getTableValue(39, idx, 2)) != 0) {
                Engine.bind(action, idx);
            } else if ((action = ClipUtil.getTableValue(39, idx, 3)) != 0) {
                Engine.bind(action, idx);
                optionFlags |= bit;
                stateText = 144;
            } else {
                optionFlags |= bit;
                stateText = 144;
            }
        }
        int textId;
        // Message and Engine.onOptionChanged need a name text (column 1 not -1) and a chosen state
        // text.
        if ((textId = ClipUtil.getTableValue(39, idx, 1)) != -1 && stateText != -1) {
            showMessage(new StringBuffer().append(ClipUtil.getText(textId))
                    .append(" ")
                    .append(ClipUtil.getText(stateText)).toString());
            Engine.onOptionChanged();
        }
    }

    public static final void releaseKey(int keyCode) {
        // Removal waits for the next latchKeys, after the snapshot.
        releasedKeys |= toKeyMask(keyCode);
    }

    public static final boolean isKeyState(int mask) {
        // Reads the tick snapshot, so all checks in one tick agree.
        return (stateKeys & mask) != 0;
    }

    /** Checks up or key 2 in the current key state. */
    private static boolean isUpHeld() {
        return (stateKeys & 0x81) != 0;
    }

    public static final boolean isRightHeld() {
        // Right game-action bit 2 plus keyToMask's bit for key code 54.
        return (stateKeys & 0x802) != 0;
    }

    /** Checks down or key 8 in the current key state. */
    private static boolean isDownHeld() {
        return (stateKeys & 0x2004) != 0;
    }

    public static final boolean isLeftHeld() {
        // Left game-action bit 8 plus the bit for key code 52.
        return (stateKeys & 0x208) != 0;
    }

    private static boolean isFireHeld() {
        // Fire bit 16 plus the bit for key code 53.
        return (stateKeys & 0x410) != 0;
    }

    /** Consume the mask bits; returns true if any was set. */
    public static final boolean consumeKey(int mask) {
        // Tests the snapshot but clears the live mask, so the key still reads down this tick and
        // is absent from the next snapshot until a new press.
        if (isKeyState(mask)) {
            heldKeys &= ~mask;
            return true;
        }
        return false;
    }

    public static final boolean consumeUp() {
        if (isUpHeld()) {
            heldKeys &= ~0x81;
            return true;
        }
        return false;
    }

    public static final boolean consumeDown() {
        if (isDownHeld()) {
            heldKeys &= ~0x2004;
            return true;
        }
        return false;
    }

    public static final boolean consumeLeft() {
        if (isLeftHeld()) {
            heldKeys &= ~0x208;
            return true;
        }
        return false;
    }

    public static final boolean consumeRight() {
        if (isRightHeld()) {
            heldKeys &= ~0x802;
            return true;
        }
        return false;
    }

    public static final boolean consumeFire() {
        if (isFireHeld()) {
            heldKeys &= ~0x410;
            return true;
        }
        return false;
    }

    /**
     * Digit, star and pound codes each map to one bit from 32 to 65536, above the game-action bits
     * 1 to 16.
     */
    private static final int keyToMask(int keyCode) {
        switch (keyCode) {
        case 48:
            return 32;
        case 49:
            return 64;
        case 50:
            return 128;
        case 51:
            return 256;
        case 52:
            return 512;
        case 53:
            return 1024;
        case 54:
            return 2048;
        case 55:
            return 4096;
        case 56:
            return 8192;
        case 57:
            return 16384;
        case 42:
            return 32768;
        case 35:
            return 65536;
        default:
            return 0;
        }
    }

    private static final int gameActionToMask(int keyCode) {
        int action = 0;
        try {
            // Codes that getGameAction rejects fall to action 0 and mask 0.
            action = canvas.getGameAction(keyCode);
        } catch (Exception e) {
            // ignore
        }
        switch (action) {
        case 1:
            return 1;
        case 6:
            return 4;
        case 2:
            return 8;
        case 5:
            return 2;
        case 8:
            return 16;
        default:
            return 0;
        }
    }

    private static final int toKeyMask(int keyCode) {
        // Number keys match first, so they never go through getGameAction.
        int mask = keyToMask(keyCode);
        if (mask != 0) {
            return mask;
        }
        if (keyCode == -6 || keyCode == -7) {
            return 0;
        }
        return gameActionToMask(keyCode);
    }

    public static final void shutdownEngine() {
        try {
            Engine.stop();
        } catch (Exception e) {
            // ignore
        }
    }

    public final void run() {
        running = true;
        long now = System.currentTimeMillis();
        lastTickTime = now;
        lastFrameTime = now;
        activeTime = now;
        while (running) {
            runFrame();
        }
        // Stops the updater's loop before ending the MIDlet.
        updater.running = false;
        Thread.yield();
        ((MIDlet) MidletHolder.midlet).notifyDestroyed();
    }

    // --- text metrics + drawing -----------------------------------------

    public static final int getFontHeight(Font font) {
        return font.getHeight();
    }

    /** Substring-aware width measurement. */
    public static final int getSubstringWidth(String s, int start, int len, Font font) {
        return font.substringWidth(s, start, len);
    }

    /** Single-glyph advance. */
    public static final int getCharWidth(char c, Font font) {
        return font.charWidth(c);
    }

    public static final int getStringWidth(String s, Font font) {
        return font.stringWidth(s);
    }

    /** Text width by text index. */
    public static final int getTextWidth(int id, Font font) {
        String text;
        return getStringWidth(text = ClipUtil.getText(id), font);
    }

    public static final void setSoftKeys(int left, int right) {
        boolean swap;
        // With swapping on, each item is drawn in the opposite corner, matching handleKey.
        leftSoftKey = (swap = swapSoftKeys) ? right : left;
        rightSoftKey = swap ? left : right;
    }

    public static final void fillBackground(int rgb) {
        graphics.setColor(rgb);
        // Fills the current clip, not the whole screen.
        graphics.fillRect(graphics.getClipX(), graphics.getClipY(),
                graphics.getClipWidth(), graphics.getClipHeight());
    }

    /** Top-left-anchored sprite blit. */
    public static final void drawSprite(int id, int x, int y) {
        drawSpriteWithAnchor(id, x, y, 16 | 4);
    }

    public static final void drawSpriteWithAnchor(int id, int x, int y, int anchor) {
        drawSpriteOn(graphics, id, x, y, true, anchor);
    }

    private static void drawSpriteFull(int id, int x, int y, boolean hasAlpha, int anchor) {
        drawSpriteOn(graphics, id, x, y, hasAlpha, anchor);
    }

    /** Item-type-aware blit. */
    private static void drawSpriteOn(Graphics g, int id, int x, int y, boolean hasAlpha, int anchor) {
        int type;
        // Type 1 is an Image; type 4 is a pixel array drawn with its width as scan length; other
        // types draw nothing.
        if ((type = ClipUtil.getItemType(id)) == 1) {
            g.drawImage(ClipUtil.getImage(id), x, y, anchor);
        } else if (type == 4) {
            int w = ClipUtil.getWidth(id);
            GraphicsUtil.drawClipped(g, ClipUtil.getIntArray(id),
                    x, y, w, ClipUtil.getHeight(id), w, hasAlpha, anchor);
        } else if (type == 5) {
            // nothing is drawn for this type
        }
    }

    /** Solid-color text. */
    public static final void drawText(Graphics g, Font font, int rgb, String text, int xOff, int yOff, int anchor) {
        g.setFont(font);
        g.setColor(rgb);
        g.drawString(text, xOff + 0, yOff + 0, anchor);
    }

    public static final void drawSpriteAt(int id, int x, int y, int frame) {
        drawClippedSprite(graphics, id, x, y, frame);
    }

    // --- layout + clipped sprite blit -----------------------------------

    private static final void initLayout() {
        // 18 records of 5 bytes: image id (negative skips), rows, pivot x, pivot y, and a row
        // height filled here, all written back into the shared array as bytes.
        byte[] table = ClipUtil.getByteArray(38);
        for (int i = 0; i < 18; i++) {
            int base = i * 5;
            byte id;
            if ((id = table[base + 0]) < 0) continue;
            byte cx = table[base + 2];
            byte cy = table[base + 3];
            byte rows = table[base + 1];
            int w = ClipUtil.getWidth(id);
            int h = ClipUtil.getHeight(id);
            // Example: a 32x96 image with 3 rows gives rowH 32, and pivot codes -2 become 16 and
            // 16.
            int rowH = h / rows;
            // -2 centers the pivot and -3 puts it at the right edge; for y, -2 centers in one row
            // and -5 puts it at the row bottom.
            if (cx == -2) cx = (byte) (w >> 1);
            else if (cx == -3) cx = (byte) w;
            if (cy == -2) cy = (byte) (rowH >> 1);
            else if (cy == -5) cy = (byte) rowH;
            table[base + 4] = (byte) rowH;
            table[base + 2] = cx;
            table[base + 3] = cy;
        }
    }

    private static void drawClippedSprite(Graphics g, int id, int x, int y, int frame) {
        byte[] table = ClipUtil.getByteArray(38);
        int base = id * 5;
        byte imgId = table[base + 0];
        byte cx = table[base + 2];
        byte cy = table[base + 3];
        byte rowH = table[base + 4];
        int w = ClipUtil.getWidth(imgId);
        // Subtracting the pivot puts it at (x, y); the visible window is w by rowH.
        int x0 = x - cx;
        int y0 = y - cy;
        // Another Graphics gets its own clip saved and restored; both paths share clipStack.
        if (g != graphics) {
            saveClip(g);
            if (intersectClip(g, x0, y0, w, rowH)) {
                // frame selects the row: shifting the image up by frame * rowH brings that row
                // into the rowH-high clip window.
                drawSpriteOn(g, imgId, x0, y0 - frame * rowH, true, 16 | 4);
            }
            restoreClip(g);
        } else {
            pushClip();
            if (intersectsClip(x0, y0, w, rowH)) {
                drawSpriteWithAnchor(imgId, x0, y0 - frame * rowH, 16 | 4);
            }
            popClip();
        }
    }

    // --- sprite metadata (table 38) -------------------------------------

    public static final int getItemWidth(int id)  { return ClipUtil.getWidth(ClipUtil.getTableValue(38, id, 0)); }
    public static final int getItemFrameHeight(int id) { return ClipUtil.getTableValue(38, id, 4); }
    public static final int getItemFrameCount(int id) { return ClipUtil.getTableValue(38, id, 1); }

    // --- math primitives ------------------------------------------------

    /** floor(log2(x)) via 5-step smear+popcount. */
    public static final int floorLog2(int x) {
        // The ORs set every bit below the highest set bit; popcount minus one is its index.
        // Example: 40 (101000) becomes 111111, giving 5; 0 gives -1.
        x |= x >> 1;
        x |= x >> 2;
        x |= x >> 4;
        x |= x >> 8;
        x |= x >> 16;
        return bitCount(x) - 1;
    }

    /** Bit-by-bit sqrt with 10-fractional fixed-point output. */
    private static final int isqrt(int value) {
        int result = 0, bit = 1 << 30, tmp;
        do {
            tmp = result + bit;
            result >>= 1;
            if (tmp <= value) { value -= tmp; result += bit; }
        } while ((bit >>= 2) != 0);
        // A remainder above result rounds up to the nearest root: 8 gives 3.
        if (result < value) result++;
        // << 5 multiplies by the square root of 1024, keeping 10-bit fixed point: 4096 (4.0) gives
        // 64, then 2048 (2.0).
        return result << 5;
    }

    public static final int sqrt(int x) { return isqrt(x); }

    /** sin(angle) via quarter-period LUT with sign flips. */
    public static final int sin(int angle) {
        int t, r;
        // 1024 units per turn; table 4 holds the first quarter, 0 to 256, mirrored or negated for
        // the rest. Example: 300 reads entry 212.
        if ((r = (t = angle & 1023) & 1023) <= 256) return ClipUtil.getElement(4, r);
        if (r <= 512) return ClipUtil.getElement(4, 512 - r);
        if (r <= 768) return -ClipUtil.getElement(4, r - 512);
        return -ClipUtil.getElement(4, 1024 - r);
    }

    /** cos(angle) = sin(angle + π/2). */
    public static final int cos(int angle) { return sin(angle + 256); }

    public static final int randomInRange(int lo, int hi) {
        if (random == null) random = new Random();
        if (hi == lo) return lo;
        int r = random.nextInt();
        // Example: (5, 10) returns 5 to 9.
        return lo + (r < 0 ? -r : r) % (hi - lo);
    }

    public static final int distance(int x, int y) {
        // The squares go through long, and >> 10 keeps fixed point. Example: (3072, 4096) gives
        // 25600, then 5120 = 5.0.
        long lx = x, ly = y, s = lx * lx + ly * ly >> 10;
        return sqrt((int) s);
    }

    /** 20-bit fixed reciprocal of distance. */
    public static final int reciprocalDistance(int x, int y) {
        long lx = x, ly = y, s = lx * lx + ly * ly >> 10;
        int d = (int) s;
        if (d == 0) return 1;
        // 1048576 / length is the reciprocal in 10-bit fixed point: 5120 gives 204.
        if (sqrt(d) > 0) return 1048576 / sqrt(d);
        // Reached when the cast sum is negative, for which isqrt returns 0.
        return approxReciprocalDistance(x, y);
    }

    /** 20-bit fixed reciprocal of a two-term octagonal distance approximation. */
    private static int approxReciprocalDistance(int x, int y) {
        int min, max;
        if (x < 0) x = -x;
        if (y < 0) y = -y;
        if (x < y) { min = x; max = y; } else { min = y; max = x; }
        // 1007 and 441 are about 0.983 and 0.431; max * 40 comes off unless max is 16 times min or
        // more. Example: (3072, 4096) gives 5315584, then 5191 and 201.
        int d = max * 1007 + min * 441;
        if (max < min << 4) d -= max * 40;
        return 1048576 / (d + 512 >> 10);
    }

    public static final int bitCount(int x) {
        // Sums bits in ever wider fields; the total is at most 32, so six bits hold it.
        x -= x >>> 1 & 0x55555555;
        x = (x >>> 2 & 0x33333333) + (x & 0x33333333);
        x = (x >>> 4) + x & 0x0f0f0f0f;
        x += x >>> 8;
        x += x >>> 16;
        return x & 63;
    }

    public static final int clamp(int x, int lo, int hi) {
        if (x < lo) return lo;
        if (x > hi) return hi;
        return x;
    }

    // --- time formatting ------------------------------------------------

    public static final int getMinutes(int millis) { return millis / 60000; }
    /**
     * Example: 125430 ms gives 2 minutes, 5 seconds, 43 hundredths.
     */
    public static final int getSeconds(int millis) { return millis % 60000 / 1000; }
    public static final int getHundredths(int millis) { return millis % 1000 / 10; }

    public static final int getTimer()      { return timer; }
    public static final int getFrameCount() { return frameCount; }
    public static final int getWidth()      { return width; }
    public static final int getHeight()     { return height; }

    // --- clip stack -----------------------------------------------------

    public static final void pushClip() { saveClip(graphics); }

    public static final void saveClip(Graphics g) {
        // Each push needs one pop; the stack holds 8.
        int[] r = clipStack[++clipDepth];
        int x = g.getClipX(), y = g.getClipY();
        r[0] = x; r[2] = x + g.getClipWidth();
        r[1] = y; r[3] = y + g.getClipHeight();
    }

    public static final boolean intersectsClip(int x, int y, int w, int h) {
        return intersectClip(graphics, x, y, w, h);
    }

    public static final boolean intersectClip(Graphics g, int x, int y, int w, int h) {
        // Intersects with the top saved rectangle, not g's current clip. Example: (0,0)-(240,320)
        // with (230, 10, 20, 20) gives (230, 10, 10, 20); on no overlap g's clip is unchanged.
        int[] r = clipStack[clipDepth];
        int ax = r[0], ay = r[1];
        int ax2 = r[2], ay2 = r[3];
        int bx2 = x + w, by2 = y + h;
        int left = ax < x ? x : ax;
        int top = ay < y ? y : ay;
        int right = ax2 > bx2 ? bx2 : ax2;
        int bottom = ay2 > by2 ? by2 : ay2;
        if (right > left && bottom > top) {
            g.setClip(left, top, right - left, bottom - top);
            return true;
        }
        return false;
    }

    public static final boolean intersectClipRect(Graphics g, int[] r) {
        int x = r[0], y = r[1];
        return intersectClip(g, x, y, r[2] - x, r[3] - y);
    }

    public static final void popClip() { restoreClip(graphics); }

    public static final void restoreClip(Graphics g) {
        // Pops and converts the corners back to width and height.
        applyClip(g, clipStack[clipDepth--]);
    }

    private static void applyClip(Graphics g, int[] r) {
        int x = r[0], y = r[1];
        g.setClip(x, y, r[2] - x, r[3] - y);
    }
}

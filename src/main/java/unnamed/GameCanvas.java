/*
 * Full-screen canvas that passes each platform callback to static GameCore and Engine methods:
 * paint goes to GameCore.render, presses and repeats both reach handleKey, releases reach
 * releaseKey, and hiding clears held input before Engine.onHide is called.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** Full-screen canvas; hands paint, keys, size and visibility to GameCore and the Engine. */
public final class GameCanvas extends Canvas {

    public GameCanvas() {
        setFullScreenMode(true);
        // The constructor uses setSizeIfUnlocked, whereas sizeChanged calls setSize
        // unconditionally.
        GameCore.setSizeIfUnlocked(getWidth(), getHeight());
    }

    protected void paint(Graphics g) {
        GameCore.render(g);
    }

    protected void keyPressed(int keyCode) {
        GameCore.handleKey(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        GameCore.handleKey(keyCode);
    }

    protected void keyReleased(int keyCode) {
        GameCore.releaseKey(keyCode);
    }

    protected void sizeChanged(int w, int h) {
        GameCore.setSize(w, h);
    }

    protected void hideNotify() {
        GameCore.resetInput();
        Engine.onHide();
    }

    protected void showNotify() {
        Engine.onShowCanvas();
    }
}

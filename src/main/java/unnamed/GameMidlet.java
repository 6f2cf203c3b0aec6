package unnamed;

import javax.microedition.midlet.MIDlet;

/** The game's MIDlet: sets up the canvas, data, progress and menus, then starts the frame loop. */
public final class GameMidlet extends MIDlet {

    private boolean started;

    protected void startApp() {
        // startApp runs again after every pauseApp; this guard keeps setup and the frame thread to
        // a single start.
        if (started) {
            return;
        }
        started = true;
        MidletHolder.midlet = this;
        GameCore.initialize(this);
        GameCore.setup();
        Engine.init();
        GameController.init();
        // The frame loop thread starts last, after everything it drives has been set up.
        new Thread(new GameCore()).start();
    }

    protected void pauseApp() {
        GameCore.resetInput();
        Engine.onHide();
    }

    protected void destroyApp(boolean unconditional) {
        GameCore.shutdownEngine();
        GameCore.running = false;
    }
}

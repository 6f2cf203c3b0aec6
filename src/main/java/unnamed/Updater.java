package unnamed;

/** Background worker pumped by the frame loop and during loading. */
public final class Updater {

    /**
     * Volatile, so a write from another thread is seen by the thread that reads the flag.
     */
    public volatile boolean running = true;

    public void update() {
    }
}

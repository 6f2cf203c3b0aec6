package unnamed;

/** The running MIDlet, for code that needs it after start-up. */
public final class MidletHolder {

    /**
     * Typed as Object, so callers cast it. Tests also set and clear it.
     */
    public static Object midlet;

    private MidletHolder() {
    }
}

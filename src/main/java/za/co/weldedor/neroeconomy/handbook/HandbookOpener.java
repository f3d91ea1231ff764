package za.co.weldedor.neroeconomy.handbook;

/**
 * Minimal client-open bridge. Common code calls {@link #open()}; the client
 * registers the real opener, and until then it is a no-op.
 */
public final class HandbookOpener {
    /**
     * The field is volatile so that an opener set on the client thread is seen by callers on other
     * threads.
     */
    private static volatile Runnable opener = () -> {};

    private HandbookOpener() {}

    public static void set(Runnable clientOpener) {
        // Null is ignored and the current opener is kept.
        if (clientOpener != null) opener = clientOpener;
    }

    public static void open() {
        opener.run();
    }
}

package za.co.weldedor.neroeconomy.client.demo;

/**
 * One spotlight target: a screen rectangle.
 *
 * <p>{@code widget} is {@code true} for a real field or button and {@code false} for a plain
 * panel area.</p>
 */
public record DemoTarget(int x, int y, int w, int h, boolean widget) {

    public DemoTarget {
        // Zero or negative sizes are rejected; x and y are not checked.
        if (w <= 0 || h <= 0) {
            throw new IllegalArgumentException("empty target");
        }
    }

    /** A real field or button. */
    public static DemoTarget widget(int x, int y, int w, int h) {
        return new DemoTarget(x, y, w, h, true);
    }

    /** A plain panel area. */
    public static DemoTarget area(int x, int y, int w, int h) {
        return new DemoTarget(x, y, w, h, false);
    }

    /** A point just inside the top-left corner (for injected clicks). */
    public int pointX() {
        // The point is inside the rectangle only when w and h are at least 3. Every target in
        // DemoTargets is 10 or more each way; COLLECT at (192, 40) gives (194, 42).
        return x + 2;
    }

    public int pointY() {
        return y + 2;
    }

    /** The rectangle as {@code "x, y, w, h"}. */
    public String bounds() {
        return x + ", " + y + ", " + w + ", " + h;
    }
}

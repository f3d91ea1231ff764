package za.co.weldedor.neroeconomy.client;

/** Decides whether Escape/Tab should manage focus or dispatch to a text field. */
public final class TextInputKeys {
    public enum Route { SCREEN, TEXT, FOCUS }
    private TextInputKeys() {}

    public static Route route(boolean escape, boolean textFocused, boolean tab) {
        // Escape always reaches the screen, even while typing, so a focused field can never block
        // closing.
        if (escape || !textFocused) return Route.SCREEN;
        return tab ? Route.FOCUS : Route.TEXT;
    }
}

package za.co.weldedor.neroeconomy.client.demo;

/**
 * One scripted interaction of a tab's preview.
 *
 * @param kind   the interaction kind
 * @param target the region the action applies to
 * @param text   the text typed (type actions only); empty otherwise
 */
public record DemoAction(Kind kind, DemoTarget target, String text) {
    /** The kinds of interaction a tour narrates. */
    public enum Kind {
        /** Fill an EditBox with digits. */
        TYPE,
        /** Fill an EditBox with text given by a key. */
        TYPE_TEXT,
        /** Press a button. */
        PRESS,
        /** Click a single window-relative point. */
        CLICK
    }

    /**
     * Kind and target are required; a null text becomes "", so readers of text never need a null
     * check.
     */
    public DemoAction {
        if (kind == null || target == null) throw new IllegalArgumentException("incomplete action");
        text = text == null ? "" : text;
    }

    public static DemoAction type(DemoTarget box, String digits) {
        return new DemoAction(Kind.TYPE, box, digits);
    }

    public static DemoAction typeText(DemoTarget box, String key) {
        return new DemoAction(Kind.TYPE_TEXT, box, key);
    }

    public static DemoAction press(DemoTarget button) {
        return new DemoAction(Kind.PRESS, button, "");
    }

    /**
     * A point becomes a 1x1 area at (x, y), so clicks share the region shape every other action
     * targets.
     */
    public static DemoAction click(int x, int y) {
        return new DemoAction(Kind.CLICK, DemoTarget.area(x, y, 1, 1), "");
    }
}

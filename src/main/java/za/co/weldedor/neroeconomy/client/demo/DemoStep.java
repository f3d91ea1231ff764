package za.co.weldedor.neroeconomy.client.demo;

import java.util.List;

/** One walkthrough beat: spotlight {@code target} (or a text-only beat) now, then perform every action. */
public record DemoStep(DemoTarget target, int page, List<DemoAction> actions) {

    public DemoStep {
        // List.copyOf keeps the actions unmodifiable and throws NullPointerException on a null
        // list or a null action.
        actions = List.copyOf(actions);
    }

    /** A beat on the page the demo is already showing. */
    public static DemoStep at(DemoTarget target, DemoAction... actions) {
        // A page of -1 means the beat does not change the page.
        return new DemoStep(target, -1, List.of(actions));
    }

    /** A beat that first flips the hub to {@code page}. */
    public static DemoStep on(int page, DemoTarget target, DemoAction... actions) {
        return new DemoStep(target, page, List.of(actions));
    }

    /** A text-only beat (no spotlight, no action). */
    public static DemoStep text() {
        return new DemoStep(null, -1, List.of());
    }
}

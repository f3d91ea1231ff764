package za.co.weldedor.neroeconomy.client.demo;

import java.util.List;

import za.co.weldedor.neroeconomy.hub.HubPage;
import za.co.weldedor.neroeconomy.hub.HubTab;

/**
 * Everything one tab's preview needs: the pages on screen, what to talk
 * about in what order, and the sample player names it carries.
 *
 * @param tab         the tab this script talks about
 * @param pages       the specimen pages, in frame order; empty is text-only
 * @param steps       the explanation steps
 * @param sampleNames sample player names the frames carry
 */
public record DemoScript(HubTab tab, List<HubPage> pages, List<DemoStep> steps, List<String> sampleNames) {
    public static final int MIN_STEPS = 4;
    public static final int MAX_STEPS = 8;

    /** The preview banner, shown on every frame. */
    public static final String BANNER = "gui.neroeconomy.hub.demo.banner";
    /** Reading position. */
    public static final String COUNTER = "gui.neroeconomy.hub.demo.counter";

    /** Navigation controls; each has a {@code .tooltip} variant. */
    public static final String BACK = "gui.neroeconomy.hub.demo.back";
    public static final String NEXT = "gui.neroeconomy.hub.demo.next";
    public static final String DONE = "gui.neroeconomy.hub.demo.done";
    public static final String CLOSE = "gui.neroeconomy.hub.demo.close";

    /** Every key a frame renders. */
    public static final List<String> FRAME_KEYS = List.of(BANNER, COUNTER, BACK, BACK + ".tooltip",
            NEXT, NEXT + ".tooltip", DONE, DONE + ".tooltip", CLOSE, CLOSE + ".tooltip");

    /**
     * List.copyOf rejects a null list or a null element, so every argument must be non-null and
     * free of nulls.
     */
    public DemoScript {
        // Records freeze their reference, not their contents: a caller holding
        // the argument lists must not be able to reach in later.
        pages = List.copyOf(pages);
        steps = List.copyOf(steps);
        sampleNames = List.copyOf(sampleNames);
    }

    /** Whether there is nothing to page through. */
    public boolean textOnly() {
        return pages.isEmpty();
    }

    /** The section heading key for one of this script's steps. */
    public String stepKey(int index) {
        return stepKey(tab, index);
    }

    /** The section heading key for step {@code index} of {@code tab}'s tour. */
    public static String stepKey(HubTab tab, int index) {
        // Index is zero-based and headings are one-based: index 0 with help key "k" gives "k.1".
        return tab.helpKey() + "." + (index + 1);
    }

    /** The script for {@code tab}. */
    public static DemoScript of(HubTab tab) {
        // The scripts themselves live in DemoScripts; this only forwards.
        return DemoScripts.of(tab);
    }
}

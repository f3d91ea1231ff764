// Stand-in for za.co.weldedor.nerolandcore.event.ThresholdEvents: cross-mod threshold crossings, published to every listener.
package za.co.weldedor.nerolandcore.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.minecraft.resources.Identifier;

public class ThresholdEvents {
    private static final List<Consumer<ThresholdCrossing>> LISTENERS = new CopyOnWriteArrayList<>();

    protected ThresholdEvents() {}

    public static void onCrossing(Consumer<ThresholdEvents.ThresholdCrossing> listener) {
        LISTENERS.add(listener);
    }

    /** Delivers the crossing (published by mod {@code source}) to every listener, the publisher's own included; exceptions propagate. */
    public static void fire(String source, ThresholdEvents.ThresholdCrossing crossing) {
        for (Consumer<ThresholdCrossing> listener : LISTENERS) {
            listener.accept(crossing);
        }
    }

    public record ThresholdCrossing(Identifier channel, String scope, long value, long threshold, boolean rising) {
    }
}

// Stand-in for za.co.weldedor.nerolandcore.event.CoreEvents: core event hooks (progression gate changes).
package za.co.weldedor.nerolandcore.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import za.co.weldedor.nerolandcore.progression.GateEvents;

public class CoreEvents {
    private static final List<Consumer<GateEvents.GateChange>> PROGRESSION = new CopyOnWriteArrayList<>();

    protected CoreEvents() {}

    public static void onProgression(Consumer<GateEvents.GateChange> listener) {
        PROGRESSION.add(listener);
    }

    /** Called by ProgressionGates when a gate opens or closes; listener exceptions propagate. */
    public static void fireProgression(GateEvents.GateChange change) {
        for (Consumer<GateEvents.GateChange> listener : PROGRESSION) {
            listener.accept(change);
        }
    }
}

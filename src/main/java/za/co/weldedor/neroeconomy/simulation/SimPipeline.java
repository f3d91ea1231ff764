/*
 * Holds simulation handlers in registration order and runs them once per step. Blank and duplicate
 * names are rejected. run passes each handler a context carrying its own name, which keys that
 * handler's random stream. The reported set outlives single runs, so failure reporting is
 * throttled until resetReports.
 */
package za.co.weldedor.neroeconomy.simulation;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/** Ordered registry of simulation handlers; names must be unique. */
public final class SimPipeline {
    /**
     * Copy-on-write lets registration happen during a run without breaking the loop, which
     * iterates over a snapshot.
     */
    private final List<SimStep> handlers = new CopyOnWriteArrayList<>();
    private final Set<String> reported = ConcurrentHashMap.newKeySet();

    public void register(SimStep handler) {
        if (handler == null || handler.name() == null || handler.name().isBlank()) {
            throw new IllegalArgumentException("Simulation handler needs a name");
        }
        for (SimStep known : handlers) {
            if (known.name().equals(handler.name())) {
                throw new IllegalArgumentException("Duplicate simulation handler: " + handler.name());
            }
        }
        handlers.add(handler);
    }

    public List<String> names() {
        return handlers.stream().map(SimStep::name).toList();
    }

    /** Continue after a failure; report each handler's first failure only once. */
    public int run(SimContext context, BiConsumer<String, RuntimeException> failures) {
        int completed = 0;
        for (SimStep handler : handlers) {
            // Without autonomy, only handlers flagged as housekeeping run.
            if (!context.autonomous() && !handler.housekeeping()) continue;
            try {
                handler.run(context.forHandler(handler.name()), context.step());
                completed++;
            } catch (RuntimeException failure) {
                // The name stays in the set after the first report, so a handler that fails every
                // step is reported once until resetReports; failures are never counted as
                // completed.
                if (reported.add(handler.name()) && failures != null) {
                    failures.accept(handler.name(), failure);
                }
            }
        }
        return completed;
    }

    public void resetReports() {
        reported.clear();
    }
}

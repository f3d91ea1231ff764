/*
 * Moves the persisted simulation cursor forward and runs the pipeline once per step. advance picks
 * a window with SimClock.next, commits any skipped steps first, then runs at most maxPerTick
 * steps. force runs a fixed count from the cursor with no caps. Each step runs inside
 * ledger().runAt at that step's deadline time, and the cursor is stored after every step. behind
 * reports lag with the cursor rebased to the requested step length.
 */
package za.co.weldedor.neroeconomy.simulation;

import java.util.function.BiConsumer;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroeconomy.economy.EconomyStore;

/** Drives the pipeline from an injected clock. */
public final class SimRunner {
    private SimRunner() {}

    public record Settings(long stepMillis, long maxCatchUpSteps, int maxPerTick,
                           boolean autonomous) {
        public Settings {
            // Every length and budget must be at least 1.
            if (stepMillis < 1 || maxCatchUpSteps < 1 || maxPerTick < 1) {
                throw new IllegalArgumentException("simulation settings");
            }
        }
    }

    public record Progress(int ran, long skipped, long behind, long lastStep) {
        public boolean catchingUp() { return behind > 0; }
    }

    /** Run at most the configured live budget; steps beyond the catch-up cap are skipped. */
    public static Progress advance(EconomyStore store, MinecraftServer server, SimPipeline pipeline,
                                   long now, Settings settings,
                                   BiConsumer<String, RuntimeException> failures) {
        SimulationSection section = store.simulation();
        section.useStepLength(settings.stepMillis());
        // Example: cursor 10, current step 20, catch-up cap 4, per-tick 2 gives skipped 6, base
        // 16, steps 17 and 18, behind 2. On a first run the cursor is negative, so base becomes
        // the current step and nothing runs.
        SimClock.Batch batch = SimClock.next(section.lastStep(), now, settings.stepMillis(),
                settings.maxCatchUpSteps(), settings.maxPerTick());
        section.setLastStep(batch.base()); // Commit the skipped interval.
        run(store, server, pipeline, now, settings, failures, batch.first(), batch.count());
        // lastStep is read after the run, so it reflects the steps just executed.
        return new Progress(batch.count(), batch.skipped(), batch.behind(), section.lastStep());
    }

    /** Run a fixed number of steps from the persisted cursor. */
    public static int force(EconomyStore store, MinecraftServer server, SimPipeline pipeline,
                            long now, Settings settings, int steps,
                            BiConsumer<String, RuntimeException> failures) {
        SimulationSection section = store.simulation();
        section.useStepLength(settings.stepMillis());
        if (section.lastStep() == SimClock.NEVER) {
            // A cursor that was never set starts at the current step, so forcing never replays
            // history.
            section.setLastStep(SimClock.stepIndex(now, settings.stepMillis()));
        }
        // Negative counts become zero. The return value is the steps requested, not handlers
        // completed.
        int count = Math.max(0, steps);
        run(store, server, pipeline, now, settings, failures, section.lastStep() + 1, count);
        return count;
    }

    private static void run(EconomyStore store, MinecraftServer server, SimPipeline pipeline,
                            long now, Settings settings,
                            BiConsumer<String, RuntimeException> failures,
                            long first, int count) {
        if (count <= 0) return;
        SimulationSection section = store.simulation();
        // The secret is read once per call and shared by every step in it.
        byte[] secret = section.secret();
        for (int index = 0; index < count; index++) {
            long step = first + index;
            // The empty handler name is replaced per handler by SimPipeline. Steps later than now
            // still get their deadline clamped to now.
            SimContext context = new SimContext(store, server, secret, "", step,
                    settings.stepMillis(), now, settings.autonomous());
            // The cursor advances right after each step's own pipeline run.
            store.ledger().runAt(context.deadlineTime(), () -> pipeline.run(context, failures));
            // Handler failures are caught inside the pipeline, so the cursor advances past a step
            // even if some handlers failed.
            section.setLastStep(step);
        }
    }

    /** Persisted cursor from a different interval is converted to the requested clock domain. */
    public static long behind(SimulationSection section, long now, long stepMillis) {
        long last = SimClock.rebase(section.lastStep(), section.stepMillis(), stepMillis);
        // A never-run cursor reports zero. Example: 1000 ms steps, now 25500, cursor 20 gives 5.
        return last < 0 ? 0 : Math.max(0, SimClock.stepIndex(now, stepMillis) - last);
    }
}

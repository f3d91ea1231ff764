package za.co.weldedor.neroeconomy.simulation;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.platform.Services;
import za.co.weldedor.neroeconomy.telemetry.NeroEconomyTelemetry;

/**
 * Server-side driver for the time-step simulation. Owns the single {@link SimPipeline} and the
 * settings parsed from {@link EconomyConfig}; the actual catch-up loop lives in {@link SimRunner}.
 */
public final class Simulation {

    /** The seam everything plugs into. Handlers register against it. */
    public static final SimPipeline PIPELINE = new SimPipeline();

    /** The fast-sim step length, used only when {@code debugFastSim} is honoured. */
    private static final long FAST_STEP_MILLIS = 1_000L;
    private static final long MILLIS_PER_MINUTE = 60_000L;

    // Latch so the warning about an ignored debugFastSim outside a development environment is
    // logged only once until reset() clears it.
    private static final AtomicBoolean FAST_SIM_WARNED = new AtomicBoolean();

    static {
        // Registered in the static initializer so the housekeeping handlers are on the pipeline
        // before any tick, forced step or status read can reach it through this class.
        Housekeeping.register(PIPELINE);
    }

    private Simulation() {
    }

    /** The live, resolved view of the current settings. */
    public record Status(long stepMillis, long lastStep, long behind, boolean fast, boolean autonomous) {

        /** Whether the world is behind enough to need a batched catch-up on the next tick. */
        public boolean catchingUp() {
            // A lag of a single step is ordinary; only more than one counts as catching up.
            return behind > 1;
        }
    }

    /** The settings for the next sim tick, parsed fresh from {@link EconomyConfig}. */
    public static SimRunner.Settings settings() {
        int configuredStepMinutes = EconomyConfig.SIM_STEP_MINUTES.get();
        // Catch-up cap in configured-length steps, even when fast sim shortens the step; the cast
        // to long keeps the multiply out of int range. Example: 24 hours at 15-minute steps gives
        // 96; 1 hour at 90-minute steps gives 0, raised to 1.
        long catchUpMaxSteps = Math.max(1L,
                (long) EconomyConfig.SIM_CATCH_UP_MAX_HOURS.get() * 60L / configuredStepMinutes);
        // An int times a long is computed in long, so 15 minutes becomes 900000 ms without
        // overflow.
        return new SimRunner.Settings(fast() ? FAST_STEP_MILLIS : configuredStepMinutes * MILLIS_PER_MINUTE,
                catchUpMaxSteps, SimClock.DEFAULT_STEPS_PER_TICK, EconomyConfig.AUTONOMOUS_ECONOMY.get());
    }

    /**
     * The sole authority on whether the fast simulation is in effect. {@code debugFastSim} is
     * honoured only in a development environment — elsewhere it is ignored and warned about once.
     */
    private static boolean fast() {
        if (!EconomyConfig.DEBUG_FAST_SIM.get()) {
            return false;
        }
        if (Services.PLATFORM.isDevelopmentEnvironment()) {
            return true;
        }
        // compareAndSet lets exactly one caller win the latch, so concurrent ticks still log the
        // warning once.
        if (FAST_SIM_WARNED.compareAndSet(false, true)) {
            NeroEconomyCommon.LOGGER.warn("[NeroEconomy] debugFastSim is set but this is not a development "
                    + "environment; it is ignored and the simulation runs at simStepMinutes.");
        }
        return false;
    }

    /** One autonomous tick. A no-op while the server is null or the economy is frozen. */
    public static void tick(MinecraftServer server, long now) {
        if (server == null || EconomyHealth.frozen()) {
            return;
        }
        SimRunner.Progress progress = SimRunner.advance(EconomyStore.get(server), server, PIPELINE, now, settings(),
                Simulation::report);
        if (progress.skipped() > 0L) {
            NeroEconomyCommon.LOGGER.info("[NeroEconomy] The simulation was behind by more than "
                    + "simCatchUpMaxHours; {} steps were skipped and the rest are being replayed.",
                    progress.skipped());
        }
    }

    /** Operator lever: run {@code steps} simulation steps now, ahead of the clock. */
    public static int stepNow(MinecraftServer server, int steps) {
        if (server == null || EconomyHealth.frozen()) {
            return 0;
        }
        return SimRunner.force(EconomyStore.get(server), server, PIPELINE, NeroEconomyCommon.CURRENCY_PROVIDER.now(),
                settings(), steps, Simulation::report);
    }

    /** The live status read-out. */
    public static Status status(MinecraftServer server) {
        SimRunner.Settings settings = settings();
        SimulationSection section = EconomyStore.get(server).simulation();
        // Rebased from the stored step length so lastStep is reported in the same units as the
        // current stepMillis.
        long lastStep = SimClock.rebase(section.lastStep(), section.stepMillis(), settings.stepMillis());
        // A configured step is a whole number of minutes and never equals FAST_STEP_MILLIS, so an
        // ignored debugFastSim reports false here.
        return new Status(settings.stepMillis(), lastStep, SimRunner.behind(section,
                NeroEconomyCommon.CURRENCY_PROVIDER.now(), settings.stepMillis()),
                settings.stepMillis() == FAST_STEP_MILLIS && EconomyConfig.DEBUG_FAST_SIM.get(),
                settings.autonomous());
    }

    /** Clears the pipeline's handler failure reports and the fast-sim warning latch. */
    public static void reset() {
        PIPELINE.resetReports();
        FAST_SIM_WARNED.set(false);
    }

    /**
     * Logs a failed handler without the rest of the step failing with it, and feeds a handled
     * exception carrying only the handler name and the failure's class into telemetry.
     */
    private static void report(String kind, RuntimeException failure) {
        // Only the exception class is logged, not its message.
        NeroEconomyCommon.LOGGER.warn("[NeroEconomy] Simulation handler '{}' failed ({}); it is skipped "
                + "for this step and the rest of the step carries on.", kind, failure.getClass().getName());
        // Telemetry runs after logging, so the warning is written even if the SDK throws.
        try {
            // A fresh exception replaces the failure's own message, which may carry private data.
            NeroEconomyTelemetry.captureHandledException(
                    new IllegalStateException("Simulation handler failed: " + kind
                            + " (" + failure.getClass().getName() + ")"),
                    "sim_step");
        } catch (RuntimeException | LinkageError telemetryFailed) {
            // Telemetry is advisory: a faulty SDK must not take down the step it is reporting on.
        }
    }
}

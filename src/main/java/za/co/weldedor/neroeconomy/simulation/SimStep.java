package za.co.weldedor.neroeconomy.simulation;

/** One deterministic pipeline stage. */
public interface SimStep {
    String name();

    /** True only for deterministic maintenance that must run even when autonomous drift is disabled. */
    default boolean housekeeping() { return false; }

    /**
     * step equals context.step(), as passed in by SimPipeline.run.
     */
    void run(SimContext context, long step);
}

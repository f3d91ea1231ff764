package za.co.weldedor.neroeconomy.house;

import java.util.function.Function;

import za.co.weldedor.neroeconomy.simulation.SimContext;
import za.co.weldedor.neroeconomy.simulation.SimPipeline;
import za.co.weldedor.neroeconomy.simulation.SimStep;

/** Wires the Houses' deals into the shared simulation pipeline. */
public final class HouseDealsStep {

    /** The settling step (housekeeping). */
    public static final String SETTLE = "house_deals_settle";

    /** The deals themselves. */
    public static final String DEALS = "house_deals";

    private HouseDealsStep() {}

    /**
     * @param env resolves the step's environment for each run from its live context
     */
    public static void register(SimPipeline pipeline, Function<SimContext, HouseDealsEnv> env) {
        // Fails at registration rather than on the first run.
        if (pipeline == null || env == null) {
            throw new IllegalArgumentException("house deals step");
        }
        // Settling is registered before the deals.
        pipeline.register(new SimStep() {
            @Override
            public String name() {
                return SETTLE;
            }

            @Override
            public boolean housekeeping() {
                return true;
            }

            @Override
            public void run(SimContext context, long step) {
                // The env is resolved on every run, so reloaded bounties or changed settings reach
                // the next step without registering again.
                HouseDeals.settle(context, env.apply(context));
            }
        });
        pipeline.register(new SimStep() {
            @Override
            public String name() {
                return DEALS;
            }

            @Override
            public void run(SimContext context, long step) {
                // The Report is not used here; the deals act through the store.
                HouseDeals.step(context, env.apply(context));
            }
        });
    }
}

package za.co.weldedor.neroeconomy.trade;

import java.util.function.Function;

import za.co.weldedor.neroeconomy.rules.RulesSection;
import za.co.weldedor.neroeconomy.simulation.SimContext;
import za.co.weldedor.neroeconomy.simulation.SimPipeline;
import za.co.weldedor.neroeconomy.simulation.SimStep;

/**
 * Trading's simulation steps: two housekeeping passes, the lapsing of
 * deadlines and the running of rules.
 */
public final class TradingSteps {

    private TradingSteps() {
    }

    public static void register(SimPipeline pipeline, Function<SimContext, TradeEnv> env) {
        // Null arguments are rejected here. Expiry is registered before AutoTrade.
        if (pipeline == null || env == null) {
            throw new IllegalArgumentException("trading steps");
        }
        pipeline.register(new Expiry(env));
        pipeline.register(new AutoTrade(env));
    }

    private abstract static class Handler implements SimStep {
        private final String name;
        final Function<SimContext, TradeEnv> env;

        Handler(String name, Function<SimContext, TradeEnv> env) {
            this.name = name;
            this.env = env;
        }

        @Override
        public final String name() {
            return name;
        }

        /**
         * Both trading steps report themselves as housekeeping.
         */
        @Override
        public final boolean housekeeping() {
            return true;
        }
    }

    /** Lapse deadlines on the order book and the offer book. */
    private static final class Expiry extends Handler {

        Expiry(Function<SimContext, TradeEnv> env) {
            super("trade_expiry", env);
        }

        @Override
        public void run(SimContext context, long step) {
            var trade = env.apply(context);
            // Both books lapse against the context's deadline time, not the ledger clock.
            context.store().book().expire(trade, context.deadlineTime());
            context.store().offers().expire(trade, context.deadlineTime());
        }
    }

    /** Run standing trade rules. */
    private static final class AutoTrade extends Handler {

        AutoTrade(Function<SimContext, TradeEnv> env) {
            super("auto_trade", env);
        }

        @Override
        public void run(SimContext context, long step) {
            RulesSection rules = context.store().rules();
            // Nothing to evaluate when no rule exists.
            if (rules.size() == 0) {
                return;
            }
            // Stored day values are purged against the ledger clock, then every rule is queued,
            // not only those already pending.
            rules.purgeDayValues(context.store().ledger().now());
            rules.enqueueAll();
            // A negative tick value, derived from the step, is passed in place of a server tick.
            rules.evaluatePending(env.apply(context), -1L - step);
        }
    }
}

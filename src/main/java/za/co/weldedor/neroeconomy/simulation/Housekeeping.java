/*
 * Defines three maintenance handlers for the simulation pipeline. Each one reports itself as
 * housekeeping, so SimPipeline still runs it when autonomous drift is off. register installs them
 * in a fixed order: reserve top-up, day rollover, then expiry. Each takes its economy time from
 * the context's deadline time rather than the raw step time.
 */
package za.co.weldedor.neroeconomy.simulation;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroeconomy.api.MarketShocks;
import za.co.weldedor.neroeconomy.data.LedgerExportFiles;
import za.co.weldedor.neroeconomy.economy.EconomySavedData;
import za.co.weldedor.neroeconomy.shop.ShopSweep;

/** Deterministic ledger maintenance handlers kept separate from autonomous market drift. */
public final class Housekeeping {
    private Housekeeping() {}

    /**
     * Fixes the handler's name and housekeeping flag as final, so the anonymous subclasses only
     * supply run.
     */
    private abstract static class Handler implements SimStep {
        private final String name;

        Handler(String name) {
            this.name = name;
        }

        @Override
        public final String name() {
            return name;
        }

        @Override
        public final boolean housekeeping() {
            return true;
        }
    }

    public static final SimStep RESERVE = new Handler("reserve_top_up") {
        @Override
        public void run(SimContext context, long step) {
            context.ledger().topUpReserve(EconomySavedData.economyDay(context.deadlineTime()));
        }
    };

    public static final SimStep DAY = new Handler("day_rollover") {
        @Override
        public void run(SimContext context, long step) {
            long time = context.deadlineTime();
            // The start of the step can be later than the deadline when now clamps it. Taking the
            // minimum keeps the comparison from seeing a day change in that case.
            long previous = Math.min(context.previousTime(), time);
            if (EconomySavedData.economyDay(time) == EconomySavedData.economyDay(previous)) return;
            context.ledger().purgeExpired(time);
            MinecraftServer server = context.server();
            if (server != null) {
                // Export-file expiry is checked against the wall clock, not simulation time.
                LedgerExportFiles.purgeExpired(server, System.currentTimeMillis());
            }
        }
    };

    public static final SimStep EXPIRY = new Handler("expiry") {
        @Override
        public void run(SimContext context, long step) {
            long time = context.deadlineTime();
            // Market expiry runs even without a server; the obligation tick, shop sweep and shock
            // purge need one.
            context.market().expire(time);

            MinecraftServer server = context.server();
            if (server == null) return;
            context.obligations().tick(server, time);
            ShopSweep.run(server);
            MarketShocks.purgeExpired();
        }
    };

    /** Install the fixed maintenance order. */
    public static void register(SimPipeline pipeline) {
        pipeline.register(RESERVE);
        pipeline.register(DAY);
        pipeline.register(EXPIRY);
    }
}

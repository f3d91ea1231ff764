/*
 * Server-side wiring for merchant houses. env and dealsEnv build fresh environments from server
 * data and config on every call. register adds the house step and the deals step to the simulation
 * pipeline, and each produces null when the context has no server. tick requotes dirty houses,
 * while DELIVERY and eraseFor route goods and player erasure into the store's house section.
 */
package za.co.weldedor.neroeconomy.house;

import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.api.SystemAccountId;
import za.co.weldedor.neroeconomy.commodity.CommodityData;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.goods.Lot;
import za.co.weldedor.neroeconomy.obligation.AuctionTerms;
import za.co.weldedor.neroeconomy.simulation.SimPipeline;
import za.co.weldedor.neroeconomy.trade.SystemDelivery;
import za.co.weldedor.neroeconomy.trade.Trading;

public final class Houses {
   public static final int REQUOTES_PER_TICK = 8;

   private Houses() {
   }

   public static HouseEnv env(MinecraftServer server, EconomyStore store) {
      // The guard delegates to CommodityData.buyOffAt with the same server.
      return new HouseEnv(CommodityData.forServer(server), HouseData.forServer(server), Trading.env(store), HouseSettings.fromConfig(), (quotes) -> CommodityData.buyOffAt(server, quotes));
   }

   public static HouseDealsEnv dealsEnv(MinecraftServer server, EconomyStore store) {
      String destination = "";

      try {
         GlobalPos spawn = server.getRespawnData().globalPos();
         // The destination format is dimension|x|y|z of the respawn point.
         destination = spawn.dimension().identifier() + "|" + spawn.pos().getX() + "|" + spawn.pos().getY() + "|" + spawn.pos().getZ();
      } catch (RuntimeException ignored) {
         // No usable spawn point: the destination stays empty.
      }

      return new HouseDealsEnv(env(server, store), AuctionTerms.fromConfig(), HouseDealSettings.fromConfig(), BountyData.forServer(server), destination);
   }

   public static void register(SimPipeline pipeline) {
      pipeline.register(new HouseStep((context) -> {
         MinecraftServer server = context.server();
         return server == null ? null : env(server, context.store());
      }));
      HouseDealsStep.register(pipeline, (context) -> {
         MinecraftServer server = context.server();
         return server == null ? null : dealsEnv(server, context.store());
      });
   }

   /**
    * Handles only house system accounts; goods arrive through the house section of the running
    * server's store, and nothing happens when no server is available.
    */
   public static final SystemDelivery DELIVERY = new SystemDelivery() {
      public boolean handles(SystemAccountId account) {
         return account != null && account.isHouse();
      }

      public void deliver(SystemAccountId account, Lot lot) {
         MinecraftServer server = NeroEconomyCommon.CURRENCY_PROVIDER.serverOrNull();
         if (server != null) {
            try {
               EconomyStore.get(server).houses().deliver(account, lot);
            } catch (RuntimeException failure) {
               // Only the exception class name is logged; the failure does not propagate to the
               // caller.
               NeroEconomyCommon.LOGGER.warn("[NeroEconomy] Goods owed to a Merchant House could not be booked ({}).", failure.getClass().getName());
            }

         }
      }
   };

   public static void tick(MinecraftServer server) {
      // Nothing is requoted when the economy is frozen or the autonomous economy is off.
      if (server != null && !EconomyHealth.frozen() && EconomyConfig.AUTONOMOUS_ECONOMY.get()) {
         EconomyStore store = EconomyStore.get(server);
         HouseSection houses = store.houses();
         if (houses.hasDirty()) {
            // REQUOTES_PER_TICK is passed as the batch size, and requoting is skipped when nothing
            // is dirty.
            houses.requoteDirty(env(server, store), REQUOTES_PER_TICK);
         }

      }
   }

   public static void eraseFor(MinecraftServer server, UUID player) {
      if (server != null && player != null) {
         EconomyStore store = EconomyStore.get(server);
         // The house section forgets the player before the store's general erasure step runs.
         store.houses().forgetPlayer(player);
         EconomyStore.afterErasure(server, player);
      }
   }
}

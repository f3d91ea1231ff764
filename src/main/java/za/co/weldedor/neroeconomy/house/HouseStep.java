/*
 * Simulation step that advances the merchant houses. Each run builds a HouseEnv from the context,
 * and a null env skips the run. Otherwise the store's house section steps with the economy day of
 * the context's deadline time and the step length in milliseconds.
 */
package za.co.weldedor.neroeconomy.house;

import java.util.function.Function;

import za.co.weldedor.neroeconomy.economy.EconomySavedData;
import za.co.weldedor.neroeconomy.simulation.SimContext;
import za.co.weldedor.neroeconomy.simulation.SimStep;

public final class HouseStep implements SimStep {
   public static final String NAME = "merchant_houses";
   private final Function<SimContext, HouseEnv> env;

   public HouseStep(Function<SimContext, HouseEnv> env) {
      if (env == null) {
         throw new IllegalArgumentException("house step");
      } else {
         this.env = env;
      }
   }

   public String name() {
      return "merchant_houses";
   }

   public void run(SimContext context, long step) {
      HouseEnv houses = this.env.apply(context);
      if (houses != null) {
         context.store().houses().step(houses, EconomySavedData.economyDay(context.deadlineTime()), context.stepMillis());
      }
   }
}

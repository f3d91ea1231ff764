/*
 * Bundles what a house simulation pass needs: the commodity and house registries, the trade
 * environment, house settings and a guard check. Commodities, houses and trade are required;
 * missing settings fall back to HouseSettings.DEFAULTS and a missing guard falls back to
 * GuardCheck.NONE.
 */
package za.co.weldedor.neroeconomy.house;

import java.util.Set;

import za.co.weldedor.neroeconomy.commodity.CommodityRegistry;
import za.co.weldedor.neroeconomy.guard.ArbitrageGuard;
import za.co.weldedor.neroeconomy.trade.TradeEnv;

public record HouseEnv(CommodityRegistry commodities, HouseRegistry houses, TradeEnv trade, HouseSettings settings, HouseEnv.GuardCheck guard) {
   public HouseEnv(CommodityRegistry commodities, HouseRegistry houses, TradeEnv trade, HouseSettings settings, HouseEnv.GuardCheck guard) {
      if (commodities != null && houses != null && trade != null) {
         if (settings == null) {
            settings = HouseSettings.DEFAULTS;
         }

         if (guard == null) {
            guard = HouseEnv.GuardCheck.NONE;
         }

         this.commodities = commodities;
         this.houses = houses;
         this.trade = trade;
         this.settings = settings;
         this.guard = guard;
      } else {
         throw new IllegalArgumentException("house env");
      }
   }

   @FunctionalInterface
   public interface GuardCheck {
      /**
       * Returns an empty set for any quotes, so a missing guard never reports anything.
       */
      HouseEnv.GuardCheck NONE = (quotes) -> Set.of();

      Set<String> buyOff(ArbitrageGuard.Quotes quotes);
   }
}

/*
 * Holds the loaded house definitions keyed by id in id order, plus the problems found while
 * loading, and picks the house responsible for a commodity. build keeps the first definition for
 * each id and refuses further ones once MAX_HOUSES are held. It always ensures a general house
 * exists, so the fallback lookup in houseFor cannot come back empty.
 */
package za.co.weldedor.neroeconomy.house;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import za.co.weldedor.neroeconomy.commodity.CommodityDefinition;

public final class HouseRegistry {
   public static final int MAX_HOUSES = 64;
   private final Map<String, HouseDefinition> houses;
   private final List<HouseRegistry.Problem> problems;

   private HouseRegistry(Map<String, HouseDefinition> houses, List<HouseRegistry.Problem> problems) {
      this.houses = houses;
      this.problems = List.copyOf(problems);
   }

   public static HouseRegistry of(Collection<HouseDefinition> definitions) {
      return build(definitions, List.of());
   }

   static HouseRegistry build(Collection<HouseDefinition> definitions, List<HouseRegistry.Problem> found) {
      Map<String, HouseDefinition> byId = new TreeMap<>();
      List<HouseRegistry.Problem> problems = new ArrayList<>(found);
      if (definitions != null) {
         for(HouseDefinition house : definitions) {
            if (house != null) {
               // A later definition with a known id is reported under its own file, and the
               // earlier one stays.
               if (byId.containsKey(house.id())) {
                  problems.add(new HouseRegistry.Problem(house.file(), "duplicate_house"));
               } else if (byId.size() >= MAX_HOUSES) {
                  problems.add(new HouseRegistry.Problem(house.file(), "too_many_houses"));
               } else {
                  byId.put(house.id(), house);
               }
            }
         }
      }

      // A loaded general house is kept; otherwise the built-in one is added, even when the map
      // already holds MAX_HOUSES entries.
      byId.putIfAbsent("general", HouseDefinition.builtInGeneral());
      return new HouseRegistry(Collections.unmodifiableMap(byId), problems);
   }

   public static final HouseRegistry DEFAULT = of(List.of());

   public List<HouseDefinition> houses() {
      // Returns a fresh list in id order.
      return List.copyOf(this.houses.values());
   }

   public HouseDefinition get(String id) {
      return id == null ? null : this.houses.get(id);
   }

   public List<HouseRegistry.Problem> problems() {
      return this.problems;
   }

   public HouseDefinition houseFor(CommodityDefinition commodity) {
      if (commodity == null) {
         return this.houses.get("general");
      } else {
         // The lookup order is the exact id, then the first house in id order listing the
         // commodity's house in trades, then the first listing its sector, then general.
         HouseDefinition named = this.houses.get(commodity.house());
         if (named != null) {
            return named;
         } else {
            for(HouseDefinition house : this.houses.values()) {
               if (house.trades().contains(commodity.house())) {
                  return house;
               }
            }

            // An empty sector skips the sector search.
            if (!commodity.sector().isEmpty()) {
               for(HouseDefinition house : this.houses.values()) {
                  if (house.sectors().contains(commodity.sector())) {
                     return house;
                  }
               }
            }

            return this.houses.get("general");
         }
      }
   }

   public static record Problem(String file, String word) {
   }
}

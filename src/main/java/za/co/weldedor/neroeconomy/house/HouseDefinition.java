/*
 * Describes one merchant house, loaded from a data file or built in: its id, source file, name
 * key, the house ids and sectors it also serves, its working capital and its daily restock rate.
 * The constructor checks every field and throws IllegalArgumentException on the first bad one, so
 * any instance that exists holds values within the limits declared here. The factories and the
 * parser both build instances through that constructor.
 */
package za.co.weldedor.neroeconomy.house;

import java.util.List;
import java.util.regex.Pattern;

import za.co.weldedor.neroeconomy.commodity.CommodityDefinition;

public record HouseDefinition(String id, String file, String nameKey, List<String> trades, List<String> sectors, long workingCapital, double restockPerDay) {
   public static final long MAX_WORKING_CAPITAL = 1000000000L;
   public static final long DEFAULT_WORKING_CAPITAL = 5000L;
   public static final double MAX_RESTOCK_PER_DAY = 24.0D;
   public static final double DEFAULT_RESTOCK_PER_DAY = 1.0D;
   public static final int MAX_LIST = 64;
   public static final String BUILT_IN_FILE = "neroeconomy:built_in";
   /**
    * Name keys are 1 to 128 characters of lowercase letters, digits, underscore, dot or dash.
    */
   private static final Pattern KEY = Pattern.compile("[a-z0-9_.-]{1,128}");

   public HouseDefinition(String id, String file, String nameKey, List<String> trades, List<String> sectors, long workingCapital, double restockPerDay) {
      // Restock must be finite and within 0 to 24 per day.
      if (CommodityDefinition.validHouse(id) && CommodityDefinition.validId(file) && nameKey != null && KEY.matcher(nameKey).matches() && trades != null && sectors != null && trades.size() <= MAX_LIST && sectors.size() <= MAX_LIST && workingCapital >= 0L && workingCapital <= MAX_WORKING_CAPITAL && validRestock(restockPerDay)) {
         // The lists are copied before their entries are checked, so the stored lists are
         // immutable and are exactly the ones that passed; List.copyOf throws NullPointerException
         // on a null entry.
         trades = List.copyOf(trades);
         sectors = List.copyOf(sectors);

         for(String house : trades) {
            if (!CommodityDefinition.validHouse(house)) {
               throw new IllegalArgumentException("house trades");
            }
         }

         for(String sector : sectors) {
            if (!CommodityDefinition.validSector(sector)) {
               throw new IllegalArgumentException("house sectors");
            }
         }

         this.id = id;
         this.file = file;
         this.nameKey = nameKey;
         this.trades = trades;
         this.sectors = sectors;
         this.workingCapital = workingCapital;
         this.restockPerDay = restockPerDay;
      } else {
         throw new IllegalArgumentException("house definition");
      }
   }

   public static HouseDefinition builtInGeneral() {
      return new HouseDefinition("general", BUILT_IN_FILE, "house.neroeconomy.general", List.of(), List.of(), DEFAULT_WORKING_CAPITAL, DEFAULT_RESTOCK_PER_DAY);
   }

   public static HouseDefinition of(String id, long workingCapital) {
      // The name key follows the id, so of("miners", 0) gives house.neroeconomy.miners; an id the
      // house check refuses makes the constructor throw.
      return new HouseDefinition(id, BUILT_IN_FILE, "house.neroeconomy." + id, List.of(), List.of(), workingCapital, DEFAULT_RESTOCK_PER_DAY);
   }

   public static boolean validRestock(double value) {
      return Double.isFinite(value) && value >= 0.0D && value <= MAX_RESTOCK_PER_DAY;
   }
}

/*
 * Turns house JSON files into HouseDefinition objects and gathers them into a HouseRegistry.
 * registry sorts the files by name and runs parse on each one. parse returns a Parsed that holds a
 * definition, a short problem word, or neither when the file sets enabled to false. The private
 * readers accept only JSON values of the exact expected type and return null otherwise, and parse
 * turns that null into the matching problem word.
 */
package za.co.weldedor.neroeconomy.house;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import za.co.weldedor.neroeconomy.commodity.CommodityDefinition;

public final class HouseParser {
   /**
    * Any top-level key outside this set refuses the whole file as unknown_field.
    */
   private static final Set<String> FIELDS = Set.of("name", "trades", "sectors", "working_capital", "restock_per_day", "enabled");

   private HouseParser() {
   }

   private static HouseParser.Parsed refused(String problem) {
      return new HouseParser.Parsed(null, problem);
   }

   public static HouseParser.Parsed parse(String file, JsonElement json) {
      if (!CommodityDefinition.validId(file)) {
         return refused("bad_id");
      } else {
         // The house id is the text after the first colon, so file neroeconomy:miners yields id
         // miners.
         String id = file.substring(file.indexOf(':') + 1);
         if (!CommodityDefinition.validHouse(id)) {
            return refused("bad_house_id");
         } else if (json != null && json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();

            for(String key : object.keySet()) {
               if (!FIELDS.contains(key)) {
                  return refused("unknown_field");
               }
            }

            try {
               Boolean enabled = flag(object, "enabled");
               if (enabled == null) {
                  return refused("bad_enabled");
               } else if (!enabled) {
                  // A disabled file yields neither a house nor a problem, so registry skips it
                  // without recording anything.
                  return new HouseParser.Parsed(null, null);
               } else {
                  // The default name key is house.<namespace>.<id>, for example
                  // house.neroeconomy.miners.
                  String name = "house." + file.substring(0, file.indexOf(':')) + "." + id;
                  if (object.has("name")) {
                     name = string(object, "name");
                     // Only the length is checked here; a name with characters outside the key
                     // pattern passes, then the HouseDefinition constructor throws and the file is
                     // refused as unreadable.
                     if (name == null || name.isEmpty() || name.length() > 128) {
                        return refused("bad_name");
                     }
                  }

                  List<String> trades = list(object, "trades", CommodityDefinition::validHouse);
                  if (trades == null) {
                     return refused("bad_trades");
                  } else {
                     List<String> sectors = list(object, "sectors", CommodityDefinition::validSector);
                     if (sectors == null) {
                        return refused("bad_sectors");
                     } else {
                        long capital = HouseDefinition.DEFAULT_WORKING_CAPITAL;
                        if (object.has("working_capital")) {
                           Long value = whole(object, "working_capital");
                           if (value == null || value < 0L || value > HouseDefinition.MAX_WORKING_CAPITAL) {
                              return refused("bad_working_capital");
                           }

                           capital = value;
                        }

                        double restock = HouseDefinition.DEFAULT_RESTOCK_PER_DAY;
                        if (object.has("restock_per_day")) {
                           Double value = number(object, "restock_per_day");
                           if (value == null || !HouseDefinition.validRestock(value)) {
                              return refused("bad_restock_per_day");
                           }

                           restock = value;
                        }

                        return new HouseParser.Parsed(new HouseDefinition(id, file, name, trades, sectors, capital, restock), null);
                     }
                  }
               }
            } catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException malformed) {
               return refused("unreadable");
            }
         } else {
            return refused("not_an_object");
         }
      }
   }

   public static HouseRegistry registry(Map<String, JsonElement> files) {
      List<HouseDefinition> houses = new ArrayList<>();
      List<HouseRegistry.Problem> problems = new ArrayList<>();
      if (files != null) {
         // Copying into a TreeMap orders the files by name, so when two files share an id, such as
         // a:miners and b:miners, the first in that order is kept and HouseRegistry.build reports
         // the other as duplicate_house.
         for(Map.Entry<String, JsonElement> file : new TreeMap<>(files).entrySet()) {
            HouseParser.Parsed parsed = parse(file.getKey(), file.getValue());
            if (parsed.ok()) {
               houses.add(parsed.house());
            } else if (parsed.problem() != null) {
               problems.add(new HouseRegistry.Problem(file.getKey(), parsed.problem()));
            }
         }
      }

      return HouseRegistry.build(houses, problems);
   }

   private static String string(JsonObject object, String field) {
      JsonElement value = object.get(field);
      return value instanceof JsonPrimitive primitive && primitive.isString() ? primitive.getAsString() : null;
   }

   /**
    * Only JSON numbers count; a string such as "5", or a value that converts to an infinite
    * double, gives null.
    */
   private static Double number(JsonObject object, String field) {
      JsonElement value = object.get(field);
      if (value instanceof JsonPrimitive primitive && primitive.isNumber()) {
         double number = primitive.getAsDouble();
         return Double.isFinite(number) ? number : null;
      } else {
         return null;
      }
   }

   private static Long whole(JsonObject object, String field) {
      Double number = number(object, field);
      // Accepts only whole values within 9e15, below the point where doubles stop holding every
      // integer exactly: 5000.0 gives 5000, while 5000.5 gives null.
      return number != null && number == Math.rint(number) && !(Math.abs(number) > 9.0E15D) ? number.longValue() : null;
   }

   private static Boolean flag(JsonObject object, String field) {
      // An absent flag counts as true; a present non-boolean gives null, which parse reports as
      // bad_enabled.
      if (!object.has(field)) {
         return true;
      } else {
         JsonElement value = object.get(field);
         return value instanceof JsonPrimitive primitive && primitive.isBoolean() ? primitive.getAsBoolean() : null;
      }
   }

   private static List<String> list(JsonObject object, String field, Predicate<String> valid) {
      if (!object.has(field)) {
         return List.of();
      } else {
         JsonElement value = object.get(field);
         // More than MAX_LIST entries, a non-array, a non-string entry or an entry the predicate
         // refuses makes the whole list null.
         if (value instanceof JsonArray array && array.size() <= HouseDefinition.MAX_LIST) {
            List<String> out = new ArrayList<>();

            for(JsonElement element : array) {
               if (!(element instanceof JsonPrimitive primitive) || !primitive.isString()) {
                  return null;
               }

               String id = primitive.getAsString();
               if (!valid.test(id)) {
                  return null;
               }

               // Repeats are dropped and the first occurrence is kept, so [a, b, a] becomes [a,
               // b].
               if (!out.contains(id)) {
                  out.add(id);
               }
            }

            return out;
         } else {
            return null;
         }
      }
   }

   /**
    * ok is true only when a definition is present; problem is set only on refusal.
    */
   public static record Parsed(HouseDefinition house, String problem) {
      public boolean ok() {
         return this.house != null;
      }
   }
}

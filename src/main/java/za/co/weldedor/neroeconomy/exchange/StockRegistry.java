package za.co.weldedor.neroeconomy.exchange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What can be listed, by ticker.
 */
public interface StockRegistry {

    /**
     * Both the parser and of() enforce this cap.
     */
    int MAX_LISTED = 64;

    List<StockDefinition> stocks();

    /** Null for a ticker this registry does not list. */
    StockDefinition get(String id);

    /** False for the fail-closed registry. */
    default boolean available() {
        return true;
    }

    /** No listings. */
    StockRegistry EMPTY = of(List.of());

    /**
     * The fail-closed registry: it lists nothing and reports itself unavailable.
     */
    StockRegistry UNAVAILABLE = new StockRegistry() {
        @Override
        public List<StockDefinition> stocks() {
            return List.of();
        }

        @Override
        public StockDefinition get(String id) {
            return null;
        }

        @Override
        public boolean available() {
            return false;
        }
    };

    /**
     * Builds a registry from the enabled definitions, keeping the last one per id, sorted by id
     * and capped at {@link #MAX_LISTED}.
     */
    static StockRegistry of(Collection<StockDefinition> definitions) {
        // put overwrites earlier entries, so the last definition for a repeated id wins. Null and
        // disabled entries are skipped.
        Map<String, StockDefinition> byId = new LinkedHashMap<>();
        if (definitions != null) {
            for (StockDefinition definition : definitions) {
                if (definition == null || !definition.enabled()) {
                    continue;
                }
                byId.put(definition.id(), definition);
            }
        }

        List<StockDefinition> sorted = new ArrayList<>(byId.values());
        // Sorting happens before capping, so the kept listings are the first 64 ids regardless of
        // input order.
        sorted.sort(Comparator.comparing(StockDefinition::id));

        // The result is an unmodifiable copy, detached from the working list.
        List<StockDefinition> listed = List.copyOf(sorted.size() > MAX_LISTED
                ? sorted.subList(0, MAX_LISTED)
                : sorted);

        Map<String, StockDefinition> index = new LinkedHashMap<>();
        for (StockDefinition definition : listed) {
            index.put(definition.id(), definition);
        }

        return new StockRegistry() {
            @Override
            public List<StockDefinition> stocks() {
                return listed;
            }

            @Override
            public StockDefinition get(String id) {
                // A null id always yields null.
                return id == null ? null : index.get(id);
            }
        };
    }
}

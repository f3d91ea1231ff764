// Stand-in for za.co.weldedor.nerolandcore.map.MapCard: a marker's detail card pointing at a Link section with parameters.
package za.co.weldedor.nerolandcore.map;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapCard {
    private final String module;
    private final String section;
    private final Map<String, String> params;

    private MapCard(String module, String section, Map<String, String> params) {
        this.module = module;
        this.section = section;
        this.params = params;
    }

    public static MapCard of(String module, String section) {
        return new MapCard(module, section, Map.of());
    }

    /** A copy with one more parameter. */
    public MapCard withParam(String key, String value) {
        Map<String, String> more = new LinkedHashMap<>(params);
        more.put(key, value);
        return new MapCard(module, section, Map.copyOf(more));
    }

    @Override
    public String toString() {
        return module + ":" + section + (params.isEmpty() ? "" : new java.util.TreeMap<>(params).toString());
    }
}

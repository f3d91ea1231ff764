// Stand-in for za.co.weldedor.nerolandcore.map.MapLayerRegistry: registered map-layer providers, queried per map view.
package za.co.weldedor.nerolandcore.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class MapLayerRegistry {
    /** Most markers one view takes from one layer; a hidden layer counts as full. */
    static final int MAX_MARKERS_PER_LAYER = 256;
    private static final List<MapLayerProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    protected MapLayerRegistry() {}

    public static void register(MapLayerProvider provider) {
        PROVIDERS.add(provider);
    }

    /**
     * Host: the markers of the shown layers (all when null) for this view, in provider order; markers
     * of undeclared or hidden layers are dropped.
     */
    public static List<MapMarker> view(MapViewer viewer, ResourceKey<Level> dimension, MapBounds bounds, Set<Identifier> shown) {
        List<MapMarker> markers = new ArrayList<>();
        Map<Identifier, Integer> counts = new HashMap<>();
        for (MapLayerProvider provider : PROVIDERS) {
            Set<Identifier> layers = new HashSet<>();
            provider.layers().stream().map(MapLayerInfo::id).filter(id -> shown == null || shown.contains(id)).forEach(layers::add);
            if (layers.isEmpty()) {
                continue;
            }
            provider.query(viewer, dimension, bounds, new MapLayerSink() {
                @Override
                public boolean isFull(Identifier layer) {
                    return !layers.contains(layer) || counts.getOrDefault(layer, 0) >= MAX_MARKERS_PER_LAYER;
                }

                @Override
                public void marker(MapMarker marker) {
                    if (marker != null && !isFull(marker.layer)) {
                        counts.merge(marker.layer, 1, Integer::sum);
                        markers.add(marker);
                    }
                }
            });
        }
        return markers;
    }
}

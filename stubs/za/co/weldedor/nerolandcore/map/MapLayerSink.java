// Stand-in for za.co.weldedor.nerolandcore.map.MapLayerSink: collects a provider's markers for one view, capped per layer.
package za.co.weldedor.nerolandcore.map;

import net.minecraft.resources.Identifier;

public interface MapLayerSink {
    boolean isFull(Identifier layer);

    void marker(MapMarker marker);
}

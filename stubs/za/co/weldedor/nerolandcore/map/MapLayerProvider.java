// Stand-in for za.co.weldedor.nerolandcore.map.MapLayerProvider: a mod's map layers and their markers (the mod implements it).
package za.co.weldedor.nerolandcore.map;

import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface MapLayerProvider {
    String modId();

    List<MapLayerInfo> layers();

    void query(MapViewer viewer, ResourceKey<Level> dimension, MapBounds bounds, MapLayerSink sink);
}

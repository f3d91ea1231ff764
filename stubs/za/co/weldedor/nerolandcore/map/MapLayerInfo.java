// Stand-in for za.co.weldedor.nerolandcore.map.MapLayerInfo: a layer a provider offers (id, name key, icon, scope).
package za.co.weldedor.nerolandcore.map;

import net.minecraft.resources.Identifier;

public record MapLayerInfo(Identifier id, String nameKey, Identifier icon, MapScope scope) {
    public static MapLayerInfo of(Identifier id, String nameKey, Identifier icon, MapScope scope) {
        return new MapLayerInfo(id, nameKey, icon, scope);
    }
}

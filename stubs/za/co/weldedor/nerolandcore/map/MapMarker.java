// Stand-in for za.co.weldedor.nerolandcore.map.MapMarker: one map pin (id, layer, dimension, position, label, card).
package za.co.weldedor.nerolandcore.map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class MapMarker {
    private final String id;
    final Identifier layer;
    private final ResourceKey<Level> dimension;
    private final BlockPos pos;
    private final MapLabel label;
    private final MapCard card;

    private MapMarker(Builder builder) {
        this.id = builder.id;
        this.layer = builder.layer;
        this.dimension = builder.dimension;
        this.pos = builder.pos;
        this.label = builder.label;
        this.card = builder.card;
    }

    public static MapMarker.Builder builder(String id, Identifier layer, ResourceKey<Level> dimension, BlockPos pos) {
        return new Builder(id, layer, dimension, pos);
    }

    @Override
    public String toString() {
        return layer + " " + id + " " + (dimension == null ? null : dimension.identifier())
                + " (" + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + ")"
                + (label == null ? "" : " label=" + label) + (card == null ? "" : " card=" + card);
    }

    public static class Builder {
        private final String id;
        private final Identifier layer;
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private MapLabel label;
        private MapCard card;

        private Builder(String id, Identifier layer, ResourceKey<Level> dimension, BlockPos pos) {
            this.id = id;
            this.layer = layer;
            this.dimension = dimension;
            this.pos = pos;
        }

        public MapMarker.Builder label(MapLabel label) {
            this.label = label;
            return this;
        }

        public MapMarker.Builder card(MapCard card) {
            this.card = card;
            return this;
        }

        public MapMarker build() {
            return new MapMarker(this);
        }
    }
}

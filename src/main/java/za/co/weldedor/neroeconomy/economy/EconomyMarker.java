package za.co.weldedor.neroeconomy.economy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import za.co.weldedor.nerolandcore.data.SavedDataCompat;

/**
 * Marker recording that the economy store exists, together with the store
 * schema it was last marked with. Once set, {@code exists} is never cleared.
 */
public final class EconomyMarker extends SavedData {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("neroeconomy", "economy_marker");
    /**
     * Missing fields decode as false and 0, so data saved without a schema reads as schema 0.
     */
    static final Codec<EconomyMarker> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("exists", false).forGetter(marker -> marker.exists),
            Codec.INT.optionalFieldOf("schema", 0).forGetter(marker -> marker.schema)
    ).apply(instance, EconomyMarker::new));
    public static final SavedDataType<EconomyMarker> TYPE = SavedDataCompat.type(ID, EconomyMarker::new, CODEC);

    /** Whether the store has been marked as existing. */
    private boolean exists;
    /** The store schema recorded with the marker; never negative. */
    private int schema;

    /**
     * A fresh marker has exists false and schema 0. TYPE uses this constructor when there is no
     * saved data.
     */
    public EconomyMarker() {
    }

    private EconomyMarker(boolean exists, int schema) {
        this.exists = exists;
        // A negative schema in saved data is loaded as 0.
        this.schema = Math.max(0, schema);
    }

    public boolean exists() {
        return this.exists;
    }

    public int schema() {
        return this.schema;
    }

    /**
     * Marks the store as existing with the given schema. A repeat with the same
     * schema changes nothing; otherwise the marker is updated and made dirty.
     */
    public void markExists(int ledgerSchema) {
        // A repeat call with the same schema skips setDirty, so the data is not saved again for
        // nothing.
        if (this.exists && this.schema == ledgerSchema) {
            return;
        }
        this.exists = true;
        this.schema = ledgerSchema;
        this.setDirty();
    }
}

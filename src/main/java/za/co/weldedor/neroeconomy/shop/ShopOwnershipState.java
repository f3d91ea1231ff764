package za.co.weldedor.neroeconomy.shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedDataType;

import za.co.weldedor.neroeconomy.economy.EconomySection;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.nerolandcore.data.SavedDataCompat;

/**
 * Who owns each shop stall. One stall, one owner.
 *
 * <p>Keyed by {@code dimension|blockpos}; the position is the packed
 * {@link BlockPos#asLong()} value after the last separator.
 */
public final class ShopOwnershipState extends EconomySection {

    /**
     * Saved-data identifier for this section.
     */
    public static final Identifier ID = Identifier.fromNamespaceAndPath("neroeconomy", "shop_owners");

    public static final Codec<ShopOwnershipState> CODEC = codec();

    public static final SavedDataType<ShopOwnershipState> TYPE = SavedDataCompat.type(
            ID, ShopOwnershipState::new, CODEC);

    // position key -> owner. LinkedHashMap: an export lists stalls in the order claimed.
    private final Map<String, UUID> owners = new LinkedHashMap<>();
    // Stalls the owner has opened to outside trade — the stalls listed on maps.
    private final Set<String> listed = new LinkedHashSet<>();

    public static ShopOwnershipState get(MinecraftServer server) {
        return EconomyStore.get(server).shopOwners();
    }

    /** Erasure: release every stall a player owned. */
    public static void eraseFor(MinecraftServer server, UUID player) {
        // A null server or player does nothing, and the erasure hook is skipped as well.
        if (server == null || player == null) return;
        get(server).forgetPlayer(player);
        EconomyStore.afterErasure(server, player);
    }

    @Override
    public boolean isEmpty() {
        return owners.isEmpty();
    }

    /** Owner of the stall at this position, or {@code null} while it is unowned. */
    public UUID owner(ServerLevel level, BlockPos pos) {
        return owners.get(key(level, pos));
    }

    /** Record the owner of a position. */
    public void claim(ServerLevel level, BlockPos pos, UUID player) {
        if (player == null) return;
        final String key = key(level, pos);
        // A re-claimed stall opens closed: inheriting an earlier owner's listing
        // would publish a shop the new owner never opened to trade.
        final boolean unlisted = listed.remove(key);
        // put returns the previous owner, so the state is marked dirty on a first claim, on a
        // change of owner, or when a listing was dropped. A repeat claim by the same owner of an
        // unlisted stall writes nothing.
        if (!player.equals(owners.put(key, player)) || unlisted) setDirty();
    }

    /** Forget a position. */
    public void remove(ServerLevel level, BlockPos pos) {
        removeKey(key(level, pos));
    }

    /** Forget a position by its raw key. */
    public boolean removeKey(String key) {
        // Only a key that was owned is dirtied. Its listing goes with it, so every listed key
        // stays an owned key.
        if (owners.remove(key) == null) return false;
        listed.remove(key);
        setDirty();
        return true;
    }

    /**
     * Open or close a stall to outside trade. Only the owner's own stall can be
     * set; returns {@code false} when the player does not own it.
     */
    public boolean setListedOnMaps(String key, UUID player, boolean listedOnMaps) {
        if (key == null || player == null) return false;
        // An unowned key has a null owner, which never equals a player, so it cannot be listed.
        if (!player.equals(owners.get(key))) return false;
        // add and remove report whether the set changed, so only a real change is saved. The call
        // still returns true when the stall was already in the requested state.
        if (listedOnMaps ? listed.add(key) : listed.remove(key)) setDirty();
        return true;
    }

    public boolean listedOnMaps(String key) {
        return key != null && listed.contains(key);
    }

    /** Keys of the stalls open to outside trade. */
    public List<String> listedLocations() {
        return List.copyOf(listed);
    }

    /** Every owned stall's position key. */
    public List<String> locations() {
        return List.copyOf(owners.keySet());
    }

    public List<String> locationsOf(UUID player) {
        final List<String> out = new ArrayList<>();
        if (player == null) return out;
        owners.forEach((key, owner) -> {
            if (player.equals(owner)) out.add(key);
        });
        return out;
    }

    public void forgetPlayer(UUID player) {
        if (player == null) return;
        // removeIf on the entry set drops owners while iterating. The listing is removed in the
        // same pass so no orphaned listed key remains.
        final boolean changed = owners.entrySet().removeIf(e -> {
            if (!player.equals(e.getValue())) return false;
            listed.remove(e.getKey());
            return true;
        });
        if (changed) setDirty();
    }

    /**
     * A player's stalls, annotated with each one's listing state. The location
     * key is decoded into its dimension and coordinates for the reader.
     */
    public JsonArray exportFor(UUID player) {
        final JsonArray out = new JsonArray();
        owners.forEach((key, owner) -> {
            // Stored owners are never null, because claim and fromRows both reject them. A null
            // player therefore matches nothing and yields an empty array.
            if (!owner.equals(player)) return;
            final JsonObject row = describe(key);
            row.addProperty("listed_on_maps", listed.contains(key));
            out.add(row);
        });
        return out;
    }

    static JsonObject describe(String key) {
        final JsonObject out = new JsonObject();
        // Everything before the last '|' is the dimension, so a '|' inside the dimension part
        // stays in it. For example, "minecraft:overworld|0" gives dimension "minecraft:overworld"
        // and x, y and z of 0.
        final int bar = key.lastIndexOf('|');
        out.addProperty("dimension", bar < 0 ? key : key.substring(0, bar));
        // A key with no separator exports as a dimension equal to the whole key.
        if (bar < 0) return out;
        try {
            final long pos = Long.parseLong(key.substring(bar + 1));
            out.addProperty("x", BlockPos.getX(pos));
            out.addProperty("y", BlockPos.getY(pos));
            out.addProperty("z", BlockPos.getZ(pos));
        } catch (final NumberFormatException ignored) {
            // A corrupted position still exports, with the dimension only.
        }
        return out;
    }

    public static String key(ServerLevel level, BlockPos pos) {
        // The same BlockPos always packs to the same long, so the key is stable across saves.
        return level.dimension().identifier() + "|" + pos.asLong();
    }

    private record Row(String location, String owner, boolean listedOnMaps) {
        static final Codec<Row> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("location").forGetter(Row::location),
                Codec.STRING.fieldOf("owner").forGetter(Row::owner),
                Codec.BOOL.optionalFieldOf("listed_on_maps", false).forGetter(Row::listedOnMaps)
        ).apply(instance, Row::new));
    }

    private List<Row> rows() {
        return owners.entrySet().stream()
                .map(e -> new Row(e.getKey(), e.getValue().toString(), listed.contains(e.getKey())))
                .toList();
    }

    // An absent list loads as empty; a row with a bad owner id is dropped.
    private static Codec<ShopOwnershipState> codec() {
        // A missing "shops" list decodes as empty. The xmap result is a MapCodec, and .codec()
        // wraps it as a plain Codec.
        return Row.CODEC.listOf().optionalFieldOf("shops", List.of())
                .xmap(ShopOwnershipState::fromRows, ShopOwnershipState::rows)
                .codec();
    }

    private static ShopOwnershipState fromRows(List<Row> rows) {
        final ShopOwnershipState state = new ShopOwnershipState();
        for (final var row : rows) {
            try {
                state.owners.put(row.location(), UUID.fromString(row.owner()));
                // Listing is recorded only after the owner put succeeds, so a row with a bad id
                // loses its listing too.
                if (row.listedOnMaps()) state.listed.add(row.location());
            } catch (final IllegalArgumentException ignored) {
                // A row with a bad id is one lost association, not a lost save.
            }
        }
        return state;
    }
}

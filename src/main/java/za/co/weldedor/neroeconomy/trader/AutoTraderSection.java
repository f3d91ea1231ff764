package za.co.weldedor.neroeconomy.trader;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import za.co.weldedor.neroeconomy.economy.EconomySection;

/**
 * The Auto-Trader ownership registry: each trader's location key mapped to
 * its registered owner, persisted as a list of rows under {@code traders}.
 */
public final class AutoTraderSection extends EconomySection {
    /**
     * Persisted as a "traders" list of location/owner string rows. A missing field loads as an
     * empty registry.
     */
    public static final Codec<AutoTraderSection> CODEC = codec();

    /** Anti-spam bound, counted per owner. */
    public static final int MAX_PER_OWNER = 64;

    /** Total bound on registered traders. */
    public static final int MAX_ROWS = 65536;

    /**
     * Insertion-ordered, so listings follow registration order. A transfer via put keeps the key
     * in its original position.
     */
    private final Map<String, UUID> owners = new LinkedHashMap<>();

    @Override
    public synchronized boolean isEmpty() {
        return owners.isEmpty();
    }

    /** The registered owner of the trader at {@code keyed}, if any. */
    public synchronized UUID owner(String keyed) {
        return keyed == null ? null : owners.get(keyed);
    }

    /** How many traders {@code who} has registered. */
    public synchronized int count(UUID who) {
        int count = 0;
        // Scans every row, so each claim costs a pass over up to MAX_ROWS entries.
        for (UUID owner : owners.values()) if (owner.equals(who)) count++;
        return count;
    }

    /** Total registered traders. */
    public synchronized int size() {
        return owners.size();
    }

    /**
     * Register (or transfer) the trader at {@code keyed} to {@code who}.
     * @return whether the claim stood — {@code false} at a cap or on
     *     missing input.
     */
    public synchronized boolean claim(String keyed, UUID who) {
        if (keyed == null || keyed.isBlank() || who == null) return false;
        UUID current = owners.get(keyed);
        // A re-claim by the current owner succeeds without the cap checks and without marking the
        // section dirty.
        if (who.equals(current)) return true; // idempotent; no churn
        // The row cap applies only to a new key, because a transfer replaces an existing row and
        // cannot grow the map. The per-owner cap applies to transfers as well.
        if (count(who) >= MAX_PER_OWNER || (current == null && owners.size() >= MAX_ROWS)) {
            return false;
        }
        owners.put(keyed, who);
        setDirty();
        return true;
    }

    /**
     * Deregister the trader at {@code keyed}, whoever owns it.
     * @return whether a row was removed.
     */
    public synchronized boolean remove(String keyed) {
        if (keyed == null || owners.remove(keyed) == null) return false;
        setDirty();
        return true;
    }

    /**
     * Every registered trader location, copied with the lock held so callers
     * iterate the copy, never the live structure.
     */
    public synchronized List<String> locations() {
        // Immutable snapshot, so a caller may remove rows while walking it.
        return List.copyOf(owners.keySet());
    }

    /** One player's traders, in registration order — read path. */
    public synchronized List<String> locationsOf(UUID who) {
        List<String> out = new ArrayList<>();
        owners.forEach((keyed, owner) -> {
            if (owner.equals(who)) out.add(keyed);
        });
        return out;
    }

    /**
     * Forget every trader a player owns.
     *
     * @return the forgotten locations.
     */
    public synchronized List<String> forgetPlayer(UUID who) {
        if (who == null) return List.of();
        // Matches are gathered into their own list first, so removal never modifies the map during
        // its own forEach.
        List<String> orphaned = locationsOf(who);
        if (orphaned.isEmpty()) return orphaned;
        orphaned.forEach(owners::remove);
        setDirty();
        return orphaned;
    }

    /** The read-path manifest: a player's registered traders with location only. */
    public synchronized JsonArray exportFor(UUID who) {
        JsonArray out = new JsonArray();
        for (String keyed : locationsOf(who)) out.add(describe(keyed));
        return out;
    }

    /**
     * The store key split back into dimension and coordinates. A malformed
     * key stays representable in the listing: dimension-only, not a crash.
     */
    static JsonObject describe(String keyed) {
        JsonObject row = new JsonObject();
        // Splits at the last '|', so any '|' inside the dimension text stays with the dimension.
        int split = keyed.lastIndexOf('|');
        row.addProperty("dimension", split < 0 ? keyed : keyed.substring(0, split));
        if (split < 0) return row;
        // A non-numeric tail leaves a row holding only the dimension.
        try {
            long packed = Long.parseLong(keyed.substring(split + 1));
            // The tail is a packed block position: x in the top 26 bits, z in the next 26, y in
            // the low 12. Arithmetic shifts bring negatives back. For example, x=1, y=2, z=3 packs
            // to 274877919234 and decodes back to 1, 2, 3.
            row.addProperty("x", (int) (packed >> 38));
            row.addProperty("y", (int) (packed << 52 >> 52));
            row.addProperty("z", (int) (packed << 26 >> 38));
        } catch (NumberFormatException ignored) { // coordinates stay unset
        }
        return row;
    }

    private record Row(String location, String owner) {
        static final Codec<Row> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.STRING.fieldOf("location").forGetter(Row::location),
            Codec.STRING.fieldOf("owner").forGetter(Row::owner)).apply(inst, Row::new));
    }

    private synchronized List<Row> rows() {
        List<Row> out = new ArrayList<>(owners.size());
        // Owners are stored as UUID strings, and fromRows parses them back.
        owners.forEach((keyed, owner) -> out.add(new Row(keyed, owner.toString())));
        return out;
    }

    private static Codec<AutoTraderSection> codec() {
        return RecordCodecBuilder.create(inst -> inst.group(
            Row.CODEC.listOf().optionalFieldOf("traders", List.of()).forGetter(AutoTraderSection::rows)
        ).apply(inst, AutoTraderSection::fromRows));
    }

    private static AutoTraderSection fromRows(List<Row> rows) {
        AutoTraderSection section = new AutoTraderSection();
        for (Row row : rows) {
            // Loading enforces the row cap but not MAX_PER_OWNER. It writes the map directly, so a
            // load does not mark the section dirty. Blank locations are dropped, and a repeated
            // location keeps the later row's owner.
            if (row.location().isBlank() || section.owners.size() >= MAX_ROWS) continue;
            try {
                section.owners.put(row.location(), UUID.fromString(row.owner()));
            } catch (IllegalArgumentException ignored) { // unparsable owner: row skipped
            }
        }
        return section;
    }
}

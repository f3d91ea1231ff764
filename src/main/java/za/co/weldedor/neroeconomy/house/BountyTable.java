package za.co.weldedor.neroeconomy.house;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * The system bounties: HOSTILE MOBS to kill for named rewards.
 *
 * <p>Data, not code. Datapacks add {@code .json} files under {@code data/<namespace>/neroeconomy/bounties/},
 * each holding {@code bounties}: a list of {@code {entity, quantity, payout}}. Later packs add
 * bounties; a bounty for an entity another file already covers is kept once, from the
 * alphabetically first file — the numbers never merge.
 *
 * <p>The parser itself needs no Minecraft; the hostile gate needs the game and is applied through
 * {@link #filter} when the data is loaded. A mob whose type is not registered is skipped rather
 * than posted.
 */
public final class BountyTable {

    /* The invariants below are BACKSTOPS for the parser. */

    /** At most this many entries are kept (the first ones). */
    public static final int MAX_ENTRIES = 64;

    /** One bounty is one mob or a small pack. */
    public static final int MAX_QUANTITY = 64;

    /** The highest payout a bounty may carry. */
    public static final long MAX_PAYOUT = 10_000L;

    /**
     * A lowercase namespace:path id, for example "minecraft:zombie"; uppercase or a missing colon
     * fails.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");

    /** The named reward for hunting {@code quantity} of {@code entity}, on completion. */
    public record Entry(String entity, int quantity, long payout) {

        public Entry {
            // Any failed check throws, and read() turns that into "bad_entry", discarding the
            // whole file.
            if (entity == null
                    || !ID.matcher(entity).matches()
                    || entity.length() > 64
                    // Players are never a bounty target.
                    || "minecraft:player".equals(entity)
                    || quantity < 1
                    || quantity > MAX_QUANTITY
                    || payout < 1
                    || payout > MAX_PAYOUT) {
                throw new IllegalArgumentException("bounty entry");
            }
        }
    }

    /** One file that was skipped, and why. */
    public record Problem(String file, String word) {}

    /** The empty table (the safe fallback, and the default before data loads). */
    public static final BountyTable EMPTY = new BountyTable(List.of(), List.of());

    private final List<Entry> entries;
    private final List<Problem> problems;

    private BountyTable(List<Entry> entries, List<Problem> problems) {
        this.entries = List.copyOf(entries);
        this.problems = List.copyOf(problems);
    }

    /** A table holding these entries, up to {@link #MAX_ENTRIES}. */
    public static BountyTable of(List<Entry> entries) {
        // Keeps the first 64 in the given order; unlike parse(), there is no sorting and no
        // de-duplication.
        return new BountyTable(entries.subList(0, Math.min(entries.size(), MAX_ENTRIES)), List.of());
    }

    /** The entries, sorted by entity id when parsed (deterministic posting). */
    public List<Entry> entries() {
        return entries;
    }

    /** What was skipped, and why. */
    public List<Problem> problems() {
        return problems;
    }

    /** This table keeping only the entities the predicate allows. */
    public BountyTable filter(Predicate<String> allowed) {
        List<Entry> kept = new ArrayList<>();
        for (Entry entry : entries) {
            if (allowed.test(entry.entity())) {
                kept.add(entry);
            }
        }
        // Problems carry over unchanged, and filtering only removes entries, so the result stays
        // within MAX_ENTRIES.
        return new BountyTable(kept, problems);
    }

    // ─────────────────────────────────────────────────────────────────────────────────────────
    // Parsing — pure: file name → JSON, no Minecraft.

    /**
     * Build a table from the bounty files. A file that fails its format (or its strict keys) is
     * skipped as a whole and reported, never the table.
     */
    public static BountyTable parse(Map<String, JsonElement> files) {
        // Keyed by entity id, so each entity appears once and the values come out sorted by id.
        TreeMap<String, Entry> byEntity = new TreeMap<>();
        List<Problem> problems = new ArrayList<>();
        // Copying into a TreeMap orders the files by name, so "a:x" is read before "b:x" whatever
        // order the listing used. That is what makes "first file wins" deterministic.
        for (Map.Entry<String, JsonElement> file : new TreeMap<>(files).entrySet()) {
            String issue = read(file.getValue(), byEntity);
            if (issue != null) {
                problems.add(new Problem(file.getKey(), issue));
            }
        }
        List<Entry> result = new ArrayList<>(byEntity.values());
        // The cap is applied after de-duplication and sorting, so the 64 lowest entity ids are
        // kept.
        return new BountyTable(result.subList(0, Math.min(result.size(), MAX_ENTRIES)), problems);
    }

    private static final Set<String> FIELDS = Set.of("entity", "quantity", "payout");

    private static String read(JsonElement json, TreeMap<String, Entry> into) {
        if (json == null) {
            return "unreadable";
        }
        if (!json.isJsonObject()) {
            return "not_an_object";
        }
        JsonObject root = json.getAsJsonObject();
        // Strict keys: any top-level key other than "bounties" rejects the file.
        for (String key : root.keySet()) {
            if (!"bounties".equals(key)) {
                return "unknown_field";
            }
        }
        JsonElement list = root.get("bounties");
        if (list == null || !list.isJsonArray()) {
            return "no_bounties";
        }
        // Entries are staged locally, so a file that fails partway adds nothing to the table.
        List<Entry> read = new ArrayList<>();
        try { // getAs* and the Entry checks throw on bad values
            for (JsonElement element : list.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    return "bad_entry";
                }
                JsonObject entry = element.getAsJsonObject();
                for (String key : entry.keySet()) {
                    if (!FIELDS.contains(key)) {
                        return "unknown_field";
                    }
                }
                if (!entry.has("entity") || !entry.has("quantity") || !entry.has("payout")) {
                    return "missing_field";
                }
                read.add(new Entry(
                        entry.get("entity").getAsString(),
                        entry.get("quantity").getAsInt(),
                        entry.get("payout").getAsLong()));
            }
        } catch (RuntimeException invalid) {
            return "bad_entry"; // an unbuildable entry discards its file
        }
        // The first file to name an entity keeps it — in file-name order the numbers never merge.
        for (Entry entry : read) {
            // putIfAbsent also means a repeated entity within one file keeps its first entry.
            into.putIfAbsent(entry.entity(), entry);
        }
        // Null means the file was accepted.
        return null;
    }
}

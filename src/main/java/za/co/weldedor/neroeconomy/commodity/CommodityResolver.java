/*
 * Turns parsed commodity definitions into an immutable CommodityRegistry by checking each one
 * against a CommodityCatalog in two passes, items first and then tags, so a single item names a
 * commodity before any tag can claim it. Shared maps record which definition owns each item and
 * which items each commodity covers. Each rejected or skipped definition adds to the problem list,
 * the clash list, or the absent or disabled counts carried over from the parse report. The result
 * is a read-only view over snapshots of those maps plus a fresh LoadReport.
 */
package za.co.weldedor.neroeconomy.commodity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/** Resolves parsed commodity definitions against the item catalog. */
final class CommodityResolver {
    private CommodityResolver() {}

    /**
     * The entries array maps a definition's list position to the entry number used in problem
     * reports. When entries is null or too short, the list index itself is reported. Null
     * definitions are skipped without being counted.
     */
    static CommodityRegistry resolve(
            List<CommodityDefinition> definitions,
            CommodityCatalog catalog,
            CommodityRegistry.LoadReport parsed,
            int[] entries) {
        List<CommodityRegistry.Problem> problems = new ArrayList<>(parsed.problems());
        List<CommodityRegistry.Clash> clashes = new ArrayList<>(parsed.clashes());
        int absent = parsed.absent();
        int disabled = parsed.disabled();
        // The TreeMap keeps commodities sorted by key, so commodities() lists them in key order.
        // Item keys and tag keys share this map, so a tag keyed like an already registered item
        // counts as a duplicate.
        Map<String, CommodityDefinition> byKey = new TreeMap<>();
        // owner maps each claimed item to the definition that won it, and items maps a commodity
        // key to the items it covers.
        Map<String, CommodityDefinition> owner = new HashMap<>();
        Map<String, List<String>> items = new HashMap<>();
        // Caches catalog.modLoaded per compat mod, so each mod is asked only once per resolve.
        Map<String, Boolean> loaded = new HashMap<>();

        // Item definitions are resolved first so they take precedence over tag members.
        for (int pass = 0; pass < 2; pass++) {
            boolean tags = pass == 1;
            for (int index = 0; index < definitions.size(); index++) {
                CommodityDefinition definition = definitions.get(index);
                if (definition == null || definition.tag() != tags) {
                    continue;
                }
                int entry = entries != null && index < entries.length ? entries[index] : index;
                if (!definition.enabled()) {
                    disabled++;
                    continue;
                }
                String mod = definition.compatMod();
                if (mod != null && !loaded.computeIfAbsent(mod, catalog::modLoaded)) {
                    absent++;
                    continue;
                }
                // For compat-gated or optional definitions, a missing item or an empty tag counts
                // as absent instead of being reported as a problem.
                boolean lenient = mod != null || !definition.required();
                // The cap is checked before the duplicate test. Once MAX_COMMODITIES keys are
                // registered, every later enabled definition, duplicate or not, is reported as
                // too_many_commodities.
                if (byKey.size() >= CommodityRegistry.MAX_COMMODITIES) {
                    problems.add(new CommodityRegistry.Problem(definition.file(), entry, "too_many_commodities"));
                    continue;
                }
                CommodityDefinition earlier = byKey.get(definition.key());
                // When a second definition has the same key, the first one is kept, and both a
                // clash and a problem are recorded.
                if (earlier != null) {
                    clashes.add(new CommodityRegistry.Clash(
                            definition.key(), earlier.key(), earlier.file(), definition.key(), definition.file()));
                    problems.add(new CommodityRegistry.Problem(
                            definition.file(), entry, tags ? "duplicate_tag" : "duplicate_item"));
                    continue;
                }
                if (!tags) {
                    String item = definition.key();
                    if (!catalog.itemKnown(item)) {
                        if (lenient) {
                            absent++;
                        } else {
                            problems.add(new CommodityRegistry.Problem(definition.file(), entry, "unknown_item"));
                        }
                        continue;
                    }
                    // A non-null refusal from the catalog becomes the problem's reason code
                    // unchanged.
                    String refusal = catalog.refusal(item);
                    if (refusal != null) {
                        problems.add(new CommodityRegistry.Problem(definition.file(), entry, refusal));
                        continue;
                    }
                    byKey.put(item, definition);
                    owner.put(item, definition);
                    items.put(item, List.of(item));
                    continue;
                }
                // The TreeSet drops duplicate members and walks them in sorted order, so claims
                // and clashes are recorded in a stable order.
                TreeSet<String> members = new TreeSet<>(catalog.tagItems(definition.target()));
                if (members.isEmpty()) {
                    if (lenient) {
                        absent++;
                    } else {
                        problems.add(new CommodityRegistry.Problem(definition.file(), entry, "empty_tag"));
                    }
                    continue;
                }
                List<String> claimed = new ArrayList<>(members.size());
                boolean excluded = false;
                for (String member : members) {
                    if (catalog.refusal(member) != null) {
                        excluded = true;
                        continue;
                    }
                    // Members already owned by an item definition are skipped silently, since the
                    // item wins. Members owned by an earlier tag stay with that tag and log a
                    // clash. Example: item a is registered, then tag T1 {a,b} claims [b], then tag
                    // T2 {b,c} clashes on b and claims [c].
                    CommodityDefinition holder = owner.get(member);
                    if (holder == null) {
                        claimed.add(member);
                    } else if (holder.tag()) {
                        clashes.add(new CommodityRegistry.Clash(
                                member, holder.key(), holder.file(), definition.key(), definition.file()));
                    }
                }
                if (excluded) {
                    problems.add(new CommodityRegistry.Problem(definition.file(), entry, "members_excluded"));
                }
                // A tag left with nothing to claim is not registered. It counts as absent only
                // when no member was refused, because a refusal has already produced a
                // members_excluded problem.
                if (claimed.isEmpty()) {
                    if (!excluded) {
                        absent++;
                    }
                    continue;
                }
                byKey.put(definition.key(), definition);
                for (String member : claimed) {
                    owner.put(member, definition);
                }
                items.put(definition.key(), List.copyOf(claimed));
            }
        }

        List<CommodityDefinition> listed = List.copyOf(byKey.values());
        // The Map.copyOf snapshots are immutable and throw on a null lookup key, which is why the
        // accessors below check for null first.
        Map<String, CommodityDefinition> index = Map.copyOf(byKey);
        Map<String, CommodityDefinition> byItem = Map.copyOf(owner);
        Map<String, List<String>> covered = Map.copyOf(items);
        CommodityRegistry.LoadReport report = new CommodityRegistry.LoadReport(
                parsed.files(), parsed.gatedFiles(), absent, disabled, problems, clashes);
        return new CommodityRegistry() {
            @Override
            public List<CommodityDefinition> commodities() {
                return listed;
            }

            @Override
            public CommodityDefinition get(String key) {
                return key == null ? null : index.get(key);
            }

            @Override
            public CommodityDefinition forItem(String item) {
                return item == null ? null : byItem.get(item);
            }

            @Override
            public List<String> itemsOf(String key) {
                List<String> found = key == null ? null : covered.get(key);
                // An unknown key gives an empty list rather than null.
                return found == null ? List.of() : found;
            }

            @Override
            public CommodityRegistry.LoadReport report() {
                return report;
            }
        };
    }
}

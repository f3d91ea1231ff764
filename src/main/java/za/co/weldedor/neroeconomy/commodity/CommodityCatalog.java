package za.co.weldedor.neroeconomy.commodity;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/** Where a catalog gets what it knows: items, tags, refusals, and mods. */
public interface CommodityCatalog {

    /** A refusal reason: the item is the credit chip. */
    String CREDIT_CHIP = "credit_chip";
    /** A refusal reason: the item is tagged untradeable. */
    String UNTRADEABLE = "untradeable";
    /** A refusal reason: the never-commodity set, by exclusion or by its data tag. */
    String NEVER_COMMODITY = "never_commodity";

    /**
     * Whether a mod with this id is loaded.
     */
    boolean modLoaded(String modId);

    /** Whether the game knows the item. */
    boolean itemKnown(String itemId);

    /** The items currently in a tag; none for an unknown tag. */
    Collection<String> tagItems(String tagId);

    /** The refusal reason for the item, or {@code null} when it may be a commodity. */
    String refusal(String itemId);

    /** A catalog over fixed inputs. */
    static CommodityCatalog of(Set<String> mods, Set<String> items,
            Map<String, ? extends Collection<String>> tags, Set<String> never) {
        // The returned catalog reads the given collections on every call, so later changes to them
        // show through.
        return new CommodityCatalog() {
            @Override
            public boolean modLoaded(String modId) {
                return mods.contains(modId);
            }

            @Override
            public boolean itemKnown(String itemId) {
                if (items.contains(itemId)) {
                    return true;
                }
                // An item that appears only as a tag member still counts as known.
                for (Collection<String> members : tags.values()) {
                    if (members.contains(itemId)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public Collection<String> tagItems(String tagId) {
                Collection<String> members = tags.get(tagId);
                // An unknown tag answers an empty set, never null, so callers can iterate without
                // a check.
                return members == null ? Set.of() : members;
            }

            @Override
            public String refusal(String itemId) {
                // Only the never set refuses here; this catalog never answers CREDIT_CHIP or
                // UNTRADEABLE.
                return never.contains(itemId) ? NEVER_COMMODITY : null;
            }
        };
    }
}

package za.co.weldedor.neroeconomy.trade;

import java.util.Set;

/**
 * Trading's view of what is known about items.
 *
 * <p>Known asks whether an item id names an item; tradeable asks whether an
 * item may be traded. {@link #OPEN} reports every non-blank id known and
 * tradeable, and knows no tags.
 */
public interface ItemCatalog {

    /** True when the id names a known item. */
    boolean known(String itemId);

    /** True when an item may be traded. */
    boolean tradeable(String itemId);

    /** The tag ids ({@code namespace:path}) an item belongs to. */
    Set<String> tagsOf(String itemId);

    /** True when a tag id is a known item tag. */
    boolean tagKnown(String tagId);

    /** True when the item carries the tag. */
    default boolean inTag(String itemId, String tagId) {
        // A null tag returns false before tagsOf is asked.
        return tagId != null && tagsOf(itemId).contains(tagId);
    }

    /** The open catalog, used when no catalog is given. */
    ItemCatalog OPEN = new ItemCatalog() {
        @Override
        public boolean known(String itemId) {
            // Any non-blank id counts as known, and tradeable gives the same answer, so this
            // catalog never refuses a known item.
            return itemId != null && !itemId.isBlank();
        }

        @Override
        public boolean tradeable(String itemId) {
            return known(itemId);
        }

        @Override
        public Set<String> tagsOf(String itemId) {
            // With no tags, the default inTag is always false here, and tagKnown agrees.
            return Set.of();
        }

        @Override
        public boolean tagKnown(String tagId) {
            return false;
        }
    };
}

package za.co.weldedor.neroeconomy.hub;

/**
 * A screen that can be opened with a hub tab pre-selected and, for the houses
 * tab, an optional category filter.
 */
public interface HubAnchor {

    HubTab hubTab();

    /**
     * A pre-selected category for the houses tab, or {@code null} to land on
     * the default.
     */
    default String houseFilter() {
        // Screens without a category filter keep this and open the houses tab on its default.
        return null;
    }
}

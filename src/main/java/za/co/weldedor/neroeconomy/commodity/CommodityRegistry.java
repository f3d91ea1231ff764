package za.co.weldedor.neroeconomy.commodity;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import za.co.weldedor.neroeconomy.goods.Lot;

/**
 * The compiled commodity catalogue.
 *
 * <p>The catalogue is the trade table: which items the bank stocks, at what price,
 * and what each item counts as. {@link #EMPTY} is the empty catalogue, and
 * {@link #guarded} gives a view with buy-side and sell-side removals applied.
 *
 * <p>Keys are item ids {@code namespace:path} or tags {@code #namespace:path}.
 */
public interface CommodityRegistry {

    /** The size ceiling on the catalogue. */
    int MAX_COMMODITIES = 4_096;

    /** Every commodity. */
    List<CommodityDefinition> commodities();

    /** The commodity a key sets, or null. A tag is {@code #namespace:path}. */
    CommodityDefinition get(String key);

    /**
     * The commodity an item counts as, or null.
     *
     * @param item the item id
     */
    CommodityDefinition forItem(String item);

    /** The items a key resolves to. */
    List<String> itemsOf(String key);

    /**
     * The commodity a stack of goods counts as, or null. A lot that is not pristine
     * counts as no commodity.
     */
    default CommodityDefinition forLot(Lot lot) {
        // The lot is checked before the lookup, so a lot that is not pristine never reaches
        // forItem.
        return lot == null || !lot.pristine() ? null : forItem(lot.item());
    }

    /** True when the bank will sell this commodity to anyone, by itself. */
    default boolean npcSells(CommodityDefinition commodity) {
        // The commodity's own limits are checked first, then the guard's sell-side set.
        return commodity != null && commodity.npcSells() && !sellOff().contains(commodity.key());
    }

    /**
     * True when the bank will buy this commodity from anyone, by itself.
     *
     * <p>It buys at {@link CommodityDefinition#bid()}. A commodity is closed when
     * either daily limit is zero, when its bid is below 1, or when its key is in
     * {@link #buyOff()}.
     */
    default boolean npcBuys(CommodityDefinition commodity) {
        return commodity != null && commodity.npcBuys() && !buyOff().contains(commodity.key());
    }

    /**
     * The commodity keys auto-buy is turned off for. Empty unless guarded.
     *
     * @return an immutable view, never null
     */
    default Set<String> buyOff() {
        return Set.of();
    }

    /**
     * The commodity keys auto-sell is turned off for. Empty unless guarded.
     *
     * @return an immutable view, never null
     */
    default Set<String> sellOff() {
        return Set.of();
    }

    /** What it read, and what it refused. */
    LoadReport report();

    /**
     * Whether the bank is serving any stock at all. True of ordinary snapshots even
     * when every commodity is closed. Only {@link #UNAVAILABLE} answers false.
     */
    default boolean available() {
        return true;
    }

    /**
     * This snapshot with per-commodity buy-side and sell-side removals applied.
     *
     * <p>The original snapshot is never mutated: the guard answers each question from
     * fixed copies of the sets it was built with and delegates the rest.
     */
    default CommodityRegistry guarded(Set<String> buyOff, Set<String> sellOff) {
        CommodityRegistry base = this;
        // The sets are copied once, so later changes to the caller's sets never reach this guard.
        // Set.copyOf throws NullPointerException on a null set or a null element.
        Set<String> buys = Set.copyOf(buyOff);
        Set<String> sells = Set.copyOf(sellOff);
        return new CommodityRegistry() {
            @Override public List<CommodityDefinition> commodities() {
                return base.commodities();
            }

            @Override public CommodityDefinition get(String key) {
                return base.get(key);
            }

            @Override public CommodityDefinition forItem(String item) {
                return base.forItem(item);
            }

            @Override public List<String> itemsOf(String key) {
                return base.itemsOf(key);
            }

            // These sets replace the base's sets rather than adding to them, so guarding an
            // already guarded registry drops its earlier removals.
            @Override public Set<String> buyOff() {
                return buys;
            }

            @Override public Set<String> sellOff() {
                return sells;
            }

            @Override public LoadReport report() {
                return base.report();
            }

            // This is delegated so that a guarded UNAVAILABLE still answers false.
            @Override public boolean available() {
                return base.available();
            }
        };
    }

    /**
     * What was read, and what never reached the catalogue.
     *
     * @param files      data files read
     * @param gatedFiles {@code compat/<modid>/} files skipped because that mod is not
     *                   loaded. Not problems.
     * @param absent     entries skipped because their item is not registered
     * @param disabled   entries switched off with {@code enabled=false}
     * @param problems   entries refused for a reason worth reporting
     * @param clashes    items claimed by more than one key
     */
    record LoadReport(
            int files,
            int gatedFiles,
            int absent,
            int disabled,
            List<Problem> problems,
            List<Clash> clashes) {
        /** The empty report. */
        public static final LoadReport NONE = new LoadReport(0, 0, 0, 0, List.of(), List.of());

        public LoadReport {
            // The lists are copied so the report cannot change after construction. A null list or
            // null element throws NullPointerException.
            problems = List.copyOf(problems);
            clashes = List.copyOf(clashes);
        }
    }

    /**
     * An entry that never reached the catalogue.
     *
     * @param entry index in a {@code commodities} list, or -1 when the file as a
     *              whole was refused
     * @param word  the refusal keyword
     */
    record Problem(String file, int entry, String word) {
    }

    /**
     * An item two keys claimed: the key kept and the key dropped, each with its file.
     */
    record Clash(String item, String kept, String keptFile, String dropped, String droppedFile) {
    }

    /** The catalogue before anything loads: every query empty. */
    CommodityRegistry EMPTY = CommodityResolver.resolve(
            List.of(), CommodityCatalog.of(Set.of(), Set.of(), Map.of(), Set.of()),
            LoadReport.NONE, null);

    /**
     * A registry with no bank behind it at all: every query empty, and
     * {@link #available()} answers false. Unlike {@link #EMPTY}.
     */
    CommodityRegistry UNAVAILABLE = new CommodityRegistry() {
        @Override
        public List<CommodityDefinition> commodities() {
            return List.of();
        }

        @Override
        public CommodityDefinition get(String key) {
            return null;
        }

        @Override
        public CommodityDefinition forItem(String item) {
            return null;
        }

        @Override
        public List<String> itemsOf(String key) {
            return List.of();
        }

        @Override
        public CommodityRegistry.LoadReport report() {
            return CommodityRegistry.LoadReport.NONE;
        }

        @Override
        public boolean available() {
            // This is how callers tell a missing bank apart from a bank whose every commodity is
            // closed.
            return false;
        }
    };

    /**
     * A registry out of commodities already decided, still resolved against the
     * catalogue, with an empty report.
     */
    static CommodityRegistry of(
            Collection<CommodityDefinition> definitions, CommodityCatalog catalog) {
        // A null collection is read as no commodities, and a given one is copied before resolving.
        return CommodityResolver.resolve(
                definitions == null ? List.of() : List.copyOf(definitions), catalog, LoadReport.NONE, null);
    }
}

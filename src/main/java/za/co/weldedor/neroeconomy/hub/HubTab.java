package za.co.weldedor.neroeconomy.hub;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The hub's top tabs, each with its icon item id and whether it is built.
 */
public enum HubTab {
    /**
     * Declaration order is the display order and the ordinal used by byOrdinal. Reordering changes
     * both. Renaming a constant changes its id and every translation key built from it.
     */
    WALLET("neroeconomy:credit_chip", true),
    VAULT("minecraft:chest", true),
    MARKET("neroeconomy:trading_terminal", true),
    ORDERS("minecraft:writable_book", true),
    INVEST("neroeconomy:exchange_terminal", true),
    TRADE("minecraft:emerald", true),
    JOBS("minecraft:iron_pickaxe", true),
    AUCTIONS("minecraft:bell", true),
    SHOP("neroeconomy:player_shop", true),
    ADMIN("minecraft:command_block", true);

    private final String icon;
    private final boolean built;

    HubTab(final String icon, final boolean built) {
        this.icon = icon;
        this.built = built;
    }

    public String icon() {
        return this.icon;
    }

    public boolean built() {
        return this.built;
    }

    /**
     * ADMIN is the only tab hidden from non-admins.
     */
    public boolean adminOnly() {
        return this == ADMIN;
    }

    /** Whether a viewer with {@code admin} may see this tab at all. */
    public boolean visible(final boolean admin) {
        return admin || !this.adminOnly();
    }

    /** Stable lowercase id. */
    public String id() {
        // Locale.ROOT keeps ids identical under any default locale; some locales lowercase "I"
        // differently.
        return this.name().toLowerCase(Locale.ROOT);
    }

    /** Tab label translation key. */
    public String key() {
        return "gui.neroeconomy.hub.tab." + this.id();
    }

    public String tooltipKey() {
        return this.key() + ".tooltip";
    }

    /** Help text translation key. */
    public String helpKey() {
        return "gui.neroeconomy.hub.help." + this.id();
    }

    /** Inverse of {@link #id()} — null on unknown/missing. */
    public static HubTab parse(final String value) {
        if (value == null) return null;
        // Case and surrounding spaces are ignored, so " Wallet " parses to WALLET.
        final String wanted = value.trim().toLowerCase(Locale.ROOT);
        for (final HubTab tab : values()) {
            if (tab.id().equals(wanted)) return tab;
        }
        return null;
    }

    /** Ordinal lookup — null on out-of-range. */
    public static HubTab byOrdinal(final int ordinal) {
        final HubTab[] all = values();
        // Negative or too-large ordinals give null rather than throwing.
        return ordinal < 0 || ordinal >= all.length ? null : all[ordinal];
    }

    /** Tabs the viewer may see, in declaration order. */
    public static List<HubTab> visibleTabs(final boolean admin) {
        final List<HubTab> out = new ArrayList<>();
        for (final HubTab tab : values()) {
            if (tab.visible(admin)) out.add(tab);
        }
        return out;
    }
}

package za.co.weldedor.neroeconomy.link;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.nerolandcore.link.LinkAlert;
import za.co.weldedor.nerolandcore.link.LinkAlerts;

/**
 * Raises economy results into the message center. Each raise is narrow (one player, one kind)
 * and throttle-windowed per (player, kind) so a burst of events cannot spam a watcher.
 */
public final class EconomyAlerts {

    // 30s per (player, kind): a burst collapses to at most one alert per kind per window.
    private static final long MIN_INTERVAL_MS = 30_000L;
    /**
     * Above this size, allow() sweeps keys whose window has passed. Keys still inside their window
     * stay, so the map can exceed the cap.
     */
    private static final int MAX_TRACKED_KEYS = 256;

    public enum Kind {
        CONTRACT_FULFILLED("contract_fulfilled", "An economy job was fulfilled."),
        OUTBID("outbid", "You were outbid."),
        AUCTION_WON("auction_won", "You won an auction."),
        SHOP_SOLD_OUT("shop_sold_out", "A player shop sold out."),
        OFFER_RECEIVED("offer_received", "You received a trade offer."),
        OFFER_ACCEPTED("offer_accepted", "A trade offer you sent was accepted."),
        OFFER_EXPIRED("offer_expired", "A trade offer you sent expired and was returned to you."),
        RULE_PAUSED("rule_paused", "One of your auto-trade rules has paused."),
        RULE_FILLED("rule_filled", "One of your auto-trade rules is complete."),
        BOND_MATURED("bond_matured", "A Savings Bond matured and was paid into your balance."),
        DIVIDEND_PAID("dividend_paid", "Your shares paid a dividend."),
        STOCK_DELISTED("stock_delisted", "A company you held shares in left the exchange, and you were paid out."),
        ORDER_FILLED("order_filled", "One of your market orders was filled."),
        VAULT_FULL("vault_full", "Your vault is full. Take some items out before more can arrive.");

        private final String id;
        private final String text;

        Kind(String id, String text) {
            this.id = id;
            this.text = text;
        }

        public String id() {
            return id;
        }

        public String text() {
            return text;
        }

        /**
         * Returns null for an unknown id, and for a null id, since the comparison starts from the
         * non-null kind.id.
         */
        public static Kind byId(String id) {
            for (Kind kind : values()) {
                if (kind.id.equals(id)) {
                    return kind;
                }
            }
            return null;
        }
    }

    /**
     * Keyed by "player|kind id" as built by key(), holding the millisecond time of the last
     * allowed raise.
     */
    private static final Map<String, Long> LAST = new ConcurrentHashMap<>();
    /**
     * Volatile so that a listener swapped by listen() is seen by threads already raising.
     */
    private static volatile BiConsumer<UUID, Kind> listener = (player, kind) -> {};

    private EconomyAlerts() {
    }

    /** Sets the observer told about every raised alert; null resets it to a no-op. */
    static void listen(BiConsumer<UUID, Kind> next) {
        listener = next == null ? (player, kind) -> {} : next;
    }

    /**
     * Raises a message-center alert of {@code kind} for {@code player}, unless one of the same kind
     * was raised for them within the throttle window.
     */
    public static void raise(MinecraftServer server, UUID player, Kind kind, LinkAlert.Severity severity) {
        if (server == null || player == null || kind == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // The throttle runs first, so a suppressed raise reaches neither the message center nor
        // the listener.
        if (!allow(key(player, kind.id()), now)) {
            return;
        }
        // Always enqueue for the message center, online or offline.
        LinkAlerts.get(server).raise(server, player,
                LinkAlert.raise(alertId(kind.id()), "neroeconomy", severity, kind.text()));
        // In-play delivery (toast / actionbar / ding) is not performed here.
        // A listener is there to observe; a listener that throws must not break the raise.
        try {
            listener.accept(player, kind);
        } catch (RuntimeException e) {
        }
    }

    /**
     * Example: OUTBID gives "neroeconomy:outbid".
     */
    static String alertId(String kind) {
        return "neroeconomy:" + kind;
    }

    private static String key(UUID player, String kind) {
        return player + "|" + kind;
    }

    /** Forget a player's tracked throttle keys. */
    public static void forget(UUID player) {
        if (player == null) {
            return;
        }
        // The trailing separator keeps the prefix matching this player's keys only.
        String prefix = player + "|";
        LAST.keySet().removeIf(key -> key.startsWith(prefix));
    }

    /** Drop all tracked keys. */
    public static void clear() {
        LAST.clear();
    }

    static boolean tracked(UUID player, String kind) {
        return LAST.containsKey(key(player, kind));
    }

    /**
     * Throttle gate: a key is allowed at most once per window. A clock that steps backward allows
     * the signal rather than suppressing it. Evicts stale entries past the cap.
     */
    static boolean allow(String key, long now) {
        Long prior = LAST.get(key);
        // The now >= prior clause lets a backward clock step through. Example: prior 100_000, now
        // 90_000 is allowed, and the put below records the earlier time.
        if (prior != null && now - prior < MIN_INTERVAL_MS && now >= prior) {
            return false;
        }
        // The stale sweep runs before the put, so the key just allowed is never evicted by it.
        if (LAST.size() > MAX_TRACKED_KEYS) {
            LAST.values().removeIf(value -> now - value >= MIN_INTERVAL_MS);
        }
        LAST.put(key, now);
        return true;
    }
}

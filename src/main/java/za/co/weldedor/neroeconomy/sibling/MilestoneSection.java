package za.co.weldedor.neroeconomy.sibling;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroeconomy.economy.EconomySection;
import za.co.weldedor.neroeconomy.economy.EconomyStore;

/**
 * Economy milestones a player has reached — the part of a gate that remembers,
 * so a feature opens <em>once</em>.
 *
 * <p>Each milestone is a bit of a per-player {@code long}. An <em>earned</em>
 * bit is monotonic; the separate {@code pending} queue is what
 * {@code EconomyChannels} drains into {@code ProgressionGates#open}, so a gate
 * opens at most once no matter how often the trigger fires.
 */
public final class MilestoneSection extends EconomySection {

    /**
     * The economy's milestones. The enum order is each one's stored bit index,
     * so new milestones append and must never reuse a bit.
     */
    public enum Milestone {
        FIRST_SALE,
        FIRST_PURCHASE,
        FIRST_INVESTMENT,
        FIRST_BOND,
        /** Counted sales reaching {@value MilestoneSection#TRADER_SALES}. */
        TRADER_100,
        FIRST_OFFER_ACCEPTED,
        FIRST_AUCTION_WIN,
        FIRST_DELIVERY,
        FIRST_DIVIDEND,
        /** Counted house-sale credits reaching {@value MilestoneSection#EARNED_CREDITS}. */
        EARNED_100K,
        HANDBOOK_READ;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** {@code gate.neroeconomy.<id>}. */
        public String translationKey() {
            return "gate.neroeconomy." + id();
        }

        long bit() {
            // Java masks a long shift count to its low six bits. A 65th milestone would therefore
            // reuse bit 0, so the enum must stay at 64 or fewer.
            return 1L << ordinal();
        }
    }

    /**
     * Rows are immutable. Every change replaces the map entry.
     */
    private record Row(long earned, long pending, long sales, long credits) {
    }

    // Hard ceiling on tracked players.
    public static final int MAX_PLAYERS = 100_000;

    /** Counted sales that earn {@link Milestone#TRADER_100}. */
    public static final int TRADER_SALES = 100;
    /** Counted credits earned that earn {@link Milestone#EARNED_100K}. */
    public static final long EARNED_CREDITS = 100_000;

    private final Map<UUID, Row> rows = new LinkedHashMap<>();

    /**
     * Mark a milestone earned and queue its gate. Returns {@code true} only the
     * first time it is earned, so callers need not guard. Creates a row for an
     * untracked player unless {@link #MAX_PLAYERS} is reached. Thread-safe.
     */
    public synchronized boolean earn(UUID player, Milestone milestone) {
        if (player == null || milestone == null) return false;
        Row row = rows.get(player);
        // At the cap, an untracked player is refused rather than added. A player already tracked
        // is still served.
        if (row == null && rows.size() >= MAX_PLAYERS) return false;
        if (row == null) row = new Row(0, 0, 0, 0);
        if ((row.earned() & milestone.bit()) != 0) return false;
        // Earned and pending are set together. The pending bit is cleared later by opened, but the
        // earned bit never is.
        rows.put(player, new Row(row.earned() | milestone.bit(), row.pending() | milestone.bit(), row.sales(), row.credits()));
        setDirty();
        return true;
    }

    /**
     * Count a sale: marks FIRST_SALE, increments the sales count, and earns
     * {@link Milestone#TRADER_100} at {@value #TRADER_SALES}. Returns {@code true}
     * if any milestone was newly earned.
     */
    public synchronized boolean countSale(UUID player) {
        if (player == null) return false;
        boolean first = earn(player, Milestone.FIRST_SALE);
        final Row r = rows.get(player);
        // r is null only when the cap refused the player. Counting stops at TRADER_SALES, so the
        // stored count never exceeds 100.
        if (r == null || r.sales() >= TRADER_SALES) return first;
        final long sales = r.sales() + 1;
        rows.put(player, new Row(r.earned(), r.pending(), sales, r.credits()));
        setDirty();
        // Monitors are reentrant, so the nested synchronized earn does not block.
        if (sales >= TRADER_SALES) first |= earn(player, Milestone.TRADER_100);
        return first;
    }

    /**
     * Count the seller's credits for a sale. Earns {@link Milestone#EARNED_100K}
     * when the total reaches {@value #EARNED_CREDITS}.
     */
    public synchronized boolean countEarned(UUID player, long credits) {
        if (player == null || credits <= 0) return false;
        Row r = rows.get(player);
        // Once the total reaches the ceiling, the counter stops moving.
        if (r != null && r.credits() >= EARNED_CREDITS) return false; // already earned, stop tracking
        if (r == null) {
            if (rows.size() >= MAX_PLAYERS) return false; // never allocate untracked players (bounded memory)
            r = new Row(0, 0, 0, 0);
        }
        // Each credit is capped before adding, so the sum stays at or below 200,000 and cannot
        // overflow. For example, 99,000 plus 5,000 stores as 100,000 and earns the milestone.
        final long total = Math.min(EARNED_CREDITS, r.credits() + Math.min(credits, EARNED_CREDITS));
        rows.put(player, new Row(r.earned(), r.pending(), r.sales(), total));
        setDirty();
        return total >= EARNED_CREDITS && earn(player, Milestone.EARNED_100K);
    }

    /** Credits the player earned toward {@link Milestone#EARNED_100K}. */
    public synchronized long creditsEarned(UUID player) {
        final Row r = player == null ? null : rows.get(player);
        return r == null ? 0 : r.credits();
    }

    /** A sale's value for the earned tally, saturating so an absurd lot cannot overflow. */
    public static long saleValue(long quantity, long unitPrice) {
        if (quantity <= 0 || unitPrice <= 0) return 0;
        // Saturates rather than wrapping negative. For example, quantity 2 at a unit price of
        // Long.MAX_VALUE gives Long.MAX_VALUE.
        return quantity > Long.MAX_VALUE / unitPrice ? Long.MAX_VALUE : quantity * unitPrice;
    }

    public synchronized boolean earned(UUID player, Milestone milestone) {
        final Row r = player == null ? null : rows.get(player);
        return r != null && (r.earned() & milestone.bit()) != 0;
    }

    /** Sales counted for the player. */
    public synchronized long sales(UUID player) {
        final Row r = player == null ? null : rows.get(player);
        return r == null ? 0 : r.sales();
    }

    public synchronized List<Milestone> pending(UUID player) {
        final Row r = player == null ? null : rows.get(player);
        final List<Milestone> out = new ArrayList<>();
        if (r == null) return out;
        for (final Milestone m : Milestone.values()) {
            if ((r.pending() & m.bit()) != 0) out.add(m);
        }
        return out;
    }

    public synchronized List<UUID> pendingPlayers() {
        final List<UUID> out = new ArrayList<>();
        rows.forEach((player, r) -> {
            if (r.pending() != 0) out.add(player);
        });
        return out;
    }

    public synchronized boolean hasPending() {
        for (final Row r : rows.values()) {
            if (r.pending() != 0) return true;
        }
        return false;
    }

    /** Clear a queued milestone once its gate has been opened. */
    public synchronized void opened(UUID player, Milestone milestone) {
        if (player == null || milestone == null) return;
        final Row r = rows.get(player);
        if (r == null || (r.pending() & milestone.bit()) == 0) return;
        rows.put(player, new Row(r.earned(), r.pending() & ~milestone.bit(), r.sales(), r.credits()));
        setDirty();
    }

    public synchronized int size() {
        return rows.size();
    }

    public static void eraseFor(MinecraftServer server, UUID player) {
        if (server == null || player == null) return;
        EconomyStore.get(server).milestones().forgetPlayer(player);
        EconomyStore.afterErasure(server, player);
    }

    public synchronized void forgetPlayer(UUID player) {
        if (player != null && rows.remove(player) != null) setDirty();
    }

    /** Data export: the earned and pending milestones by their stable ids, and the counters. */
    public synchronized JsonObject exportFor(UUID player) {
        final JsonObject out = new JsonObject();
        final Row r = player == null ? null : rows.get(player);
        // An unknown player exports as an empty object with no keys.
        if (r == null) return out;
        final JsonArray earned = new JsonArray(), pending = new JsonArray();
        for (final Milestone milestone : Milestone.values()) {
            if ((r.earned() & milestone.bit()) != 0) earned.add(milestone.id());
            if ((r.pending() & milestone.bit()) != 0) pending.add(milestone.id());
        }
        out.add("reached", earned);
        out.add("gates_waiting", pending);
        out.addProperty("settled_sales_counted", r.sales());
        out.addProperty("credits_earned_counted", r.credits());
        return out;
    }

    @Override
    public synchronized boolean isEmpty() {
        return rows.isEmpty();
    }

    private record Saved(String player, long earned, long pending, long sales, long credits) {
        static final Codec<Saved> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("player").forGetter(Saved::player),
                Codec.LONG.optionalFieldOf("earned", 0L).forGetter(Saved::earned),
                Codec.LONG.optionalFieldOf("pending", 0L).forGetter(Saved::pending),
                // Optional counters default to 0 so a save without them loads cleanly.
                Codec.LONG.optionalFieldOf("sales", 0L).forGetter(Saved::sales),
                Codec.LONG.optionalFieldOf("credits_earned", 0L).forGetter(Saved::credits)
        ).apply(instance, Saved::new));
    }

    public static final Codec<MilestoneSection> CODEC = codec();

    private static Codec<MilestoneSection> codec() {
        return RecordCodecBuilder.create(instance -> instance.group(
                Saved.CODEC.listOf().optionalFieldOf("players", List.of())
                        .forGetter(MilestoneSection::saved)
        ).apply(instance, MilestoneSection::fromSaved));
    }

    private synchronized List<Saved> saved() {
        final List<Saved> out = new ArrayList<>(rows.size());
        rows.forEach((player, r) -> out.add(new Saved(player.toString(), r.earned(), r.pending(), r.sales(), r.credits())));
        return out;
    }

    private static MilestoneSection fromSaved(List<Saved> saved) {
        final MilestoneSection section = new MilestoneSection();
        // With 11 milestones this mask is 0x7FF. Bits beyond the known milestones are dropped on
        // load.
        final long known = (1L << Milestone.values().length) - 1;
        for (final Saved row : saved) {
            // The player cap also bounds loading. Rows after the cap are discarded.
            if (section.rows.size() >= MAX_PLAYERS) break;
            try {
                final long earned = row.earned() & known;
                // Rows with nothing earned and no positive counter are not kept, so an empty row
                // is not carried forward on the next save.
                if (earned == 0 && row.sales() <= 0 && row.credits() <= 0) continue;
                // A pending bit is kept only if its milestone is earned. Counters are clamped to 0
                // at the bottom and to the milestone thresholds at the top.
                section.rows.put(UUID.fromString(row.player()),
                        new Row(earned,
                                row.pending() & earned,
                                Math.max(0, Math.min(TRADER_SALES, row.sales())),
                                Math.max(0, Math.min(EARNED_CREDITS, row.credits()))));
            } catch (final IllegalArgumentException ignored) {
                // One stale player id is not a reason to lose the rest.
            }
        }
        return section;
    }
}

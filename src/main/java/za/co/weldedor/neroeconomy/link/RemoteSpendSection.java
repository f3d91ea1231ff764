/*
 * Tracks, per player, the money spent and the goods value sent on one economy day, and checks
 * whether a further amount stays under a daily limit that the caller supplies. Each player has at
 * most one row, stamped with the day it was last written. Reads for any other day return zero, and
 * record and recordGoods first purge rows from other days, so after a write the map holds only
 * that day. Rows are capped at MAX_ACCOUNTS, and the allow checks try a purge to make room for a
 * new player. All instance methods lock on the section, and CODEC persists the rows as a list,
 * dropping empty or malformed ones on load.
 */
package za.co.weldedor.neroeconomy.link;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroeconomy.economy.EconomySection;
import za.co.weldedor.neroeconomy.economy.EconomyStore;

/**
 * Daily spend and goods-value ledger. A player's spend row carries its own economy-day
 * stamp; rows from other days are purged when a new amount is recorded.
 */
public final class RemoteSpendSection extends EconomySection {
    /**
     * Built by codec(), which stores the ledger under a "spends" list field.
     */
    public static final Codec<RemoteSpendSection> CODEC = codec();
    /**
     * Limit on stored rows. A player with no row who cannot fit, even after other days' rows are
     * purged, is refused by the allow checks and ignored by the record methods.
     */
    public static final int MAX_ACCOUNTS = 10_000;

    /**
     * Running totals for the single day in the stamp; a new day starts from zero rather than
     * adding to these.
     */
    private record Spend(long day, long spent, long goods) {
    }

    /**
     * Insertion-ordered, and re-putting an existing player keeps its position, so rows() writes
     * players in the order they were first added.
     */
    private final Map<UUID, Spend> spends = new LinkedHashMap<>();

    /**
     * Zero for a null player, an unknown player or a row from another day, so a stale row reads as
     * an empty day without being deleted.
     */
    public synchronized long spentToday(UUID player, long day) {
        Spend spend = player == null ? null : spends.get(player);
        return spend != null && spend.day() == day ? spend.spent() : 0;
    }

    public synchronized long goodsToday(UUID player, long day) {
        Spend spend = player == null ? null : spends.get(player);
        return spend != null && spend.day() == day ? spend.goods() : 0;
    }

    public synchronized boolean allows(UUID player, long day, long amount, long limit) {
        if (player == null || amount < 0 || limit < 0) return false;
        if (amount == 0) return true;
        // Only a player without a row, arriving while the map is full, needs room; purge then
        // deletes other days' rows and marks the ledger dirty, so this check can change state.
        if (!spends.containsKey(player) && spends.size() >= MAX_ACCOUNTS && !purge(day)) return false;
        long spent = spentToday(player, day);
        // The subtraction form avoids overflowing spent + amount, and spent <= limit comes first
        // so limit - spent is never negative. Example: limit 100, spent 70, so 30 passes and 31 is
        // refused.
        return spent <= limit && amount <= limit - spent;
    }

    /** Separate daily cap on the value of goods. */
    public synchronized boolean allowsGoods(UUID player, long day, long value, long limit) {
        // Same rules as allows, but against the goods total, so spend and goods caps are
        // independent.
        if (player == null || value < 0 || limit < 0) return false;
        if (value == 0) return true;
        if (!spends.containsKey(player) && spends.size() >= MAX_ACCOUNTS && !purge(day)) return false;
        long sent = goodsToday(player, day);
        return sent <= limit && value <= limit - sent;
    }

    public synchronized void record(UUID player, long day, long amount) {
        if (player == null || amount <= 0) return;
        // Purging before the size check lets stale rows free slots for a new player.
        purge(day);
        long before = spentToday(player, day);
        // A new player who still finds the map full is dropped silently and nothing is marked
        // dirty.
        if (!spends.containsKey(player) && spends.size() >= MAX_ACCOUNTS) return;
        // Saturating add: with before = Long.MAX_VALUE - 5 and amount 10, the total pins at
        // Long.MAX_VALUE instead of wrapping negative.
        long after = Long.MAX_VALUE - before < amount ? Long.MAX_VALUE : before + amount;
        // Today's goods total is carried into the new row, so recording spend keeps goods value.
        spends.put(player, new Spend(day, after, goodsToday(player, day)));
        setDirty();
    }

    /** Adds goods value to today's total, saturating at Long.MAX_VALUE. */
    public synchronized void recordGoods(UUID player, long day, long value) {
        if (player == null || value <= 0) return;
        purge(day);
        long before = goodsToday(player, day);
        if (!spends.containsKey(player) && spends.size() >= MAX_ACCOUNTS) return;
        long after = Long.MAX_VALUE - before < value ? Long.MAX_VALUE : before + value;
        // Today's spend total is carried over, mirroring record.
        spends.put(player, new Spend(day, spentToday(player, day), after));
        setDirty();
    }

    /**
     * Deletes every row whose stamp differs from day, including rows dated after it. It marks the
     * ledger dirty and returns true only when something was removed.
     */
    private boolean purge(long day) {
        boolean any = false;
        Iterator<Spend> rows = spends.values().iterator();
        while (rows.hasNext()) {
            if (rows.next().day() != day) {
                rows.remove();
                any = true;
            }
        }
        if (any) setDirty();
        return any;
    }

    /**
     * Null server or player does nothing; otherwise the row leaves the server's store before
     * afterErasure runs.
     */
    public static void eraseFor(MinecraftServer server, UUID player) {
        if (server == null || player == null) return;
        EconomyStore.get(server).remoteSpend().forgetPlayer(player);
        EconomyStore.afterErasure(server, player);
    }

    public synchronized void forgetPlayer(UUID player) {
        // Dirty is set only when a row really existed.
        if (player != null && spends.remove(player) != null) setDirty();
    }

    /**
     * Exports the stored row as is, even one from an earlier day; a null or unknown player gives
     * an empty object.
     */
    public synchronized JsonObject exportFor(UUID player) {
        JsonObject out = new JsonObject();
        Spend spend = player == null ? null : spends.get(player);
        if (spend != null) {
            out.addProperty("economy_day", spend.day());
            out.addProperty("spent", spend.spent());
            out.addProperty("goods_value", spend.goods());
        }
        return out;
    }

    public synchronized int size() {
        return spends.size();
    }

    @Override
    public synchronized boolean isEmpty() {
        return spends.isEmpty();
    }

    /**
     * Wire form of one row, with the player as a UUID string; missing numeric fields read as zero.
     */
    private record Row(String player, long day, long spent, long goods) {
        static final Codec<Row> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("player").forGetter(Row::player),
                Codec.LONG.optionalFieldOf("day", 0L).forGetter(Row::day),
                Codec.LONG.optionalFieldOf("spent", 0L).forGetter(Row::spent),
                Codec.LONG.optionalFieldOf("goods", 0L).forGetter(Row::goods)
        ).apply(instance, Row::new));
    }

    /**
     * Encodes through rows() and decodes through fromRows; a missing "spends" field loads an empty
     * ledger.
     */
    private static Codec<RemoteSpendSection> codec() {
        return RecordCodecBuilder.create(instance -> instance.group(
                Row.CODEC.listOf()
                        .optionalFieldOf("spends", List.of())
                        .forGetter(RemoteSpendSection::rows)
        ).apply(instance, RemoteSpendSection::fromRows));
    }

    private synchronized List<Row> rows() {
        List<Row> rows = new ArrayList<>(spends.size());
        spends.forEach((player, spend) -> rows.add(
                new Row(player.toString(), spend.day(), spend.spent(), spend.goods())));
        return rows;
    }

    /**
     * Reading stops once MAX_ACCOUNTS rows are kept. Rows with both totals at or below zero are
     * skipped, and a negative total in a kept row becomes zero. Day stamps stay as stored, so old
     * rows last until the next purge, and a duplicate player id overwrites the earlier row.
     */
    private static RemoteSpendSection fromRows(List<Row> rows) {
        RemoteSpendSection section = new RemoteSpendSection();
        for (Row row : rows) {
            if (section.spends.size() >= MAX_ACCOUNTS) break;
            try {
                if (row.spent() <= 0 && row.goods() <= 0) continue;
                section.spends.put(UUID.fromString(row.player()),
                        new Spend(row.day(), Math.max(0, row.spent()), Math.max(0, row.goods())));
            } catch (IllegalArgumentException skipped) {
                // A row with an invalid player id is skipped rather than failing the whole ledger.
            }
        }
        return section;
    }
}

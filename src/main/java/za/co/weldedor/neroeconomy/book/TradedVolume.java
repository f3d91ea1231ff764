/*
 * Collects trade value per account pair and item, then turns it into capped per-item totals.
 * record puts each pair into a fixed order, so trades either way between the same two accounts add
 * to one row. drain walks the rows in the order they were first recorded, so earlier rows use up
 * the caps first. It returns the totals and clears every row.
 */
package za.co.weldedor.neroeconomy.book;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;

/**
 * Trade volume waiting to be drained, keyed by an ordered pair of accounts and the item. When
 * drained, value between two players is capped per pair, and each player's value is capped per
 * account.
 */
final class TradedVolume {
    /**
     * Once this many rows exist, trades that would need a new row are dropped silently, but
     * existing rows keep adding up.
     */
    static final int MAX_ROWS = 4096;

    private record Row(AccountId first, AccountId second, String item) {
        boolean involves(AccountId account) {
            return first.equals(account) || second.equals(account);
        }
    }

    private record Pair(AccountId first, AccountId second) {
    }

    private static final class Sum {
        private long quantity;
        private long value;
    }

    private final Map<Row, Sum> rows = new LinkedHashMap<>();

    void record(AccountId seller, AccountId buyer, String item, int quantity, long value) {
        // Self-trades, blank inputs and non-positive amounts are ignored.
        if (seller == null || buyer == null || item == null || quantity < 1 || value < 1 || seller.equals(buyer)) {
            return;
        }
        // Example: seller key "b" and buyer key "a" gives Row(a, b, item), the same row a sale
        // from a to b uses.
        boolean ordered = seller.stableKey().compareTo(buyer.stableKey()) <= 0;
        Row row = new Row(ordered ? seller : buyer, ordered ? buyer : seller, item);
        Sum sum = rows.get(row);
        if (sum == null) {
            if (rows.size() >= MAX_ROWS) {
                return;
            }
            sum = new Sum();
            rows.put(row, sum);
        }
        sum.quantity = add(sum.quantity, quantity);
        sum.value = add(sum.value, value);
    }

    Map<String, ItemVolume> drain(long pairCap, long accountCap) {
        Map<String, ItemVolume> totals = new LinkedHashMap<>();
        Map<Pair, Long> pairUsed = new HashMap<>();
        Map<AccountId, Long> accountUsed = new HashMap<>();
        for (Map.Entry<Row, Sum> entry : rows.entrySet()) {
            Row row = entry.getKey();
            Sum sum = entry.getValue();
            boolean firstPlayer = row.first() instanceof PlayerAccountId;
            boolean secondPlayer = row.second() instanceof PlayerAccountId;
            Pair pair = new Pair(row.first(), row.second());
            // The counted value is the smallest of the row value, the pair's remaining room and
            // each player's remaining account room. Accounts that are not players have no cap.
            // Example: row value 120, pairCap 200, accountCap 150, with the first player at 100
            // used: counted is 50.
            long counted = sum.value;
            if (firstPlayer && secondPlayer) {
                counted = Math.min(counted, room(pairCap, pairUsed.get(pair)));
            }
            if (firstPlayer) {
                counted = Math.min(counted, room(accountCap, accountUsed.get(row.first())));
            }
            if (secondPlayer) {
                counted = Math.min(counted, room(accountCap, accountUsed.get(row.second())));
            }
            if (counted <= 0) {
                continue;
            }
            if (firstPlayer && secondPlayer) {
                pairUsed.merge(pair, counted, TradedVolume::add);
            }
            if (firstPlayer) {
                accountUsed.merge(row.first(), counted, TradedVolume::add);
            }
            if (secondPlayer) {
                accountUsed.merge(row.second(), counted, TradedVolume::add);
            }
            // A capped row keeps the same share of quantity, but never less than 1. Example:
            // quantity 10, value 200, counted 50 gives 2.5, which truncates to 2.
            long quantity = counted == sum.value ? sum.quantity
                    : Math.max(1L, (long) ((double) sum.quantity * counted / sum.value));
            ItemVolume before = totals.get(row.item());
            totals.put(row.item(), before == null
                    ? new ItemVolume(quantity, counted)
                    : new ItemVolume(add(before.quantity(), quantity), add(before.value(), counted)));
        }
        // Value cut off by a cap is discarded, not carried over to the next drain.
        rows.clear();
        return totals;
    }

    /** Drops every pending row involving the account. */
    void forget(AccountId account) {
        if (account == null) {
            return;
        }
        // Removing through the iterator lets rows be dropped while the loop runs.
        Iterator<Row> iterator = rows.keySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().involves(account)) {
                iterator.remove();
            }
        }
    }

    int size() {
        return rows.size();
    }

    private static long room(long cap, Long used) {
        // Returns 0 once the cap is used up, never a negative amount.
        return Math.max(0L, cap - (used == null ? 0L : used));
    }

    private static long add(long a, long b) {
        // If the sum overflows, the result is Long.MAX_VALUE rather than a wrapped negative.
        long sum = a + b;
        return sum < 0 ? Long.MAX_VALUE : sum;
    }
}

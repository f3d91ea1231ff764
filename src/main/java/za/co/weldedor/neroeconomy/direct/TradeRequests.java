/*
 * Tracks pending trade requests between players, keyed by the unordered pair so that A to B and B
 * to A share one slot. It also records each sender's last send time for the cooldown. request,
 * answer and askers each call expire first, so lapsed requests and old cooldown entries are
 * dropped on the next access. Every public method synchronizes on the instance, and the caller
 * supplies the clock as now.
 */
package za.co.weldedor.neroeconomy.direct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class TradeRequests {

    public static final long TIMEOUT_MILLIS = 30_000L;

    public static final long COOLDOWN_MILLIS = 5_000L;

    public static final int MAX_WAITING = 8;

    public enum Result {

        SENT,

        SELF,

        COOLDOWN,

        PAIR_PENDING,

        CROSSED,

        NOT_ACCEPTING
    }

    public record Request(UUID from, UUID to, long expiresAt) {
    }

    /**
     * Orders the two ids so that Pair.of(a, b) equals Pair.of(b, a), which lets a request in the
     * other direction find the first sender's entry.
     */
    private record Pair(UUID low, UUID high) {
        static Pair of(UUID a, UUID b) {
            return a.compareTo(b) <= 0 ? new Pair(a, b) : new Pair(b, a);
        }
    }

    private final Map<Pair, Request> waiting = new LinkedHashMap<>();

    private final Map<UUID, Long> lastSent = new HashMap<>();

    public synchronized Result request(UUID from, UUID to, boolean targetAccepts, long now) {
        if (from == null || to == null || from.equals(to)) {
            return Result.SELF;
        }
        expire(now);

        Pair pair = Pair.of(from, to);
        Request pending = waiting.get(pair);
        if (pending != null) {
            if (pending.from().equals(from)) {
                return Result.PAIR_PENDING;
            }

            // A request already waiting from the other player means both asked each other. The
            // pending entry is consumed, and no new request or cooldown is recorded.
            waiting.remove(pair);
            return Result.CROSSED;
        }

        Long last = lastSent.get(from);
        // The now >= last guard keeps a clock that went backwards from blocking the sender. With
        // last 1000, now 3000 is within 5000 ms and gives COOLDOWN, while now 6000 does not.
        if (last != null && now - last < COOLDOWN_MILLIS && now >= last) {
            return Result.COOLDOWN;
        }
        // The send time is stamped before the acceptance checks, so a NOT_ACCEPTING attempt still
        // starts the cooldown.
        lastSent.put(from, now);

        if (!targetAccepts || waitingFor(to) >= MAX_WAITING) {
            return Result.NOT_ACCEPTING;
        }
        // Clamps to Long.MAX_VALUE instead of overflowing when now is near the top of the long
        // range.
        long expiresAt = Long.MAX_VALUE - now < TIMEOUT_MILLIS ? Long.MAX_VALUE : now + TIMEOUT_MILLIS;
        waiting.put(pair, new Request(from, to, expiresAt));
        return Result.SENT;
    }

    private int waitingFor(UUID to) {
        int count = 0;
        for (Request request : waiting.values()) {
            if (request.to().equals(to)) {
                count++;
            }
        }
        return count;
    }

    public synchronized Request answer(UUID to, UUID from, long now) {
        if (to == null) {
            return null;
        }
        expire(now);
        Request chosen = null;
        // With a null from, the loop keeps the last match. In the LinkedHashMap's insertion order,
        // that is the newest request to this player.
        for (Request request : waiting.values()) {
            if (request.to().equals(to) && (from == null || request.from().equals(from))) {
                chosen = request;
            }
        }
        if (chosen != null) {
            waiting.remove(Pair.of(chosen.from(), chosen.to()));
        }
        return chosen;
    }

    public synchronized List<UUID> askers(UUID to, long now) {
        expire(now);
        List<UUID> out = new ArrayList<>();
        for (Request request : waiting.values()) {
            if (request.to().equals(to)) {
                out.add(request.from());
            }
        }
        return out;
    }

    public synchronized List<Request> expire(long now) {
        List<Request> lapsed = new ArrayList<>();
        Iterator<Request> all = waiting.values().iterator();
        while (all.hasNext()) {
            Request request = all.next();
            if (request.expiresAt() > now) {
                continue;
            }
            all.remove();
            lapsed.add(request);
        }
        // Drops cooldown entries once they can no longer block a send, so lastSent does not grow
        // with every sender ever seen.
        lastSent.values().removeIf(sent -> now - sent >= COOLDOWN_MILLIS);
        return lapsed;
    }

    public synchronized void forget(UUID player) {
        if (player == null) {
            return;
        }
        waiting.values().removeIf(request -> request.from().equals(player) || request.to().equals(player));
        lastSent.remove(player);
    }

    public synchronized void clear() {
        waiting.clear();
        lastSent.clear();
    }

    public synchronized int size() {
        return waiting.size();
    }

    public synchronized int tracked() {
        return lastSent.size();
    }
}

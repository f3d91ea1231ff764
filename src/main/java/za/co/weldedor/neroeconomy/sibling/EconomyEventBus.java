package za.co.weldedor.neroeconomy.sibling;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.api.EconomyEvents;

/**
 * Delivers one kind of economy event to its listeners.
 *
 * <p>A fault in one listener must not stop another hearing the event. A
 * listener that throws stays registered, and its fault is logged once.
 * Events raised through the static helpers are queued and handed out by
 * {@link #drain()}.
 */
public final class EconomyEventBus<E> {

	/** Listener ceiling. Registration past it is refused and warned once. */
	public static final int MAX_LISTENERS = 256;

	/** Queue ceiling. Past it an event is dropped with a log line. */
	public static final int MAX_PENDING = 10000;

	/** Queued deliveries, in the order they were queued. */
	private static final ArrayDeque<Runnable> PENDING = new ArrayDeque<>();

	/** Sales. */
	public static final EconomyEventBus<EconomyEvents.Sold> SOLD = new EconomyEventBus<>("sold");

	/** Purchases. */
	public static final EconomyEventBus<EconomyEvents.Bought> BOUGHT = new EconomyEventBus<>("bought");

	/** Exchange orders filled. */
	public static final EconomyEventBus<EconomyEvents.Filled> FILLED = new EconomyEventBus<>("filled");

	/** A dividend run. */
	public static final EconomyEventBus<EconomyEvents.Dividends> DIVIDENDS = new EconomyEventBus<>("dividends");

	/** A sibling mod paid a player. */
	public static final EconomyEventBus<EconomyEvents.SiblingPaid> SIBLING_PAID =
			new EconomyEventBus<>("sibling_paid");

	private final String name;
	/**
	 * Copy-on-write: fire() iterates a snapshot, so a listener added during delivery does not hear
	 * the event in progress.
	 */
	private final List<Consumer<E>> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Keyed by identity, so listeners with a custom equals are still reported separately.
	 */
	private final Set<Object> reported = Collections.synchronizedSet(
			Collections.newSetFromMap(new IdentityHashMap<>()));
	private volatile boolean fullReported;

	public EconomyEventBus(String name) {
		this.name = name;
	}

	/** Register a listener. Past {@link #MAX_LISTENERS} it is refused, loudly, once. */
	public void add(Consumer<E> listener) {
		if (listener == null) {
			return;
		}
		if (listeners.size() >= MAX_LISTENERS) {
			if (!fullReported) {
				NeroEconomyCommon.LOGGER.warn(
						"[NeroEconomy] Too many {} listeners; one was ignored.", name);
			}
			fullReported = true;
			return;
		}
		listeners.add(listener);
	}

	/** True when at least one listener is attached. */
	public boolean active() {
		return !listeners.isEmpty();
	}

	/** Deliver {@code event} to every listener before returning. */
	public void fire(E event) {
		if (event == null) {
			return;
		}
		for (Consumer<E> listener : listeners) {
			try {
				listener.accept(event);
			} catch (RuntimeException | LinkageError failure) {
				// Once per listener, so a repeatedly failing listener does not
				// flood the log. It stays registered.
				if (reported.add(listener)) {
					NeroEconomyCommon.LOGGER.warn(
							"[NeroEconomy] A {} listener ({}) threw {}; it stays registered.",
							name, listener.getClass().getName(), failure.getClass().getName());
				}
			}
		}
	}

	/** Currently attached listeners. */
	public int size() {
		return listeners.size();
	}

	/** Remove every listener. For tests only. */
	public void clearForTest() {
		listeners.clear();
		reported.clear();
		fullReported = false;
	}

	/** Queue {@code event} for delivery on the next {@link #drain()}; skipped when nobody listens. */
	private <T extends E> void queue(T event) {
		// Checked when the event is queued. A listener added before the drain will not receive
		// events queued while nobody listened.
		if (event == null || !active()) {
			return;
		}
		synchronized (PENDING) {
			if (PENDING.size() >= MAX_PENDING) {
				NeroEconomyCommon.LOGGER.debug(
						"[NeroEconomy] An economy event was dropped; the queue is full.");
				return;
			}
			// The listeners are read when the queued event runs, not when it is queued. PENDING is
			// shared by every bus, so different kinds of event keep one global order.
			PENDING.add(() -> fire(event));
		}
	}

	/**
	 * Deliver the queued events, in the order they were queued. At most
	 * {@link #MAX_PENDING} are handed out per call, so events queued by
	 * listeners cannot keep one call running forever.
	 */
	public static void drain() {
		// Anything still queued after MAX_PENDING deliveries waits for the next drain().
		for (int handed = 0; handed < MAX_PENDING; handed++) {
			Runnable next;
			synchronized (PENDING) {
				// The lock covers only the poll, so listeners run unlocked and may queue further
				// events without deadlock.
				next = PENDING.poll();
			}
			if (next == null) {
				return;
			}
			next.run();
		}
	}

	/** Empty the queue. */
	public static void clearPending() {
		synchronized (PENDING) {
			PENDING.clear();
		}
	}

	/** Queue a sibling's paid event. */
	public static void paid(UUID player, String modId, String reason,
			long amount, long at) {
		// Unlike sold, bought and filled, no argument is checked before queueing.
		SIBLING_PAID.queue(new EconomyEvents.SiblingPaid(
				player, modId, reason, amount, at));
	}

	/** Queue a sale. */
	public static void sold(UUID seller, String item, long quantity,
			long unitPrice, EconomyEvents.Venue venue, long at) {
		// A sale with no seller or item, or a non-positive quantity, is never queued.
		if (seller == null || item == null || quantity <= 0) {
			return;
		}
		SOLD.queue(new EconomyEvents.Sold(seller, item, quantity, unitPrice, venue, at));
	}

	/** Queue a purchase. */
	public static void bought(UUID buyer, String item, long quantity,
			long unitPrice, EconomyEvents.Venue venue, long at) {
		if (buyer == null || item == null || quantity <= 0) {
			return;
		}
		BOUGHT.queue(new EconomyEvents.Bought(buyer, item, quantity, unitPrice, venue, at));
	}

	/** Queue a filled exchange order. */
	public static void filled(UUID owner, String item, long quantity,
			long unitPrice, boolean buyOrder, long at) {
		if (owner == null || item == null || quantity <= 0) {
			return;
		}
		FILLED.queue(new EconomyEvents.Filled(owner, item, quantity, unitPrice, buyOrder, at));
	}

	/** Queue a dividend run. */
	public static void dividends(long day, long paid, double factor, int stocks) {
		// No argument is checked before queueing.
		DIVIDENDS.queue(new EconomyEvents.Dividends(day, paid, factor, stocks));
	}
}

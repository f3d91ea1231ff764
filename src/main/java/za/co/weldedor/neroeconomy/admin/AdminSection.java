package za.co.weldedor.neroeconomy.admin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import za.co.weldedor.neroeconomy.economy.EconomySection;

/**
 * The operator-only section: the admin action counters and the operator
 * market freeze. Credit mutations go through {@link AdminOps}.
 */
public final class AdminSection extends EconomySection {
	/** What the operator did. */
	public enum Action {
		GRANT,
		TAKE,
		SET,
		SIM_STEP,
		MARKET_CLOSE,
		MARKET_OPEN,
		FRESH_START,
		EXPORT,
		ERASE,
		GALLERY_BUILD,
		GALLERY_CLEAR;

		/** Translation key for this action. */
		public String key() {
			// Locale.ROOT keeps the key stable under any default locale. SIM_STEP becomes
			// "gui.neroeconomy.hub.admin.action.sim_step".
			return "gui.neroeconomy.hub.admin.action." + name().toLowerCase(Locale.ROOT);
		}

		/**
		 * Returns null instead of throwing on an unknown name, so fromData can drop the row.
		 */
		static Action parse(final String name) {
			for (final Action action : values()) {
				if (action.name().equals(name)) {
					return action;
				}
			}
			return null;
		}
	}

	public static final Codec<AdminSection> CODEC = codec();

	private boolean marketFrozen;
	private final Map<Action, Long> counts = new EnumMap<>(Action.class);

	/** Whether the operator has the market closed. */
	public synchronized boolean marketFrozen() {
		return marketFrozen;
	}

	/** @return whether the value changed (an unchanged value is not marked dirty) */
	public synchronized boolean setMarketFrozen(final boolean frozen) {
		if (marketFrozen == frozen) {
			return false;
		}
		marketFrozen = frozen;
		setDirty();
		return true;
	}

	/** Count one performed action. Saturating — a counter that wraps would
	 *  lie in the operator's own log. */
	public synchronized void record(final Action action) {
		if (action == null) {
			return;
		}
		// The first record stores 1. Later ones add 1 until Long.MAX_VALUE, then stay there.
		counts.merge(action, 1L, (a, b) -> a == Long.MAX_VALUE ? a : a + b);
		setDirty();
	}

	public synchronized long count(final Action action) {
		final Long value = action == null ? null : counts.get(action);
		return value == null ? 0L : value;
	}

	/** How many times each action has been performed, every action present. */
	public synchronized Map<Action, Long> counts() {
		// This is a fresh copy, so callers cannot change the stored counts. Actions never recorded
		// appear with 0.
		final Map<Action, Long> out = new EnumMap<>(Action.class);
		for (final Action action : Action.values()) {
			out.put(action, counts.getOrDefault(action, 0L));
		}
		return out;
	}

	@Override
	public synchronized boolean isEmpty() {
		return !marketFrozen && counts.isEmpty();
	}

	// Persisted as a row list rather than a map: on load, entries with an
	// unknown action or a non-positive count are dropped.
	private record CountRow(String action, long count) {
		static final Codec<CountRow> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.STRING.fieldOf("action").forGetter(CountRow::action),
				Codec.LONG.fieldOf("count").forGetter(CountRow::count)
		).apply(instance, CountRow::new));
	}

	private static Codec<AdminSection> codec() {
		return RecordCodecBuilder.create(instance -> instance.group(
				Codec.BOOL.optionalFieldOf("market_frozen", false).forGetter(AdminSection::marketFrozen),
				CountRow.CODEC.listOf().optionalFieldOf("counts", List.of()).forGetter(AdminSection::countRows)
		).apply(instance, AdminSection::fromData));
	}

	/**
	 * Only recorded actions appear, and each has a count of at least 1, because record never
	 * stores 0.
	 */
	private synchronized List<CountRow> countRows() {
		final List<CountRow> rows = new ArrayList<>(counts.size());
		counts.forEach((action, count) -> rows.add(new CountRow(action.name(), count)));
		return rows;
	}

	private static AdminSection fromData(final boolean frozen, final List<CountRow> rows) {
		final AdminSection section = new AdminSection();
		section.marketFrozen = frozen;
		for (final CountRow row : rows) {
			final Action action = Action.parse(row.action());
			// Counts are matched by enum name, so renaming a constant drops its saved count on the
			// next load. With duplicate rows for one action, the later row wins.
			if (action != null && row.count() > 0) {
				section.counts.put(action, row.count());
			}
		}
		return section;
	}
}

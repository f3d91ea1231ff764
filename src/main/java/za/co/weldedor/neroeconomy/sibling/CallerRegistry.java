package za.co.weldedor.neroeconomy.sibling;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import za.co.weldedor.neroeconomy.platform.Services;

/**
 * The known-caller registry: which loaded mods may use which reason codes.
 * A caller must claim its reasons before the first server starts; after
 * {@link #close()} no further claims are accepted.
 */
public final class CallerRegistry {

	/** Upper bound on the number of claimed callers. */
	public static final int MAX_CALLERS = 256;

	/** The registry the running economy consults. */
	public static final CallerRegistry GAME =
			new CallerRegistry(modId -> Services.PLATFORM.isModLoaded(modId));

	/**
	 * Asked once per claim, and only after every other check has passed.
	 */
	private final Predicate<String> loaded;

	/** modId -> the reasons it may use. Insertion-ordered so enumeration is stable. */
	private final Map<String, Set<String>> claimed = new LinkedHashMap<>();

	/** True once claims are closed. */
	private boolean closed;

	/** A registry deciding "is this a loaded mod?" by the given predicate. */
	public CallerRegistry(Predicate<String> loaded) {
		// The predicate is required; a null here would only surface later, on the first claim.
		if (loaded == null) throw new IllegalArgumentException("loaded");
		this.loaded = loaded;
	}

	/**
	 * A loaded, non-reserved mod id claiming a set of reason codes. Checks run
	 * in this order:
	 *
	 * <ol>
	 *   <li>a malformed or reserved mod id;</li>
	 *   <li>the reasons list: between 1 and 32 entries, each a well-formed
	 *       reason;</li>
	 *   <li>closed;</li>
	 *   <li>already claimed;</li>
	 *   <li>ceiling;</li>
	 *   <li>the mod is not actually loaded.</li>
	 * </ol>
	 *
	 * @return the de-duplicated, immutable reason set now held
	 */
	public synchronized Set<String> claim(String modId, Set<String> reasons) {
		if (!SiblingRules.validModId(modId) || SiblingRules.RESERVED.contains(modId)) {
			throw new IllegalArgumentException("Not a mod id another mod may claim");
		}
		if (reasons == null || reasons.isEmpty() || reasons.size() > SiblingRules.MAX_REASONS) {
			throw new IllegalArgumentException("Between 1 and 32 reasons are needed");
		}
		// The reasons are validated before the closed check, so a malformed request reports
		// IllegalArgumentException even after close. The size limit counts the caller's set, not
		// this copy.
		Set<String> copy = new LinkedHashSet<>();
		for (String reason : reasons) {
			if (!SiblingRules.validReason(reason)) {
				throw new IllegalArgumentException("Malformed reason code");
			}
			copy.add(reason);
		}
		if (closed) {
			throw new IllegalStateException("Claims close when the first server starts");
		}
		// A second claim is refused rather than merged, so a mod's reason set is fixed by its
		// first successful claim.
		if (claimed.containsKey(modId)) {
			throw new IllegalStateException("Already claimed: " + modId);
		}
		if (claimed.size() >= MAX_CALLERS) {
			throw new IllegalStateException("Too many callers");
		}
		// Last check, so the predicate is consulted only for a claim that would otherwise succeed.
		if (!loaded.test(modId)) {
			throw new IllegalStateException("Not a loaded mod: " + modId);
		}
		// The same immutable set is stored and returned, so the caller cannot alter what the
		// registry holds.
		Set<String> frozen = Set.copyOf(copy);
		claimed.put(modId, frozen);
		return frozen;
	}

	/** Close claims. Idempotent. */
	public synchronized void close() {
		// Nothing reopens claims; there is no reset.
		closed = true;
	}

	/** True once claims are closed. */
	public synchronized boolean closed() {
		return closed;
	}

	/** True when {@code modId} holds a claim. */
	public synchronized boolean claimed(String modId) {
		return modId != null && claimed.containsKey(modId);
	}

	/** The claimed mod ids. */
	public synchronized Set<String> callers() {
		return Set.copyOf(claimed.keySet());
	}
}

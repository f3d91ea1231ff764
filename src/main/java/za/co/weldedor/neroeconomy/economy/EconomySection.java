package za.co.weldedor.neroeconomy.economy;

import net.minecraft.world.level.saveddata.SavedData;

/**
 * Common boundary for one file that participates in the coordinated economy save.
 *
 * <p>Once attached to an {@link EconomyStore}, a section routes its dirty marker to that
 * store; unattached sections fall back to vanilla behavior.
 */
public abstract class EconomySection extends SavedData {
	private EconomyStore owner;

	final void attach(EconomyStore store) {
		owner = store;
		// This clears the file's own dirty flag. After this, dirty marks go to the store instead.
		super.setDirty(false);
	}

	protected final EconomyStore owner() {
		return owner;
	}

	protected final boolean marketClosed() {
		EconomyStore store = owner;
		return store != null && store.marketClosed();
	}

	/** The owner's ledger, or {@code null} while unattached. */
	protected final EconomySavedData ledger() {
		EconomyStore store = owner;
		return store == null ? null : store.ledger();
	}

	@Override
	public void setDirty(boolean dirty) {
		EconomyStore store = owner;
		// Clearing the flag always applies to this file. Only setting it is forwarded to the
		// owner.
		if (store == null || !dirty) {
			super.setDirty(dirty);
			return;
		}
		store.setDirty();
	}

	/** Marks this file itself dirty, bypassing the owner. */
	final void rewriteStandaloneFile() {
		// Calls super directly, skipping the forwarding override above.
		super.setDirty(true);
	}

	public abstract boolean isEmpty();
}

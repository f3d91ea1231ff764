package za.co.weldedor.neroeconomy.economy;

/** A component that holds obligations payable out of the shared escrow. */
@FunctionalInterface
public interface EscrowHolder {
	/** Obligations currently owed out of escrow. */
	long escrowObligations();
}

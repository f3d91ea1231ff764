/*
 * A record holding one player's balance, currency, logging opt-out, transaction list, account
 * reference, chip day and count, locked starting balance and vesting and handbook flags. The
 * compact constructor copies the transaction list, and two shorter constructors fill in the
 * trailing fields.
 */
package za.co.weldedor.neroeconomy.economy;

import java.util.List;
import java.util.UUID;

/** Detached copy of one balance and its visible transactions. */
public record PlayerLedgerExport(
		UUID player,
		long balance,
		String currency,
		boolean transactionLoggingOptOut,
		List<TransactionRecord> transactions,
		String accountReference,
		long chipDay,
		int chipCount,
		long lockedStartingBalance,
		boolean vested,
		boolean handbookGiven
) {
	/**
	 * List.copyOf stores an unmodifiable copy that is independent of the caller's list. It throws
	 * on a null list or a null element.
	 */
	public PlayerLedgerExport {
		transactions = List.copyOf(transactions);
	}

	/**
	 * Sets handbookGiven to false.
	 */
	public PlayerLedgerExport(UUID player, long balance, String currency, boolean transactionLoggingOptOut,
			List<TransactionRecord> transactions, String accountReference, long chipDay, int chipCount,
			long lockedStartingBalance, boolean vested) {
		this(player, balance, currency, transactionLoggingOptOut, transactions, accountReference, chipDay,
				chipCount, lockedStartingBalance, vested, false);
	}

	/**
	 * Defaults to no locked starting balance, vested set to true and handbook not given.
	 */
	public PlayerLedgerExport(UUID player, long balance, String currency, boolean transactionLoggingOptOut,
			List<TransactionRecord> transactions, String accountReference, long chipDay, int chipCount) {
		this(player, balance, currency, transactionLoggingOptOut, transactions, accountReference, chipDay,
				chipCount, 0L, true, false);
	}
}

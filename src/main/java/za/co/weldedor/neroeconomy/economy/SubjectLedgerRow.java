/*
 * Holds one ledger entry as a non-negative amount plus a direction flag; `signedAmount` negates
 * outgoing entries.
 */
package za.co.weldedor.neroeconomy.economy;

/** One row of a subject's own ledger. */
public record SubjectLedgerRow(
        TransactionType type, long amount, boolean incoming, String currency, long timestamp) {
    public SubjectLedgerRow {
        if (type == null || amount < 0L || currency == null) {
            throw new IllegalArgumentException("Invalid ledger row");
        }
    }

    public long signedAmount() {
        return incoming ? amount : -amount;
    }
}

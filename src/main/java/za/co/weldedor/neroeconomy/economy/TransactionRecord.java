/*
 * Immutable audit entry for one transaction: the compact constructor rejects a null type, currency
 * or account, or a negative amount, and turns a null origin into an empty string, while the
 * six-argument constructor passes an empty origin.
 */
package za.co.weldedor.neroeconomy.economy;

/** One structured audit event. A missing origin is stored as an empty string. */
public record TransactionRecord(
    TransactionType type,
    long amount,
    String currency,
    long timestamp,
    String sourceAccount,
    String destinationAccount,
    String origin) {

  public TransactionRecord {
    if (type == null || amount < 0 || currency == null || sourceAccount == null
        || destinationAccount == null) {
      throw new IllegalArgumentException("Invalid transaction record");
    }
    origin = origin == null ? "" : origin;
  }

  public TransactionRecord(
      TransactionType type,
      long amount,
      String currency,
      long timestamp,
      String sourceAccount,
      String destinationAccount) {
    this(type, amount, currency, timestamp, sourceAccount, destinationAccount, "");
  }
}

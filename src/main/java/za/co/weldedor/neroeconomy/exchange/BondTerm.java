package za.co.weldedor.neroeconomy.exchange;

/** The bond terms: one, three, or seven days of lockup. */
public enum BondTerm {
  ONE_DAY("1d", 1),
  THREE_DAYS("3d", 3),
  SEVEN_DAYS("7d", 7);

  private final String key;
  private final int days;

  BondTerm(String key, int days) {
    this.key = key;
    this.days = days;
  }

  public String key() {
    return key;
  }

  public int days() {
    return days;
  }

  public long millis() {
    // The multiply is done in long, so 7 days gives 604,800,000 ms.
    return days * PriceModel.DAY_MILLIS;
  }

  public String translationKey() {
    return "bond.neroeconomy." + key;
  }

  public String descriptionKey() {
    return translationKey() + ".description";
  }

  /**
   * Returns null for an unknown or null key.
   */
  public static BondTerm parse(String key) {
    for (BondTerm term : values()) {
      if (term.key.equals(key)) {
        return term;
      }
    }
    return null;
  }

  /**
   * Maturity interest for a principal at the given rate in basis points, overflow-safe by
   * splitting the principal into whole 10ks and the remainder. Rounds down and saturates at
   * {@code Long.MAX_VALUE}.
   */
  public static long interest(long principal, int rateBps) {
    if (principal <= 0 || rateBps <= 0) {
      return 0L;
    }
    long whole = principal / 10_000;
    // Since rest is below 10,000, rest * rateBps fits in a long for any int rate.
    long rest = principal % 10_000;
    try {
      // For 25,000 at 150 bps: 2 × 150 = 300 plus 5,000 × 150 / 10,000 = 75, giving 375.
      return Math.addExact(Math.multiplyExact(whole, rateBps), rest * rateBps / 10_000);
    } catch (ArithmeticException overflow) {
      return Long.MAX_VALUE;
    }
  }
}

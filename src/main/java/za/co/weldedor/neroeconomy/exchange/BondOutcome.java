/*
 * Pairs a bond action's result with its bond and amounts; refused outcomes carry no bond and zero
 * amounts.
 */
package za.co.weldedor.neroeconomy.exchange;

/** Result of a bond action. */
public record BondOutcome(TradeResult result, Bond bond, long paid, long interest) {

  public static BondOutcome refused(TradeResult result) {
    return new BondOutcome(result, null, 0L, 0L);
  }

  public boolean ok() {
    return result.ok();
  }

  public String reasonKey() {
    return result.ok() ? "" : result.translationKey();
  }
}

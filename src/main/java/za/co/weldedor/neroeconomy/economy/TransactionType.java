/*
 * Lists the kinds of money movement and marks which change total supply: RESERVE_MINT, MIGRATION,
 * ADMIN_GRANT and ADMIN_SET mint, ADMIN_TAKE and ADMIN_SET burn, so ADMIN_SET counts as both, and
 * Supply refuses every other type.
 */
package za.co.weldedor.neroeconomy.economy;

public enum TransactionType {
  STARTING_BALANCE,
  DEPOSIT,
  WITHDRAWAL,
  PLAYER_PAYMENT,
  ADMIN_GRANT,
  ADMIN_TAKE,
  ADMIN_SET,
  SHOP_PURCHASE,
  MARKET_PURCHASE,
  MARKET_ESCROW,
  ESCROW_REFUND,
  MARKET_PAYOUT,
  CONTRACT_PAYOUT,
  BOUNTY_PAYOUT,
  AUCTION_BID,
  AUCTION_PAYOUT,
  CREDIT_CHIP_REDEMPTION,
  RESERVE_MINT,
  MIGRATION,
  ERASURE_SWEEP,
  FEE_MARKET,
  FEE_LISTING,
  FEE_AUCTION,
  FEE_EXCHANGE,
  TRADE_TAX,
  PRICE_ADJUSTMENT,
  SIBLING_PAYOUT,
  SIBLING_CHARGE,
  SHARE_BUY,
  SHARE_SELL,
  CAPITAL_GAIN,
  CAPITAL_LOSS,
  DIVIDEND,
  BOND_BUY,
  BOND_REDEEM,
  BOND_INTEREST,
  BOND_INTEREST_RESERVED,
  BOND_INTEREST_RELEASED,
  HOUSE_FUNDING,
  HOUSE_SWEEP,
  SIBLING_FEE,
  FOREIGN_DEPOSIT,
  FOREIGN_WITHDRAWAL;

  public boolean mints() {
    return this == RESERVE_MINT || this == MIGRATION || this == ADMIN_GRANT || this == ADMIN_SET;
  }

  public boolean burns() {
    return this == ADMIN_TAKE || this == ADMIN_SET;
  }
}

/*
 * Builds read-only snapshots for display. products lists each quoted stock and then the index,
 * with ask and bid prices taken from the spread. bonds lists each bond term with its configured
 * rate. portfolio and practice value an account's holdings at the current bid through the shared
 * view builder: the real version uses the section's dividend run, and the practice version shows
 * the play balance and a dividend run whose amounts are zeroed.
 */
package za.co.weldedor.neroeconomy.exchange;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.ExchangeApi;
import za.co.weldedor.neroeconomy.api.StockType;

/** Read-only views of exchange offers, bond terms and portfolios valued at bid. */
public final class ExchangeViews {
  /**
   * These are translation keys; products and bonds choose one per offer by stock type, by whether
   * the offer is the index, or by whether it is a bond.
   */
  public static final String RISK_STEADY = "invest.neroeconomy.risk.steady";
  public static final String RISK_RISKY = "invest.neroeconomy.risk.risky";
  public static final String RISK_INDEX = "invest.neroeconomy.risk.index";
  public static final String RISK_BOND = "invest.neroeconomy.risk.bond";

  private ExchangeViews() {}

  /** One offer in the book: a stock or the index. */
  public record Product(
      String id,
      String nameKey,
      String descriptionKey,
      boolean index,
      StockType type,
      String sector,
      long priceCents,
      long askCents,
      long bidCents,
      int dayChangeBasisPoints,
      String statusKey,
      String riskKey,
      int dividendBasisPoints,
      int splits,
      long lastSplitDay) {

    /**
     * status returns an empty key exactly when the listing is tradeable, so an empty statusKey
     * means the offer can be traded.
     */
    public boolean tradeable() {
      return statusKey.isEmpty();
    }
  }

  /** A bond term on offer with its rate and risk label. */
  public record BondOffer(
      String id, String nameKey, String descriptionKey, int days, int rateBasisPoints, String riskKey) {}

  /** Holding row: what the customer paid in (cost) versus its value now (bid). */
  public record HoldingView(
      String stockId,
      String nameKey,
      long units,
      long cost,
      long bidCents,
      long value,
      long difference,
      long sellableUnits,
      long earliestSellAt,
      String statusKey) {}

  public record BondView(
      UUID id,
      String term,
      String nameKey,
      int days,
      long principal,
      long interest,
      long boughtAt,
      long maturesAt,
      boolean matured) {}

  /** A whole portfolio at current bid marks: cost (combined), value, difference. */
  public record PortfolioView(
      boolean practice,
      List<HoldingView> holdings,
      List<BondView> bonds,
      long cost,
      long value,
      long difference,
      long bondPrincipal,
      long bondInterest,
      long invested,
      long portfolioLimit,
      long positionLimit,
      int bondLimit,
      long lastDividendDay,
      long lastDividend,
      DividendRun dividends,
      long playBalance,
      boolean canReset) {

    /**
     * Copies the lists so a caller's later changes to them don't reach the view. List.copyOf
     * throws on a null list or a null element.
     */
    public PortfolioView {
      holdings = List.copyOf(holdings);
      bonds = List.copyOf(bonds);
    }

    /**
     * Only the two lists count here; the totals and limits are ignored.
     */
    public boolean isEmpty() {
      return holdings.isEmpty() && bonds.isEmpty();
    }
  }

  /** Every traded offer: each quoted stock plus the index. */
  public static List<Product> products(ExchangeSection section, ExchangeEnv env) {
    List<Product> out = new ArrayList<>();
    // Each quoted stock takes its spread from its own listing. The dividend yield percent is
    // turned into basis points, so 2.5 percent becomes 250.
    for (ExchangeApi.StockQuote q : section.quotes(env.registry())) {
      Listing listing = section.listing(env, q.id());
      StockState state = section.state(q.id());
      // A stock with no stored state shows 0 splits, and Long.MIN_VALUE stands in for the last
      // split day.
      out.add(
          new Product(
              q.id(),
              q.nameKey(),
              q.descriptionKey(),
              false,
              q.type(),
              q.sector(),
              q.priceCents(),
              ExchangeMath.ask(q.priceCents(), listing.spreadBps()),
              ExchangeMath.bid(q.priceCents(), listing.spreadBps()),
              q.dayChangeBasisPoints(),
              status(listing),
              q.type() == StockType.RISKY ? RISK_RISKY : RISK_STEADY,
              (int) Math.round(q.dividendYieldPercent() * 100.0D),
              state == null ? 0 : state.splits(),
              state == null ? Long.MIN_VALUE : state.lastSplitDay()));
    }
    // The index is always added once, after the stocks. Its ask and bid use the index spread from
    // the trading terms, and its listing supplies only the status.
    ExchangeApi.IndexQuote idx = section.indexQuote();
    Listing listing = section.listing(env, "neroeconomy:index");
    int spread = env.terms().spreadIndexBps();
    out.add(
        new Product(
            idx.id(),
            idx.nameKey(),
            idx.descriptionKey(),
            true,
            StockType.STEADY,
            "",
            idx.priceCents(),
            ExchangeMath.ask(idx.priceCents(), spread),
            ExchangeMath.bid(idx.priceCents(), spread),
            idx.dayChangeBasisPoints(),
            status(listing),
            RISK_INDEX,
            0,
            section.index().splits(),
            section.index().lastSplitDay()));
    // The result is an unmodifiable copy.
    return List.copyOf(out);
  }

  public static List<BondOffer> bonds(TradingTerms terms) {
    List<BondOffer> out = new ArrayList<>();
    // Offers follow the declaration order of BondTerm.
    for (BondTerm term : BondTerm.values()) {
      out.add(
          new BondOffer(
              term.key(),
              term.translationKey(),
              term.descriptionKey(),
              term.days(),
              terms.bondRateBps(term),
              RISK_BOND));
    }
    return List.copyOf(out);
  }

  private static String status(Listing listing) {
    return listing.tradeable() ? "" : listing.status().translationKey();
  }

  /** The account's real-money portfolio, valued at bid. */
  public static PortfolioView portfolio(ExchangeSection section, ExchangeEnv env, AccountId account, long now) {
    // A real portfolio has no play balance and cannot be reset, and it shows the dividend run as
    // recorded.
    return view(section, env, section.desk().portfolio(account), now, false, 0L, false, section.dividends());
  }

  /** The practice (play-money) portfolio in the same shape; dividends show zeroed
      but keep the day of the real dividend run. */
  public static PortfolioView practice(ExchangeSection section, ExchangeEnv env, AccountId account, long now) {
    // The play balance and the reset flag come from the practice book, not from the real
    // portfolio.
    PracticeBook practice = section.practice();
    DividendRun declarations = section.dividends();
    DividendRun zeroed = new DividendRun(declarations.day(), 0L, 0L, 1L, 1L, 0);
    return view(
        section,
        env,
        practice.portfolio(account),
        now,
        true,
        practice.balance(env.terms(), account),
        practice.canReset(account),
        zeroed);
  }

  /**
   * Totals the holdings' cost and bid value, so the difference is value minus cost, and invested
   * is the holdings' cost plus the bond principal.
   */
  private static PortfolioView view(
      ExchangeSection section,
      ExchangeEnv env,
      Portfolio portfolio,
      long now,
      boolean practice,
      long playBalance,
      boolean canReset,
      DividendRun dividends) {
    TradingTerms terms = env.terms();
    List<HoldingView> holdings = new ArrayList<>();
    List<BondView> bonds = new ArrayList<>();
    long cost = 0L;
    long value = 0L;
    // A null portfolio yields empty lists, zero totals and Long.MIN_VALUE as the last dividend
    // day.
    if (portfolio != null) {
      // Holdings and bonds are read under the section's lock, so code that locks the same section
      // cannot change them partway through the loop.
      synchronized (section) {
        for (Holding holding : portfolio.holdings()) {
          Listing listing = section.listing(env, holding.stockId());
          // A listing with no positive price is marked at a bid of zero, so the holding is valued
          // at nothing and its difference is minus its cost.
          long bid = listing.priceCents() > 0L ? listing.bid() : 0L;
          long mark = ExchangeMath.proceeds(holding.units(), bid);
          holdings.add(
              new HoldingView(
                  holding.stockId(),
                  nameKey(section, env, holding.stockId()),
                  holding.units(),
                  holding.cost(),
                  bid,
                  mark,
                  mark - holding.cost(),
                  holding.sellableUnits(now, terms.holdMillis()),
                  holding.earliestSellAt(now, terms.holdMillis()),
                  status(listing)));
          cost = ExchangeMath.add(cost, holding.cost());
          value = ExchangeMath.add(value, mark);
        }
        for (Bond bond : portfolio.bonds()) {
          bonds.add(
              new BondView(
                  bond.id(),
                  bond.term().key(),
                  bond.term().translationKey(),
                  bond.term().days(),
                  bond.principal(),
                  bond.interest(),
                  bond.boughtAt(),
                  bond.maturesAt(),
                  bond.matured(now)));
        }
      }
    }
    long principal = portfolio == null ? 0L : portfolio.bondPrincipal();
    return new PortfolioView(
        practice,
        holdings,
        bonds,
        cost,
        value,
        value - cost,
        principal,
        portfolio == null ? 0L : portfolio.bondInterest(),
        ExchangeMath.add(cost, principal),
        terms.maxPortfolio(),
        terms.maxPositionPerStock(),
        terms.maxBonds(),
        portfolio == null ? Long.MIN_VALUE : portfolio.dividendDay(),
        portfolio == null ? 0L : portfolio.dividend(),
        dividends,
        playBalance,
        canReset);
  }

  /**
   * Looks up the name in order: the fixed key for the index, then the registry's definition, then
   * the stored stock state, and finally an empty key.
   */
  private static String nameKey(ExchangeSection section, ExchangeEnv env, String stockId) {
    if ("neroeconomy:index".equals(stockId)) {
      return "stock.neroeconomy.index";
    }
    StockDefinition definition = env.registry().get(stockId);
    if (definition != null) {
      return definition.nameKey();
    }
    StockState state = section.state(stockId);
    return state == null ? "" : state.nameKey();
  }
}

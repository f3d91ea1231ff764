package za.co.weldedor.neroeconomy.economy;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Snapshot of the supply: the amounts held in circulation, reserve, escrow, exchange and houses,
 * the day's and all-time mint/burn figures, the day's budget use, and the balance checks.
 */
public record SupplyReport(long circulation, long reserve, long escrow, long exchange, long houses,
    long mintedToday, long burnedToday, long mintedAllTime, long burnedAllTime,
    Map<TransactionType, Long> mintedByReason, Map<TransactionType, Long> burnedByReason,
    Map<BudgetKind, Long> budgetUsedToday, long obligations, boolean supplyBalanced,
    boolean escrowBalanced, long exchangeHeld, boolean exchangeBalanced) {

  public SupplyReport {
    mintedByReason = Collections.unmodifiableMap(new EnumMap<>(mintedByReason));
    burnedByReason = Collections.unmodifiableMap(new EnumMap<>(burnedByReason));
    // Starting from BudgetKind.class lets an empty input map work; the EnumMap copy constructor
    // rejects an empty map that is not itself an EnumMap.
    EnumMap<BudgetKind, Long> budgets = new EnumMap<>(BudgetKind.class);
    budgets.putAll(budgetUsedToday);
    budgetUsedToday = Collections.unmodifiableMap(budgets);
  }

  public long total() {
    return circulation + reserve + escrow + exchange + houses;
  }

  public boolean healthy() {
    // Healthy only when all three balance checks pass.
    return supplyBalanced && escrowBalanced && exchangeBalanced;
  }
}

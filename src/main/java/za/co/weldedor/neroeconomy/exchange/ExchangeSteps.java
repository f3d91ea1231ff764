package za.co.weldedor.neroeconomy.exchange;

import java.util.function.Function;

import za.co.weldedor.neroeconomy.simulation.SimContext;
import za.co.weldedor.neroeconomy.simulation.SimPipeline;
import za.co.weldedor.neroeconomy.simulation.SimStep;

/**
 * Day-driven exchange steps: dividends once per day, and settlement of
 * matured bonds, delisted-stock payouts and the daily close.
 */
public final class ExchangeSteps {
  public static final String DIVIDENDS = "exchange_dividends";
  public static final String SETTLEMENT = "exchange_settlement";

  private ExchangeSteps() {}

  /** Registers both steps. */
  public static void register(SimPipeline pipeline, Function<SimContext, ExchangeEnv> env) {
    if (pipeline == null || env == null) {
      throw new IllegalArgumentException("exchange steps");
    }
    pipeline.register(new Dividends(env));
    pipeline.register(new Settlement(env));
  }

  /** UTC day number of a sim time. */
  private static long day(long timeMillis) {
    // floorDiv keeps times before the epoch on the earlier day. For example, -1 ms is day -1, not
    // day 0.
    return Math.floorDiv(timeMillis, PriceModel.DAY_MILLIS);
  }

  /** Cash dividends, paid at most once per day of the deadline clock. */
  private static final class Dividends implements SimStep {
    private final Function<SimContext, ExchangeEnv> env;

    Dividends(Function<SimContext, ExchangeEnv> env) {
      this.env = env;
    }

    @Override
    public String name() {
      return DIVIDENDS;
    }

    @Override
    public void run(SimContext context, long step) {
      ExchangeSection exchange = context.exchange();
      long day = day(context.deadlineTime());
      // Checked before building the env so a same-day repeat costs nothing.
      DividendRun last = exchange.dividends();
      // Also skips when the recorded day is later than now, so a clock moving backwards cannot pay
      // a second time.
      if (last.happened() && day <= last.day()) {
        return;
      }
      exchange.payDividends(env.apply(context), day);
    }
  }

  /** Maturity refunds, delisted-stock payouts and the daily close. Runs as housekeeping. */
  private static final class Settlement implements SimStep {
    private final Function<SimContext, ExchangeEnv> env;

    Settlement(Function<SimContext, ExchangeEnv> env) {
      this.env = env;
    }

    @Override
    public String name() {
      return SETTLEMENT;
    }

    @Override
    public boolean housekeeping() {
      return true;
    }

    @Override
    public void run(SimContext context, long step) {
      ExchangeSection exchange = context.exchange();
      // With no exchange state there is nothing to settle, and the env is not built.
      if (exchange.isEmpty()) {
        return;
      }
      ExchangeEnv env = this.env.apply(context);
      long time = context.deadlineTime();
      // Maturities and delisted payouts are checked on every run. Only the close below is limited
      // to day changes.
      exchange.matureBonds(env, time);
      exchange.payOutDelisted(env);
      // Settle once when this step crosses a day boundary of the sim clock.
      long yesterday = day(Math.min(context.previousTime(), time));
      if (day(time) != yesterday) {
        exchange.settle(env);
      }
    }
  }
}

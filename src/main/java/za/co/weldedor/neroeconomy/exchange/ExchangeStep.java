/*
 * Reprices stocks once per simulation step. Each run first drains the traded-item volume from the
 * book, then returns early if the exchange is disabled or no stock registry is available.
 * Otherwise it passes the exchange section an Inputs callback, which gives each stock a Gaussian
 * draw from its own random stream, the summed volume of its linked items, and a shock multiplier
 * for its id plus its linked ids. Wiring supplies the settings, registry, item catalog and shock
 * lookup; GAME reads live config, server stock data, the trading catalog and MarketShocks.
 */
package za.co.weldedor.neroeconomy.exchange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroeconomy.api.MarketShocks;
import za.co.weldedor.neroeconomy.book.ItemVolume;
import za.co.weldedor.neroeconomy.simulation.SimContext;
import za.co.weldedor.neroeconomy.simulation.SimStep;
import za.co.weldedor.neroeconomy.trade.ItemCatalog;
import za.co.weldedor.neroeconomy.trade.Trading;

/** Reprices stocks each step from Gaussian noise, traded item volume and live shock factors. */
public final class ExchangeStep implements SimStep {
  public static final String NAME = "exchange_prices";
  /**
   * The stock id is appended to this prefix, so each stock draws from its own named random stream.
   */
  public static final String PRICE_STREAM = "price:";

  /** Injected runtime wiring; the game uses live config and world state. */
  public interface Wiring {
    ExchangeSettings settings();

    StockRegistry registry(SimContext context);

    ItemCatalog items(SimContext context);

    double shock(List<String> ids, long time);
  }

  public static final Wiring GAME =
      new Wiring() {
        @Override
        public ExchangeSettings settings() {
          return ExchangeSettings.fromConfig();
        }

        @Override
        public StockRegistry registry(SimContext context) {
          MinecraftServer server = context.server();
          // With no server, the UNAVAILABLE registry is returned; run skips repricing whenever the
          // registry is null or not available.
          return server == null ? StockRegistry.UNAVAILABLE : StockData.forServer(server);
        }

        @Override
        public ItemCatalog items(SimContext context) {
          return Trading.env(context.store()).items();
        }

        @Override
        public double shock(List<String> ids, long time) {
          return MarketShocks.multiplier(ids, time);
        }
      };

  private final Wiring wiring;

  public ExchangeStep(Wiring wiring) {
    if (wiring == null) {
      throw new IllegalArgumentException("exchange step");
    }
    this.wiring = wiring;
  }

  @Override
  public String name() {
    return NAME;
  }

  @Override
  public void run(SimContext context, long step) {
    // The settings are fetched on every run, so with GAME a config change applies from the next
    // step.
    ExchangeSettings settings = wiring.settings();
    // Drain always (resets the accumulator); a disabled exchange just doesn't reprice.
    Map<String, ItemVolume> traded =
        context.store().book().drainTradedVolume(settings.volumePairCap(), settings.volumeAccountCap());
    if (!settings.enabled()) {
      return;
    }
    StockRegistry registry = wiring.registry(context);
    // The volume was drained before this check, so volume traded during a skipped step is not
    // carried into later steps.
    if (registry == null || !registry.available()) {
      return;
    }
    ItemCatalog items = wiring.items(context);
    // The time is taken once, so every stock's shock in this step is looked up at the same moment.
    long now = context.deadlineTime();
    context.store()
        .exchange()
        .step(
            registry,
            settings,
            step,
            context.stepMillis(),
            new ExchangeSection.Inputs() {
              @Override
              public double gaussian(String stockId) {
                return PriceModel.gaussian(context.random(PRICE_STREAM + stockId));
              }

              @Override
              public long volume(StockDefinition definition) {
                if (traded.isEmpty() || definition.linked().isEmpty()) {
                  return 0L;
                }
                // Sums the volume of every traded item the stock links to. For example, if the
                // traded volumes are {a: 100, b: 50} and the stock links only a, the result is
                // 100.
                long total = 0L;
                for (Map.Entry<String, ItemVolume> entry : traded.entrySet()) {
                  if (definition.linksItem(entry.getKey(), items)) {
                    total += entry.getValue().value();
                    // A running total that wraps negative is treated as overflow and capped at
                    // Long.MAX_VALUE.
                    if (total < 0L) {
                      return Long.MAX_VALUE; // saturate on overflow
                    }
                  }
                }
                return total;
              }

              @Override
              public double shock(StockDefinition definition) {
                // The stock's own id goes first, followed by its linked ids; the extra slot of
                // capacity is for the own id.
                List<String> ids = new ArrayList<>(definition.linked().size() + 1);
                ids.add(definition.id());
                ids.addAll(definition.linked());
                return wiring.shock(ids, now);
              }
            });
  }
}

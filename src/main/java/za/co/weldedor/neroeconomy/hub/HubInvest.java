/*
 * Keeps one player's investment hub state: practice or real mode, the open view, the picked
 * product or bond term, and the last quote and outlook. build reads products, bond offers and the
 * player's portfolio through Investing, turns them into InvestPages lines and totals, and hands
 * them to InvestPages.build for the requested page. The action methods choose the practice or real
 * Investing call from the practice flag and report results to the player through say. Every action
 * method drops the stored quote and outlook. signature hashes the same inputs build reads, so a
 * caller can tell when the page must be rebuilt.
 */
package za.co.weldedor.neroeconomy.hub;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.api.ExchangeApi;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.exchange.BondOutcome;
import za.co.weldedor.neroeconomy.exchange.BondTerm;
import za.co.weldedor.neroeconomy.exchange.ExchangeViews;
import za.co.weldedor.neroeconomy.exchange.Investing;
import za.co.weldedor.neroeconomy.exchange.PriceModel;
import za.co.weldedor.neroeconomy.exchange.PriceText;
import za.co.weldedor.neroeconomy.exchange.TradeQuote;
import za.co.weldedor.neroeconomy.exchange.TradeResult;
import za.co.weldedor.neroeconomy.exchange.TradingTerms;
import za.co.weldedor.neroeconomy.exchange.WeekOutlook;
import za.co.weldedor.neroeconomy.text.TimeText;

final class HubInvest {

    private final ServerPlayer player;
    /**
     * When true, portfolio reads, quotes and trades go to the practice variants in Investing, and
     * every message is wrapped in the practice line.
     */
    private boolean practice;
    private HubAction.InvestView view = HubAction.InvestView.PRODUCTS;
    /**
     * Holds either a product id or a bond term key, told apart by pickedBond; null means nothing
     * is picked.
     */
    private String picked;
    private boolean pickedBond;
    /**
     * The last preview shown; each action clears it so a quote never outlives the selection or
     * state it was priced against.
     */
    private InvestPages.Quote quote;
    private InvestPages.Outlook outlook;

    HubInvest(ServerPlayer player) {
        this.player = player;
    }

    private MinecraftServer server() {
        return player.level().getServer();
    }

    private UUID self() {
        return player.getUUID();
    }

    private long now() {
        return NeroEconomyCommon.CURRENCY_PROVIDER.now();
    }

    /**
     * In practice mode the translated line is nested inside the practice wrapper key, so the same
     * message keys serve both modes.
     */
    private void say(String key, Object... args) {
        MutableComponent line = Component.translatable(key, args);
        player.sendSystemMessage(practice
                ? Component.translatable("command.neroeconomy.invest.practice.line", line)
                : line);
    }

    /** Drops the current quote and outlook. */
    void clearQuote() {
        quote = null;
        outlook = null;
    }

    private ExchangeViews.PortfolioView portfolio() {
        return practice ? Investing.practicePortfolio(server(), self()) : Investing.portfolio(server(), self());
    }

    /**
     * Linear search by id; returns null when the id is absent, which callers treat as no pick.
     */
    private ExchangeViews.Product product(List<ExchangeViews.Product> products, String id) {
        for (ExchangeViews.Product product : products) {
            if (product.id().equals(id)) {
                return product;
            }
        }
        return null;
    }

    HubPages.Built build(int page) {
        long now = now();
        List<ExchangeViews.Product> products = Investing.products(server());
        List<InvestPages.ProductLine> productLines = new ArrayList<>();
        for (ExchangeViews.Product product : products) {
            // Delisted products are left out of the listing only; product() below still searches
            // the full list, so a picked delisted product keeps its pick and chart.
            if (product.statusKey().equals(TradeResult.DELISTED.translationKey())) {
                continue;
            }
            productLines.add(new InvestPages.ProductLine(product.id(), product.nameKey(), product.riskKey(),
                    product.statusKey(), product.index(), product.askCents(), product.bidCents(),
                    product.dayChangeBasisPoints(), product.dividendBasisPoints()));
        }
        List<InvestPages.BondTermLine> bondTerms = new ArrayList<>();
        for (ExchangeViews.BondOffer bond : Investing.bondOffers()) {
            bondTerms.add(new InvestPages.BondTermLine(bond.id(), bond.nameKey(), bond.riskKey(), bond.days(),
                    bond.rateBasisPoints()));
        }

        ExchangeViews.PortfolioView mine = portfolio();
        List<InvestPages.HoldingLine> holdings = new ArrayList<>();
        for (ExchangeViews.HoldingView holding : mine.holdings()) {
            holdings.add(new InvestPages.HoldingLine(holding.stockId(), holding.nameKey(), holding.statusKey(),
                    holding.units(), holding.cost(), holding.value(), holding.difference(), holding.sellableUnits(),
                    holding.earliestSellAt() > 0L ? Math.max(0L, holding.earliestSellAt() - now) : 0L, holding.bidCents()));
        }
        List<InvestPages.BondLine> bonds = new ArrayList<>();
        for (ExchangeViews.BondView bond : mine.bonds()) {
            bonds.add(new InvestPages.BondLine(bond.id(), bond.nameKey(), bond.days(), bond.principal(),
                    bond.interest(), Math.max(0L, bond.maturesAt() - now), bond.matured()));
        }
        InvestPages.Totals totals = new InvestPages.Totals(mine.cost(), mine.value(), mine.difference(),
                mine.bondPrincipal(), mine.invested(), mine.portfolioLimit(), mine.lastDividend(),
                mine.dividends().happened() ? mine.dividends().percent() : 100,
                mine.dividends().happened() && mine.dividends().scaled());

        InvestPages.Picked pick = null;
        InvestPages.Chart chart = null;
        // A bond pick is rebuilt from its key; if the key no longer parses, pick stays null. Bonds
        // never get a chart.
        if (picked != null && pickedBond) {
            BondTerm term = BondTerm.parse(picked);
            if (term != null) {
                pick = new InvestPages.Picked(term.key(), term.translationKey(), "invest.neroeconomy.risk.bond",
                        "", true, false);
            }
        } else if (picked != null) {
            ExchangeViews.Product product = product(products, picked);
            if (product != null) {
                pick = new InvestPages.Picked(product.id(), product.nameKey(), product.riskKey(),
                        product.statusKey(), false, product.index());
                chart = chart(product, now);
            }
        }

        InvestPages.InvestView investView = new InvestPages.InvestView(practice, view, ExchangeApi.enabled(),
                productLines, bondTerms, holdings, bonds, totals, mine.playBalance(), mine.canReset(),
                pick, chart, quote, outlook);
        return InvestPages.build(investView, page);
    }

    /** The price chart for the picked product, if the server recorded any. */
    private InvestPages.Chart chart(ExchangeViews.Product product, long now) {
        // No recorded history means no chart at all, not an empty one.
        ExchangeApi.History history = EconomyStore.get(server()).exchange().history(product.id()).orElse(null);
        if (history == null) {
            return null;
        }
        long[] recent = history.recentCents().stream().mapToLong(Long::longValue).toArray();
        long[] daily = history.dailyCents().stream().mapToLong(Long::longValue).toArray();
        // Long.MIN_VALUE marks "never split" and becomes -1; otherwise the split day is placed
        // within the daily series using today's day number, where floorDiv keeps negative times
        // rounding down.
        int split = product.lastSplitDay() == Long.MIN_VALUE
                ? -1
                : InvestPages.dayIndex(daily.length, Math.floorDiv(now, PriceModel.DAY_MILLIS), product.lastSplitDay());
        return new InvestPages.Chart(recent, daily, split,
                product.statusKey().equals(TradeResult.HALTED.translationKey()));
    }

    /** Hash of the state the page is built from. */
    long signature() {
        // Products and portfolio are included so price moves or trades change the hash even when
        // the hub selection is unchanged; this relies on those views' hashCode.
        return Objects.hash(practice, view, picked, quote, outlook,
                Investing.products(server()), portfolio());
    }

    /**
     * Changing the view or mode clears the quote because it was priced for the previous context.
     */
    void view(HubAction.InvestView next) {
        view = next;
        clearQuote();
    }

    void practice(boolean next) {
        practice = next;
        clearQuote();
    }

    void pick(HubPages.RowRef row) {
        picked = row.item();
        // Any row kind other than BOND_TERM is treated as a product id.
        pickedBond = row.kind() == HubPages.RowRef.Kind.BOND_TERM;
        clearQuote();
    }

    void quote(long credits) {
        clearQuote();
        if (picked == null) {
            return;
        }
        if (pickedBond) {
            BondTerm term = BondTerm.parse(picked);
            if (term == null) {
                return;
            }
            // Bond quotes are worked out locally from the configured rate: the term's days go in
            // the units slot, the credits fill total, net and cost basis, and the interest fills
            // gain and gain payable, with ok always true.
            int rate = TradingTerms.fromConfig().bondRateBps(term);
            long interest = BondTerm.interest(credits, rate);
            quote = new InvestPages.Quote(HubAction.INVEST_QUOTE, true, "", credits, term.days(), 0L, credits, 0L,
                    credits, credits, interest, interest, 0L, 0L, 0L, 0L, false);
            WeekOutlook.Outcome week = Investing.bondOutlook(term, credits);
            // The outlook is optional; when Investing returns null, only the quote is shown.
            if (week != null) {
                outlook = new InvestPages.Outlook(week.bad(), week.typical(), week.good(), week.days());
            }
            return;
        }
        // Product quotes come from Investing for the current mode; the outlook below is asked for
        // without the practice flag.
        TradeQuote priced = practice
                ? Investing.practiceQuoteBuyForCredits(server(), self(), picked, credits)
                : Investing.quoteBuyForCredits(server(), self(), picked, credits);
        quote = quoteOf(HubAction.INVEST_QUOTE, credits, priced, false);
        WeekOutlook.Outcome week = Investing.outlook(server(), picked, credits);
        if (week != null) {
            outlook = new InvestPages.Outlook(week.bad(), week.typical(), week.good(), week.days());
        }
    }

    /**
     * ok is forced true for a reduced quote so a sale that would cut the gain is still shown for
     * the player to accept. The hold countdown is computed against the current time the same way
     * as in build.
     */
    private static InvestPages.Quote quoteOf(HubAction action, long asked, TradeQuote priced, boolean reduced) {
        return new InvestPages.Quote(action, priced.ok() || reduced, priced.reasonKey(), asked, priced.units(),
                priced.unitPriceCents(), priced.total(), priced.fee(), priced.net(), priced.costBasis(),
                priced.gain(), priced.gainPayable(), priced.gainForfeited(), priced.loss(),
                priced.sellableUnits(),
                priced.earliestSellAt() > 0L ? Math.max(0L, priced.earliestSellAt() - NeroEconomyCommon.CURRENCY_PROVIDER.now()) : 0L,
                reduced);
    }

    /**
     * Prefers a listed product's name, then a held product's name; an empty name key is skipped,
     * and the raw id is the last fallback.
     */
    private Component name(String stockId) {
        for (ExchangeViews.Product product : Investing.products(server())) {
            if (product.id().equals(stockId) && !product.nameKey().isEmpty()) {
                return Component.translatable(product.nameKey());
            }
        }
        for (ExchangeViews.HoldingView holding : portfolio().holdings()) {
            if (holding.stockId().equals(stockId) && !holding.nameKey().isEmpty()) {
                return Component.translatable(holding.nameKey());
            }
        }
        return Component.literal(stockId);
    }

    private static Component duration(long millis) {
        TimeText.Remaining left = TimeText.remaining(millis);
        return Component.translatable(left.key(), left.first(), left.second());
    }

    void buy(UUID requestId, long credits) {
        clearQuote();
        // Unlike quote, buying with nothing picked tells the player to pick first.
        if (picked == null) {
            say("gui.neroeconomy.hub.invest.pick_first");
            return;
        }
        if (pickedBond) {
            BondTerm term = BondTerm.parse(picked);
            if (term == null) {
                return;
            }
            BondOutcome done = practice
                    ? Investing.practiceBuyBond(server(), self(), term, credits, requestId)
                    : Investing.buyBond(server(), self(), term, credits, requestId);
            if (!done.ok()) {
                // Failures pass two zero arguments, the same two-argument shape the sell path
                // fills with gain payable and gain.
                say(done.result().translationKey(), 0L, 0L);
                return;
            }
            say("gui.neroeconomy.hub.invest.bond_bought", Component.translatable(term.translationKey()),
                    done.bond().principal(), done.bond().interest(), duration(term.millis()));
            return;
        }
        TradeQuote done = practice
                ? Investing.practiceBuyForCredits(server(), self(), picked, credits, requestId)
                : Investing.buyForCredits(server(), self(), picked, credits, requestId);
        if (!done.ok()) {
            say(done.result().translationKey(), 0L, 0L);
            return;
        }
        say("command.neroeconomy.invest.bought",
                done.units(), name(picked), PriceText.credits(done.unitPriceCents()),
                done.total(), done.fee(), done.net());
        // The hold notice appears only when the configured hold time is positive.
        long hold = TradingTerms.fromConfig().holdMillis();
        if (hold > 0L) {
            say("command.neroeconomy.invest.hold", duration(hold));
        }
    }

    void sellQuote(HubPages.RowRef row, long units) {
        clearQuote();
        // A units value of 0 means sell everything and is sent as Long.MAX_VALUE, while the quote
        // records the asked amount as 0.
        long asked = units == 0L ? Long.MAX_VALUE : units;
        TradeQuote priced = practice
                ? Investing.practiceQuoteSell(server(), self(), row.item(), asked)
                : Investing.quoteSell(server(), self(), row.item(), asked);
        // GAIN_REDUCED marks the quote as reduced, which quoteOf turns into a showable quote.
        quote = quoteOf(HubAction.INVEST_SELL_QUOTE, units, priced,
                priced.result() == TradeResult.GAIN_REDUCED);
    }

    void sell(UUID requestId, HubPages.RowRef row, long units, long acceptedGain) {
        clearQuote();
        String stockId = row.item();
        Component name = name(stockId);
        // Same sell-all mapping as sellQuote: 0 becomes Long.MAX_VALUE.
        long asked = units == 0L ? Long.MAX_VALUE : units;
        TradeQuote done = practice
                ? Investing.practiceSell(server(), self(), stockId, asked, requestId)
                : Investing.sell(server(), self(), stockId, asked, acceptedGain, requestId);
        if (!done.ok()) {
            say(done.result().translationKey(), done.gainPayable(), done.gain());
            // After a holding-period refusal, the player is also told how many units can be sold
            // and how long until the rest are free.
            if (done.result() == TradeResult.HOLDING_PERIOD && done.earliestSellAt() > 0L) {
                say("command.neroeconomy.invest.sellable",
                        done.sellableUnits(), duration(done.earliestSellAt() - now()));
            }
            return;
        }
        // A positive loss picks the loss message; otherwise the gain message shows cost basis and
        // gain payable.
        if (done.loss() > 0L) {
            say("command.neroeconomy.invest.sold_loss",
                    done.units(), name, PriceText.credits(done.unitPriceCents()),
                    done.total(), done.loss(), done.fee(), done.net());
        } else {
            say("command.neroeconomy.invest.sold_gain",
                    done.units(), name, PriceText.credits(done.unitPriceCents()),
                    done.total(), done.costBasis(), done.gainPayable(), done.fee(), done.net());
        }
        // When part of the gain was forfeited, a further line reports payable, full and forfeited
        // amounts.
        if (done.gainForfeited() > 0L) {
            say("command.neroeconomy.invest.sold_reduced",
                    done.gainPayable(), done.gain(), done.gainForfeited());
        }
    }

    void redeem(UUID requestId, HubPages.RowRef row) {
        clearQuote();
        // Bonds are redeemed by the row's id, not by its item string as products are.
        BondOutcome done = practice
                ? Investing.practiceRedeemBond(server(), self(), row.id(), requestId)
                : Investing.redeemBond(server(), self(), row.id(), requestId);
        if (!done.ok()) {
            say(done.result().translationKey(), 0L, 0L);
            return;
        }
        // No interest and no more than the principal paid counts as an early redemption.
        if (done.interest() <= 0L && done.paid() <= done.bond().principal()) {
            say("command.neroeconomy.invest.bond.redeemed_early", done.paid(), done.bond().interest());
        } else {
            say("command.neroeconomy.invest.bond.paid_out", done.paid(), done.interest());
        }
    }

    void reset(UUID requestId) {
        clearQuote();
        // Reset is a no-op outside practice mode and gives no message.
        if (!practice) {
            return;
        }
        TradeResult result = Investing.practiceReset(server(), self(), requestId);
        if (!result.ok()) {
            say(result.translationKey(), 0L, 0L);
            return;
        }
        // The new play balance is read back from a fresh practice portfolio after the reset
        // succeeds.
        say("command.neroeconomy.invest.practice.reset",
                Investing.practicePortfolio(server(), self()).playBalance());
    }
}

package za.co.weldedor.neroeconomy.command;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.api.ExchangeApi;
import za.co.weldedor.neroeconomy.exchange.BondOutcome;
import za.co.weldedor.neroeconomy.exchange.BondTerm;
import za.co.weldedor.neroeconomy.exchange.DividendRun;
import za.co.weldedor.neroeconomy.exchange.ExchangeViews;
import za.co.weldedor.neroeconomy.exchange.Investing;
import za.co.weldedor.neroeconomy.exchange.PriceText;
import za.co.weldedor.neroeconomy.exchange.TradeQuote;
import za.co.weldedor.neroeconomy.exchange.TradeResult;
import za.co.weldedor.neroeconomy.exchange.TradingTerms;
import za.co.weldedor.neroeconomy.text.ShortIds;
import za.co.weldedor.neroeconomy.text.TimeText;

/**
 * <p>The exchange commands: everything under {@code invest} and its play-money twin
 * {@code invest practice}. The two trees share one set of subcommands - the practice one trades the
 * mirrored book ({@code Investing.practice*}), wraps every line in the practice frame, and has an
 * extra {@code reset} verb.</p>
 *
 * <p>This class owns none of the trading rules, only their speaking: results become translated
 * lines, and every failure path lands in {@link TradingCommands#fail}.</p>
 */
final class InvestCommands {
    /**
     * Literal appended after the amount on sell. It turns the plain sale into one that accepts a
     * reduced gain.
     */
    private static final String ACCEPT = "accept-reduced";

    private InvestCommands() {
    }

    /** The {@code invest} tree, both the market floor and {@code invest practice}. */
    static LiteralArgumentBuilder<CommandSourceStack> invest() {
        // List exists only on the real tree and reset only on the practice tree. Everything from
        // trading is built twice, once per book.
        return trading(Commands.literal("invest").then(Commands.literal("list").executes(InvestCommands::list)), false)
            .then(trading(Commands.literal("practice"), true)
                .then(Commands.literal("reset").executes(InvestCommands::reset)));
    }

    /**
     * The trading verbs shared by the cash book and its play-money twin. {@code practice} switches the
     * trading to the mirrored book and frames every message as practice; {@code reset} is a
     * practice-only verb and is added at the call site.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> trading(
            final LiteralArgumentBuilder<CommandSourceStack> root, final boolean practice) {
        return root
            // invest buy <stock> <credit amount>
            .then(Commands.literal("buy")
                .then(Commands.argument("stock", IdentifierArgument.id()).suggests(STOCKS)
                    .then(Commands.argument("credits", LongArgumentType.longArg(1L))
                        .executes(c -> buy(c, practice)))))
            // invest sell <stock> all  |  invest sell <stock> <units>
            .then(Commands.literal("sell")
                .then(Commands.argument("stock", IdentifierArgument.id()).suggests(held(practice))
                    .then(Commands.literal("all")
                        .executes(c -> sell(c, practice, true, false))
                        .then(Commands.literal(ACCEPT)
                            .executes(c -> sell(c, practice, true, true))))
                    .then(Commands.argument("units", LongArgumentType.longArg(1L))
                        .executes(c -> sell(c, practice, false, false))
                        .then(Commands.literal(ACCEPT)
                            .executes(c -> sell(c, practice, false, true))))))
            // invest portfolio
            .then(Commands.literal("portfolio").executes(c -> portfolio(c, practice)))
            // invest bond buy <term> <credit amount> | invest bond redeem <id>
            .then(Commands.literal("bond")
                .then(Commands.literal("buy")
                    .then(Commands.argument("term", StringArgumentType.word()).suggests(TERMS)
                        .then(Commands.argument("credits", LongArgumentType.longArg(1L))
                            .executes(c -> bondBuy(c, practice)))))
                .then(Commands.literal("redeem")
                    .then(Commands.argument("id", StringArgumentType.word()).suggests(bonds(practice))
                        .executes(c -> bondRedeem(c, practice)))));
    }

    /** Every product id {@code buy} takes - tradeable and halted alike, the index as the {@code index} alias. */
    private static final SuggestionProvider<CommandSourceStack> STOCKS = (context, builder) -> {
        final List<String> ids = new ArrayList<>();
        for (final ExchangeViews.Product product : Investing.products(context.getSource().getServer())) {
            // Halted products are still offered, so a buy can be typed and refused with the halted
            // reason. Delisted and other untradeable products are left out.
            if (product.tradeable() || product.statusKey().equals(TradeResult.HALTED.translationKey())) {
                // The index is offered by its alias, not its full id.
                ids.add(product.index() ? "index" : product.id());
            }
        }
        return SharedSuggestionProvider.suggest(ids, builder);
    };

    /** Only what the player holds, so {@code sell}'s tab-completion offers nothing it cannot sell. */
    private static SuggestionProvider<CommandSourceStack> held(final boolean practice) {
        return (context, builder) -> {
            final ServerPlayer player = context.getSource().getPlayer();
            // A source without a player, such as the console, gets no suggestions rather than an
            // error.
            if (player == null) {
                return builder.buildFuture();
            }
            final List<String> ids = new ArrayList<>();
            for (final ExchangeViews.HoldingView holding : view(player, practice).holdings()) {
                // The index holding's full id is shown as the same alias that buy suggests.
                ids.add(holding.stockId().equals("neroeconomy:index") ? "index" : holding.stockId());
            }
            return SharedSuggestionProvider.suggest(ids, builder);
        };
    }

    /** The bond term keys. */
    private static final SuggestionProvider<CommandSourceStack> TERMS = (context, builder) -> {
        final List<String> keys = new ArrayList<>();
        for (final BondTerm term : BondTerm.values()) {
            keys.add(term.key());
        }
        return SharedSuggestionProvider.suggest(keys, builder);
    };

    /** The player's bonds in their short-id form, for {@code bond redeem}. */
    private static SuggestionProvider<CommandSourceStack> bonds(final boolean practice) {
        return (context, builder) -> {
            final ServerPlayer player = context.getSource().getPlayer();
            return player == null ? builder.buildFuture()
                : SharedSuggestionProvider.suggest(ShortIds.all(bondIds(player, practice)), builder);
        };
    }

    /** The player's bond ids, in the order their book lists them. */
    private static List<UUID> bondIds(final ServerPlayer player, final boolean practice) {
        final List<UUID> ids = new ArrayList<>();
        for (final ExchangeViews.BondView bond : view(player, practice).bonds()) {
            ids.add(bond.id());
        }
        return ids;
    }

    private static MinecraftServer server(final ServerPlayer player) {
        return player.level().getServer();
    }

    /** The acting player's real book or their mirrored practice book, per the command they ran. */
    private static ExchangeViews.PortfolioView view(final ServerPlayer player, final boolean practice) {
        return practice ? Investing.practicePortfolio(server(player), player.getUUID())
            : Investing.portfolio(server(player), player.getUUID());
    }

    /** Say one line, dressing it in the practice frame when it speaks for the mirror. */
    private static void say(final CommandContext<CommandSourceStack> ctx, final boolean practice,
                            final String key, final Object... args) {
        final Component line = Component.translatable(key, args);
        // The final false keeps the line from being echoed to other operators.
        ctx.getSource().sendSuccess(() -> practice
                ? Component.translatable("command.neroeconomy.invest.practice.line", line) : line, false);
    }

    /** Refuse a command the exchange could not serve. */
    private static int refuse(
        final CommandContext<CommandSourceStack> ctx, final TradeResult why, final long amount, final long detail) {
        // Amount and detail become the translation's arguments. The short form below passes zeros.
        return TradingCommands.fail(ctx, why.translationKey(), amount, detail);
    }

    /** Refuse a command the exchange could not serve. */
    private static int refuse(final CommandContext<CommandSourceStack> ctx, final TradeResult why) {
        return refuse(ctx, why, 0L, 0L);
    }

    /**
     * Normalise a sender's stock token against the live catalogue, refusing with an
     * {@code UNKNOWN_STOCK} line when nothing in it fits.
     *
     * @return the resolved id, or {@code null} once the refusal has been sent
     */
    private static String stock(final CommandContext<CommandSourceStack> ctx,
        final ServerPlayer player) throws CommandSyntaxException {
        // Resolution goes through the live catalogue, so the alias and full ids reach the same
        // stock id.
        final String id = Investing.resolve(server(player), IdentifierArgument.getId(ctx, "stock").toString());
        // The refusal is sent here. Callers must return 0 on null without sending a second line.
        if (id == null) {
            refuse(ctx, TradeResult.UNKNOWN_STOCK);
        }
        return id;
    }

    /** A stock's name out of the player's own book, falling back to the live catalogue. */
    private static Component name(final ExchangeViews.PortfolioView view, final String stockId, final MinecraftServer server) {
        for (final ExchangeViews.HoldingView holding : view.holdings()) {
            if (holding.stockId().equals(stockId) && !holding.nameKey().isEmpty()) {
                return Component.translatable(holding.nameKey());
            }
        }
        return name(server, stockId);
    }

    /** A stock's name out of the live catalogue, or its id when the catalogue has no name for it. */
    private static Component name(final MinecraftServer server, final String stockId) {
        for (final ExchangeViews.Product product : Investing.products(server)) {
            if (product.id().equals(stockId) && !product.nameKey().isEmpty()) {
                return Component.translatable(product.nameKey());
            }
        }
        return Component.literal(stockId);
    }

    /** A wait as words - how long until a hold or a bond ends. */
    private static Component duration(final long millis) {
        final TimeText.Remaining left = TimeText.remaining(millis);
        return Component.translatable(left.key(), left.first(), left.second());
    }

    /** A signed credit amount, {@code +} only when it is a gain - a loss's own {@code -} does its work. */
    private static String signed(final long value) {
        // Zero has no sign. For example, 5 gives "+5", -5 gives "-5" and 0 gives "0".
        return value > 0L ? "+" + value : Long.toString(value);
    }

    private static int list(final CommandContext<CommandSourceStack> ctx) {
        final ServerPlayer player = TradingCommands.trader(ctx, false);
        if (player == null) {
            return 0;
        }
        final MinecraftServer server = server(player);
        // Say the exchange is off above the catalogue.
        if (!ExchangeApi.enabled()) {
            say(ctx, false, TradeResult.EXCHANGE_OFF.translationKey());
        }
        say(ctx, false, "command.neroeconomy.invest.list.header");
        for (final ExchangeViews.Product product : Investing.products(server)) {
            final Component name = Component.translatable(product.nameKey());
            final String id = product.index() ? "index" : product.id();
            // Delisted products get a name-only line, with no prices or risk.
            if (product.statusKey().equals(TradeResult.DELISTED.translationKey())) {
                say(ctx, false, "command.neroeconomy.invest.list.delisted", name);
                continue;
            }
            say(ctx, false, product.tradeable()
                    ? "command.neroeconomy.invest.list.row" : "command.neroeconomy.invest.list.row_halted",
                name, id, PriceText.credits(product.askCents()), PriceText.credits(product.bidCents()),
                PriceText.percent(product.dayChangeBasisPoints()), Component.translatable(product.riskKey()));
        }
        for (final ExchangeViews.BondOffer bond : Investing.bondOffers()) {
            say(ctx, false, "command.neroeconomy.invest.list.bond", Component.translatable(bond.nameKey()),
                bond.id(), PriceText.percent(bond.rateBasisPoints()), bond.days(), Component.translatable(bond.riskKey()));
        }
        // List exists only on the real tree, so it always reads the real book's dividend run.
        dividendNote(ctx, Investing.portfolio(server, player.getUUID()).dividends());
        return 1;
    }

    /** Say when the last dividend run was scaled down. */
    private static void dividendNote(final CommandContext<CommandSourceStack> ctx, final DividendRun dividends) {
        // Silent unless a run took place and was scaled down.
        if (dividends.happened() && dividends.scaled()) {
            say(ctx, false, "command.neroeconomy.invest.dividends_scaled", dividends.percent());
        }
    }

    private static int buy(final CommandContext<CommandSourceStack> ctx, final boolean practice) throws CommandSyntaxException {
        // The flag is true only for trades on the real book. List, portfolio, reset and every
        // practice verb pass false.
        final ServerPlayer player = TradingCommands.trader(ctx, !practice);
        if (player == null) {
            return 0;
        }
        final String stockId = stock(ctx, player);
        if (stockId == null) {
            return 0;
        }
        final MinecraftServer server = server(player);
        final long credits = LongArgumentType.getLong(ctx, "credits");

        // Each call gets a fresh random id, so two runs of the same command are two separate
        // requests.
        final TradeQuote done = practice
            ? Investing.practiceBuyForCredits(server, player.getUUID(), stockId, credits, UUID.randomUUID())
            : Investing.buyForCredits(server, player.getUUID(), stockId, credits, UUID.randomUUID());
        if (!done.ok()) {
            return refuse(ctx, done.result());
        }
        say(ctx, practice, "command.neroeconomy.invest.bought", done.units(), name(server, stockId),
            PriceText.credits(done.unitPriceCents()), done.total(), done.fee(), done.net());
        // The hold line follows every successful buy while the configured hold is above zero. A
        // zero hold drops the line.
        final long hold = TradingTerms.fromConfig().holdMillis();
        if (hold > 0L) {
            say(ctx, practice, "command.neroeconomy.invest.hold", duration(hold));
        }
        return 1;
    }

    private static int sell(final CommandContext<CommandSourceStack> ctx, final boolean practice, final boolean all,
                            final boolean acceptReduced) throws CommandSyntaxException {
        final ServerPlayer player = TradingCommands.trader(ctx, !practice);
        if (player == null) {
            return 0;
        }
        final String stockId = stock(ctx, player);
        if (stockId == null) {
            return 0;
        }
        final MinecraftServer server = server(player);
        final UUID id = player.getUUID();
        // The all form passes Long.MAX_VALUE as the unit count instead of looking up the holding
        // here. How that count is met is left to the sell call.
        final long units = all ? Long.MAX_VALUE : LongArgumentType.getLong(ctx, "units");
        // Read before the sale, while the holding is still in the player's book.
        final Component name = name(view(player, practice), stockId, server);

        final TradeQuote done;
        if (practice) {
            // The practice book takes no accepted amount, so the accept-reduced form has no effect
            // here and reaches the same call as the plain form.
            done = Investing.practiceSell(server, id, stockId, units, UUID.randomUUID());
        } else {
            // acceptReduced is an implicit quote-then-confirm: quote the sale and, when it would
            // reduce the gain, let that quoted amount be the player's acceptance. Without the flag
            // a reduced gain is refused below.
            long accepted = -1L;
            if (acceptReduced) {
                // Quote and sale are two separate calls. The quoted gainPayable travels into the
                // sale as the amount the player agreed to, which binds the sale to this quote
                // rather than to a later figure.
                final TradeQuote quoted = Investing.quoteSell(server, id, stockId, units);
                if (quoted.result() == TradeResult.GAIN_REDUCED) {
                    accepted = quoted.gainPayable();
                }
            }
            done = Investing.sell(server, id, stockId, units, accepted, UUID.randomUUID());
        }
        if (!done.ok()) {
            // The return value is dropped because a holding-period refusal may still need a second
            // line. This branch returns 0 below either way.
            refuse(ctx, done.result(), done.gainPayable(), done.gain());
            // Only a holding-period refusal with a known sell time gets the extra line. A zero
            // earliestSellAt means there is no time to report.
            if (done.result() == TradeResult.HOLDING_PERIOD && done.earliestSellAt() > 0L) {
                say(ctx, practice, "command.neroeconomy.invest.sellable", done.sellableUnits(),
                    duration(done.earliestSellAt() - NeroEconomyCommon.CURRENCY_PROVIDER.now()));
            }
            return 0;
        }
        // Any loss takes the loss line. A zero or positive gain takes the gain line.
        if (done.loss() > 0L) {
            say(ctx, practice, "command.neroeconomy.invest.sold_loss", done.units(), name,
                PriceText.credits(done.unitPriceCents()), done.total(), done.loss(), done.fee(), done.net());
        } else {
            say(ctx, practice, "command.neroeconomy.invest.sold_gain", done.units(), name,
                PriceText.credits(done.unitPriceCents()), done.total(), done.costBasis(), done.gainPayable(),
                done.fee(), done.net());
        }
        // An extra line, after the sale line, whenever part of the gain was not paid.
        if (done.gainForfeited() > 0L) {
            say(ctx, practice, "command.neroeconomy.invest.sold_reduced", done.gainPayable(), done.gain(), done.gainForfeited());
        }
        return 1;
    }

    private static int portfolio(final CommandContext<CommandSourceStack> ctx, final boolean practice) {
        final ServerPlayer player = TradingCommands.trader(ctx, false);
        if (player == null) {
            return 0;
        }
        final ExchangeViews.PortfolioView view = view(player, practice);
        if (practice) {
            // The play balance is shown before the empty check, so an empty practice book still
            // reports it.
            say(ctx, true, "command.neroeconomy.invest.practice.balance", view.playBalance());
        }
        if (view.isEmpty()) {
            say(ctx, practice, "command.neroeconomy.invest.portfolio.empty");
            return 1;
        }
        say(ctx, practice, "command.neroeconomy.invest.portfolio.header",
            view.cost(), view.value(), signed(view.difference()));
        final long now = NeroEconomyCommon.CURRENCY_PROVIDER.now();
        for (final ExchangeViews.HoldingView holding : view.holdings()) {
            // A holding without a name key falls back to its raw id.
            final Component name = holding.nameKey().isEmpty()
                ? Component.literal(holding.stockId()) : Component.translatable(holding.nameKey());
            say(ctx, practice, "command.neroeconomy.invest.portfolio.holding", name, holding.units(),
                holding.cost(), holding.value(), signed(holding.difference()), holding.sellableUnits());
            // Only holdings still under a hold carry a sell time above zero.
            if (holding.earliestSellAt() > 0L) {
                say(ctx, practice, "command.neroeconomy.invest.portfolio.waiting",
                    duration(holding.earliestSellAt() - now));
            }
            // Say a holding's market status beside its row.
            if (!holding.statusKey().isEmpty()) {
                // The status key is one of the TradeResult keys that refuse also uses, so it gets
                // the same two number arguments, both zero here.
                say(ctx, practice, holding.statusKey(), 0L, 0L);
            }
        }
        // Collect the bond ids once so every short id is taken against the same list.
        final List<UUID> ids = new ArrayList<>();
        for (final ExchangeViews.BondView bond : view.bonds()) {
            ids.add(bond.id());
        }
        for (final ExchangeViews.BondView bond : view.bonds()) {
            final Component name = Component.translatable(bond.nameKey());
            if (bond.matured()) {
                say(ctx, practice, "command.neroeconomy.invest.portfolio.bond_matured",
                    ShortIds.of(bond.id(), ids), name, bond.principal(), bond.interest());
            } else {
                say(ctx, practice, "command.neroeconomy.invest.portfolio.bond", ShortIds.of(bond.id(), ids),
                    name, bond.principal(), bond.interest(), duration(bond.maturesAt() - now));
            }
        }
        say(ctx, practice, "command.neroeconomy.invest.portfolio.limit", view.invested(), view.portfolioLimit());
        // A zero last dividend prints nothing.
        if (view.lastDividend() > 0L) {
            say(ctx, practice, "command.neroeconomy.invest.portfolio.dividend", view.lastDividend());
        }
        // Only the real book reports a scaled dividend run.
        if (!practice) {
            dividendNote(ctx, view.dividends());
        }
        return 1;
    }

    private static int bondBuy(final CommandContext<CommandSourceStack> ctx, final boolean practice) {
        final ServerPlayer player = TradingCommands.trader(ctx, !practice);
        if (player == null) {
            return 0;
        }
        final BondTerm term = BondTerm.parse(StringArgumentType.getString(ctx, "term"));
        if (term == null) {
            // An unrecognised term key fails before any amount is read or any book is touched.
            return TradingCommands.fail(ctx, "command.neroeconomy.invest.bond.unknown_term");
        }
        final long credits = LongArgumentType.getLong(ctx, "credits");
        final MinecraftServer server = server(player);

        final BondOutcome done = practice
            ? Investing.practiceBuyBond(server, player.getUUID(), term, credits, UUID.randomUUID())
            : Investing.buyBond(server, player.getUUID(), term, credits, UUID.randomUUID());
        if (!done.ok()) {
            return refuse(ctx, done.result());
        }
        say(ctx, practice, "command.neroeconomy.invest.bond.bought", Component.translatable(term.translationKey()),
            done.bond().principal(), done.bond().interest(), duration(term.millis()),
            ShortIds.of(done.bond().id(), bondIds(player, practice)));
        return 1;
    }

    private static int bondRedeem(final CommandContext<CommandSourceStack> ctx, final boolean practice) {
        final ServerPlayer player = TradingCommands.trader(ctx, !practice);
        if (player == null) {
            return 0;
        }
        // Resolution can fail in two ways. A prefix that matches more than one bond gets its own
        // ambiguous line, and one that matches none gets BOND_NOT_FOUND.
        final ShortIds.Match match = ShortIds.resolve(StringArgumentType.getString(ctx, "id"), bondIds(player, practice));
        if (!match.found()) {
            return TradingCommands.fail(ctx, match.ambiguous()
                ? "command.neroeconomy.trade.id_ambiguous" : TradeResult.BOND_NOT_FOUND.translationKey());
        }
        final MinecraftServer server = server(player);

        final BondOutcome done = practice
            ? Investing.practiceRedeemBond(server, player.getUUID(), match.id(), UUID.randomUUID())
            : Investing.redeemBond(server, player.getUUID(), match.id(), UUID.randomUUID());
        if (!done.ok()) {
            return refuse(ctx, done.result());
        }
        // Early redemption is told apart by the payout: no interest paid and no more than the
        // principal returned. For example, principal 1000 with paid 1000 and interest 0 takes the
        // early line, which shows the bond's scheduled interest. A payout of 1050 with interest 50
        // takes the paid-out line.
        if (done.interest() <= 0L && done.paid() <= done.bond().principal()) {
            say(ctx, practice, "command.neroeconomy.invest.bond.redeemed_early", done.paid(), done.bond().interest());
        } else {
            say(ctx, practice, "command.neroeconomy.invest.bond.paid_out", done.paid(), done.interest());
        }
        return 1;
    }

    private static int reset(final CommandContext<CommandSourceStack> ctx) {
        final ServerPlayer player = TradingCommands.trader(ctx, false);
        if (player == null) {
            return 0;
        }
        // A failed reset is refused with its own result, and the balance is not reported.
        final TradeResult result = Investing.practiceReset(server(player), player.getUUID(), UUID.randomUUID());
        if (!result.ok()) {
            return refuse(ctx, result);
        }
        // The balance is read after the reset so it shows the book's new state.
        say(ctx, true, "command.neroeconomy.invest.practice.reset",
            Investing.practicePortfolio(server(player), player.getUUID()).playBalance());
        return 1;
    }
}

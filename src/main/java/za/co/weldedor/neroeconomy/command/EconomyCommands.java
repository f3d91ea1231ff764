/*
 * Builds the Brigadier command trees for the economy and sends each executed node to a static
 * handler that checks the caller, reads or changes the economy stores, and answers with translated
 * chat messages. register installs one tree under three root names and also installs the trade
 * tree as its own root. root assembles the player subcommands, an admin branch gated by permission
 * level and by the admin-mutation config switch, and the job, bounty, auction, market, trading,
 * investment and gallery subtrees. Handlers that change state follow a common order: find the
 * player or account, parse the id, refuse while the ledger is frozen or the market is closed,
 * refuse funds that are still locked, and only then call the saved data or AdminOps. Most handlers
 * return Command.SINGLE_SUCCESS on success and 0 after sending a failure message.
 */
package za.co.weldedor.neroeconomy.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.admin.AdminOps;
import za.co.weldedor.neroeconomy.api.ExchangeApi;
import za.co.weldedor.neroeconomy.commodity.CommodityData;
import za.co.weldedor.neroeconomy.commodity.CommodityRegistry;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomySavedData;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.economy.Fees;
import za.co.weldedor.neroeconomy.economy.KnownAccounts;
import za.co.weldedor.neroeconomy.economy.SupplyReport;
import za.co.weldedor.neroeconomy.economy.TransactionRecord;
import za.co.weldedor.neroeconomy.economy.TransactionType;
import za.co.weldedor.neroeconomy.exchange.PriceText;
import za.co.weldedor.neroeconomy.exchange.StockData;
import za.co.weldedor.neroeconomy.goods.GoodsSource;
import za.co.weldedor.neroeconomy.guard.GuardReport;
import za.co.weldedor.neroeconomy.house.HouseData;
import za.co.weldedor.neroeconomy.house.HouseDefinition;
import za.co.weldedor.neroeconomy.house.HouseRegistry;
import za.co.weldedor.neroeconomy.house.HouseSection;
import za.co.weldedor.neroeconomy.hub.AuctionsPages;
import za.co.weldedor.neroeconomy.hub.HubOpener;
import za.co.weldedor.neroeconomy.hub.HubTab;
import za.co.weldedor.neroeconomy.hub.JobForm;
import za.co.weldedor.neroeconomy.market.CancelResult;
import za.co.weldedor.neroeconomy.market.ListingSource;
import za.co.weldedor.neroeconomy.market.MarketBuyOffer;
import za.co.weldedor.neroeconomy.market.MarketListing;
import za.co.weldedor.neroeconomy.market.MarketSavedData;
import za.co.weldedor.neroeconomy.obligation.AuctionRecord;
import za.co.weldedor.neroeconomy.obligation.EconomyJob;
import za.co.weldedor.neroeconomy.obligation.FulfillResult;
import za.co.weldedor.neroeconomy.obligation.JobTargets;
import za.co.weldedor.neroeconomy.obligation.JobType;
import za.co.weldedor.neroeconomy.obligation.ObligationSavedData;
import za.co.weldedor.neroeconomy.sibling.CallerRegistry;
import za.co.weldedor.neroeconomy.simulation.Simulation;
import za.co.weldedor.neroeconomy.telemetry.NeroEconomyTelemetry;
import za.co.weldedor.neroeconomy.text.ShortIds;
import za.co.weldedor.neroeconomy.text.TimeText;
import za.co.weldedor.nerolandcore.economy.CurrencyApi;

public final class EconomyCommands {
    /**
     * Upper bound of the sim step count argument. Brigadier rejects a larger number while parsing,
     * so simStep is never asked for more than 100 steps.
     */
    private static final int MAX_FORCED_STEPS = 100;
    /**
     * Rows printed per list by checkLines before the rest are summed into a single "more" line.
     */
    private static final int MAX_CHECK_LINES = 20;
    /**
     * Converts minute arguments and step lengths to the millisecond clock. For example, a 30
     * minute auction ends 1_800_000 ms after now, and a 90_000 ms sim step shows as 1 minute.
     */
    private static final long MILLIS_PER_MINUTE = 60_000L;

    /**
     * Holds only static members and is never instantiated.
     */
    private EconomyCommands() {
    }

    /**
     * Calls root once per alias, so each alias gets its own identical tree. The trade tree is
     * registered as a top-level command here and is also attached under every alias inside root,
     * so both forms reach the same handlers.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(root("eco"));
        dispatcher.register(root("economy"));
        dispatcher.register(root("neroeconomy"));
        dispatcher.register(TradingCommands.trade());
    }

    /**
     * Builds the whole command tree for one alias. Each requires predicate is a lambda that reads
     * EconomyConfig.ADMIN_MUTATIONS_ENABLED when Brigadier checks it, not when the tree is built.
     * So while the switch is off, mutation nodes such as give, take, set, health accept, market
     * close/open, sim step and gallery fail their requirement and are not offered.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> root(String name) {
        // Permission gates in this tree: looking up another player's balance needs gamemaster
        // level. The admin, export and erase branches need admin level. The pay amount must be at
        // least 1, and the sim step count is bounded to 1..MAX_FORCED_STEPS. Read-only admin views
        // (supply, stocks, houses, reload-check, health, sim status) stay available with mutations
        // switched off.
        return Commands.literal(name)
                .then(Commands.literal("balance")
                        .executes(EconomyCommands::ownBalance)
                        .then(Commands.argument("player", StringArgumentType.word())
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(EconomyCommands::otherBalance)))
                .then(Commands.literal("pay")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .then(Commands.argument("amount", LongArgumentType.longArg(1L))
                                        .executes(EconomyCommands::pay))))
                .then(Commands.literal("history")
                        .executes(EconomyCommands::history))
                .then(Commands.literal("hub")
                        .executes(context -> hub(context, null))
                        .then(Commands.argument("tab", StringArgumentType.word())
                                .suggests(HUB_TABS)
                                .executes(context -> hub(context,
                                        StringArgumentType.getString(context, "tab")))))
                .then(Commands.literal("privacy")
                        .then(Commands.literal("logging")
                                .then(Commands.argument("optOut", BoolArgumentType.bool())
                                        .executes(EconomyCommands::privacy))))
                .then(Commands.literal("admin")
                        .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                        .then(adminMutation("give", TransactionType.ADMIN_GRANT))
                        .then(adminMutation("take", TransactionType.ADMIN_TAKE))
                        .then(adminMutation("set", TransactionType.ADMIN_SET))
                        .then(Commands.literal("supply")
                                .executes(EconomyCommands::supply))
                        .then(Commands.literal("stocks")
                                .executes(EconomyCommands::stocks))
                        .then(Commands.literal("houses")
                                .executes(EconomyCommands::houses))
                        .then(Commands.literal("reload-check")
                                .executes(EconomyCommands::reloadCheck))
                        .then(Commands.literal("health")
                                .executes(EconomyCommands::health)
                                .then(Commands.literal("accept")
                                        .requires(source -> EconomyConfig.ADMIN_MUTATIONS_ENABLED.get())
                                        .executes(EconomyCommands::acceptFreshStart)))
                        .then(Commands.literal("market")
                                .requires(source -> EconomyConfig.ADMIN_MUTATIONS_ENABLED.get())
                                .then(Commands.literal("close")
                                        .executes(context -> marketSwitch(context, true)))
                                .then(Commands.literal("open")
                                        .executes(context -> marketSwitch(context, false))))
                        .then(Commands.literal("sim")
                                .executes(EconomyCommands::simStatus)
                                .then(Commands.literal("step")
                                        .requires(source -> EconomyConfig.ADMIN_MUTATIONS_ENABLED.get())
                                        .executes(context -> simStep(context, 1))
                                        .then(Commands.argument("steps", IntegerArgumentType.integer(1, MAX_FORCED_STEPS))
                                                .executes(context -> simStep(context,
                                                        IntegerArgumentType.getInteger(context, "steps")))))))
                .then(Commands.literal("export")
                        .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(EconomyCommands::export)))
                .then(Commands.literal("erase")
                        .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(EconomyCommands::erase)))
                .then(goodsJobTree("contract", JobType.CONTRACT))
                .then(goodsJobTree("delivery", JobType.DELIVERY))
                .then(bountyTree())
                .then(auctionTree())
                .then(marketTree())
                .then(TradingCommands.order())
                .then(TradingCommands.offer())
                .then(TradingCommands.rule())
                .then(TradingCommands.trade())
                // Investment layer.
                .then(InvestCommands.invest())
                .then(galleryTree());
    }

    /**
     * Shared shape for give, take and set: player name, then amount, then mutate with the given
     * transaction type. The amount floor is 0, unlike pay's 1, so set can bring a balance to zero.
     * The whole node depends on the mutation switch.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> adminMutation(
            String name, TransactionType type) {
        return Commands.literal(name)
                .requires(source -> EconomyConfig.ADMIN_MUTATIONS_ENABLED.get())
                .then(Commands.argument("player", StringArgumentType.word())
                        .then(Commands.argument("amount", LongArgumentType.longArg(0L))
                                .executes(context -> mutate(context, type))));
    }

    /**
     * Returns true after telling the caller the ledger is frozen, so each handler can write "if
     * (frozen(context)) return 0". Handlers call it before any store change so that nothing is
     * written while frozen.
     */
    private static boolean frozen(CommandContext<CommandSourceStack> context) {
        if (!EconomyHealth.frozen()) {
            return false;
        }
        context.getSource().sendFailure(Component.translatable("message.neroeconomy.frozen"));
        return true;
    }

    // Refuses with a message while the market close switch is on.
    private static boolean marketClosed(
            CommandContext<CommandSourceStack> context, ServerPlayer player) {
        // Reads the close switch from the server's EconomyStore on every call. Job posting,
        // claiming, auction creation and bidding call this helper; release and cancel do not.
        if (!EconomyStore.get(player.level().getServer()).marketClosed()) {
            return false;
        }
        context.getSource().sendFailure(Component.translatable("message.neroeconomy.market_closed"));
        return true;
    }

    // Gates a new liability on spendable funds rather than balance; the failure names what
    // is spendable and the vesting period.
    private static boolean locked(
            CommandContext<CommandSourceStack> context, ServerPlayer player, long amount) {
        // CURRENCY_PROVIDER.lockBlocks decides whether the amount exceeds what the player may
        // commit. When it does, the failure message carries the current spendable figure and the
        // configured vesting minutes, and the caller returns 0 without touching the ledger.
        if (!NeroEconomyCommon.CURRENCY_PROVIDER.lockBlocks(player.getUUID(), amount)) {
            return false;
        }
        context.getSource().sendFailure(Component.translatable(
                "command.neroeconomy.funds_locked",
                NeroEconomyCommon.CURRENCY_PROVIDER.spendable(player.getUUID()),
                EconomyConfig.STARTING_BALANCE_VEST_MINUTES.get()));
        return true;
    }

    /**
     * Prints the full supply audit in a fixed order: balances by holder, today's and all-time mint
     * and burn, per-reason mint and burn, per-kind daily budget use against
     * EconomySavedData.dailyLimit, obligations, exchange holdings, foreign ledger balances, then
     * the three balance checks. There is no frozen check, so it answers while the ledger is
     * frozen.
     */
    private static int supply(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        SupplyReport report = EconomyStore.get(source.getServer()).supplyReport();
        source.sendSuccess(() -> Component.translatable("command.neroeconomy.supply.header"), false);
        source.sendSuccess(() -> Component.translatable("command.neroeconomy.supply.balances",
                report.circulation(), report.reserve(), report.escrow(), report.exchange(),
                report.houses()), false);
        source.sendSuccess(() -> Component.translatable("command.neroeconomy.supply.today",
                report.mintedToday(), report.burnedToday()), false);
        source.sendSuccess(() -> Component.translatable("command.neroeconomy.supply.all_time",
                report.mintedAllTime(), report.burnedAllTime()), false);
        // One line per reason present in the map; a reason with no entry prints nothing. The
        // reason is rendered through transactionType so it appears as a translated label.
        report.mintedByReason().forEach((reason, amount) -> source.sendSuccess(
                () -> Component.translatable("command.neroeconomy.supply.minted_reason",
                        transactionType(reason), amount), false));
        report.burnedByReason().forEach((reason, amount) -> source.sendSuccess(
                () -> Component.translatable("command.neroeconomy.supply.burned_reason",
                        transactionType(reason), amount), false));
        // The budget label key is built from the lowercased enum name, so a kind named ABC
        // resolves to command.neroeconomy.budget.abc. The line shows the amount used today next to
        // that kind's daily limit.
        report.budgetUsedToday().forEach((kind, used) -> source.sendSuccess(
                () -> Component.translatable("command.neroeconomy.supply.budget",
                        Component.translatable(
                                "command.neroeconomy.budget." + kind.name().toLowerCase(Locale.ROOT)),
                        used, EconomySavedData.dailyLimit(kind)), false));
        source.sendSuccess(() -> Component.translatable("command.neroeconomy.supply.obligations",
                report.obligations()), false);
        // The exchange desk's holdings are shown as the report total followed by the first three
        // entries of heldParts, taken straight from the desk rather than from the report.
        long[] held = EconomyStore.get(source.getServer()).exchange().desk().heldParts();
        source.sendSuccess(() -> Component.translatable("command.neroeconomy.supply.exchange_held",
                report.exchangeHeld(), held[0], held[1], held[2]), false);
        // Foreign balances in the ledger: claimed kinds are shown as such, unclaimed ones as
        // orphans.
        EconomyStore.get(source.getServer()).ledger().foreignBalances()
                .forEach((kind, amount) -> source.sendSuccess(() -> Component.translatable(
                        CallerRegistry.GAME.claimed(kind)
                                ? "command.neroeconomy.supply.foreign"
                                : "command.neroeconomy.supply.foreign_orphan", kind, amount), false));
        // The same three check lines that health prints. Each turns its boolean into a translated
        // passed or failed word through checkLine.
        source.sendSuccess(() -> checkLine("command.neroeconomy.supply.check_supply",
                report.supplyBalanced()), false);
        source.sendSuccess(() -> checkLine("command.neroeconomy.supply.check_escrow",
                report.escrowBalanced()), false);
        source.sendSuccess(() -> checkLine("command.neroeconomy.supply.check_exchange",
                report.exchangeBalanced()), false);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Refuses while frozen. When the exchange is disabled or the autonomous economy is off, the
     * off notice is printed but the command goes on: the quote list, index and bonds are still
     * printed below it.
     */
    private static int stocks(CommandContext<CommandSourceStack> context) {
        if (frozen(context)) {
            return 0;
        }
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.getServer();
        if (!ExchangeApi.enabled() || !EconomyConfig.AUTONOMOUS_ECONOMY.get()) {
            source.sendSuccess(() -> Component.translatable(
                    "command.neroeconomy.stocks.off"), false);
        }
        // An empty quote list prints only the "none" line and no header. Otherwise the header
        // comes first and then one row per quote, formatted by stockLine.
        List<ExchangeApi.StockQuote> quotes = ExchangeApi.stocks(server);
        if (quotes.isEmpty()) {
            source.sendSuccess(() -> Component.translatable(
                    "command.neroeconomy.stocks.none"), false);
        } else {
            source.sendSuccess(() -> Component.translatable(
                    "command.neroeconomy.stocks.header"), false);
            for (ExchangeApi.StockQuote quote : quotes) {
                source.sendSuccess(() -> stockLine(quote), false);
            }
        }
        // The index line appears only when ExchangeApi.index returns a value. Its price goes
        // through PriceText.credits and its daily change, held in basis points, through
        // PriceText.percent.
        ExchangeApi.index(server).ifPresent(index -> source.sendSuccess(
                () -> Component.translatable("command.neroeconomy.stocks.index",
                        Component.translatable(index.nameKey()),
                        PriceText.credits(index.priceCents()),
                        PriceText.percent(index.dayChangeBasisPoints()), index.members()), false));
        // Bonds are listed after the stocks in every case, each with its rate converted from basis
        // points by PriceText.percent.
        for (ExchangeApi.BondQuote bond : ExchangeApi.bonds()) {
            source.sendSuccess(() -> Component.translatable("command.neroeconomy.stocks.bond",
                    Component.translatable(bond.nameKey()),
                    PriceText.percent(bond.rateBasisPoints())), false);
        }
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Refuses while frozen. Like stocks, the off notice does not stop the listing. One row per
     * house report is printed, followed by that house's top volumes or a quiet line.
     */
    private static int houses(CommandContext<CommandSourceStack> context) {
        if (frozen(context)) {
            return 0;
        }
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.getServer();
        HouseRegistry registry = HouseData.forServer(server);
        if (!EconomyConfig.AUTONOMOUS_ECONOMY.get()) {
            source.sendSuccess(() -> Component.translatable(
                    "command.neroeconomy.houses.off"), false);
        }
        source.sendSuccess(() -> Component.translatable(
                "command.neroeconomy.houses.header"), false);
        // The report is built against the current registry, so it can include ids whose definition
        // has since been removed.
        for (HouseSection.HouseReport report
                : EconomyStore.get(server).houses().report(registry)) {
            // A null definition marks a house that still has a report but is no longer defined. It
            // is labelled as retired with its raw id, and its working-capital target is shown as
            // 0.
            HouseDefinition house = registry.get(report.id());
            Component name = house != null
                    ? Component.translatable(house.nameKey())
                    : Component.translatable("command.neroeconomy.houses.retired",
                            report.id());
            long cap = house != null ? house.workingCapital() : 0L;
            source.sendSuccess(() -> Component.translatable("command.neroeconomy.houses.row",
                    name, report.capital(), cap, report.balance(), report.escrowed(),
                    report.paidToday(), report.receivedToday()), false);
            // The quiet line replaces the volume rows only when the house has no top volumes.
            if (report.top().isEmpty()) {
                source.sendSuccess(() -> Component.translatable(
                        "command.neroeconomy.houses.quiet"), false);
            }
            for (HouseSection.Volume volume : report.top()) {
                source.sendSuccess(() -> Component.translatable("command.neroeconomy.houses.top",
                        volume.key(), volume.units(), volume.value()), false);
            }
        }
        return Command.SINGLE_SUCCESS;
    }

    // Reports the loaded stock, house and commodity data with their problems, then the
    // guard's recipe check; succeeds only when no blocking failure is found.
    private static int reloadCheck(CommandContext<CommandSourceStack> context) {
        // The stock and house sections always print. The commodity section and the guard section
        // can each end the command early with 0, leaving the lines printed before them in chat.
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.getServer();
        source.sendSuccess(() -> Component.translatable(
                "command.neroeconomy.reload_check.header"), false);
        // Stock definitions.
        int listed = StockData.forServer(server).stocks().size();
        // Stock problems are fetched separately from the stock list. The count line shows both
        // figures, and checkLines prints at most MAX_CHECK_LINES of the problems.
        List<StockData.Problem> stockProblems = StockData.problems(server);
        source.sendSuccess(() -> Component.translatable("command.neroeconomy.reload_check.stocks",
                listed, stockProblems.size()), false);
        checkLines(source, stockProblems, problem -> Component.translatable(
                "command.neroeconomy.reload_check.file_problem", problem.id(), problem.word()));
        // House definitions.
        HouseRegistry houses = HouseData.forServer(server);
        source.sendSuccess(() -> Component.translatable("command.neroeconomy.reload_check.houses",
                houses.houses().size(), houses.problems().size()), false);
        checkLines(source, houses.problems(), problem -> Component.translatable(
                "command.neroeconomy.reload_check.file_problem", problem.file(), problem.word()));
        // The commodity check runs before the availability test, but its results are used only
        // after that test passes.
        CommodityData.Check check = CommodityData.check(server);
        CommodityRegistry registry = CommodityData.forServer(server);
        // An unavailable commodity registry ends the check with a failure, before any commodity
        // counts, clashes or guard results are shown.
        if (!registry.available()) {
            source.sendFailure(Component.translatable(
                    "command.neroeconomy.reload_check.unavailable"));
            return 0;
        }
        CommodityRegistry.LoadReport load = registry.report();
        source.sendSuccess(() -> Component.translatable(
                "command.neroeconomy.reload_check.commodities",
                registry.commodities().size(), load.files(), load.gatedFiles(),
                load.absent(), load.disabled()), false);
        source.sendSuccess(() -> Component.translatable(
                "command.neroeconomy.reload_check.commodity_problems", load.problems().size()),
                false);
        // A negative entry index means the problem belongs to the whole file, so the file-level
        // format is used. Otherwise the entry format adds the index inside that file.
        checkLines(source, load.problems(), problem -> problem.entry() < 0
                ? Component.translatable("command.neroeconomy.reload_check.file_problem",
                        problem.file(), problem.word())
                : Component.translatable("command.neroeconomy.reload_check.entry_problem",
                        problem.file(), problem.entry(), problem.word()));
        source.sendSuccess(() -> Component.translatable("command.neroeconomy.reload_check.clashes",
                load.clashes().size()), false);
        // Each clash names the item, the commodity kept and its file, and the commodity dropped
        // and its file.
        checkLines(source, load.clashes(), clash -> Component.translatable(
                "command.neroeconomy.reload_check.clash", clash.item(), clash.kept(), clash.keptFile(),
                clash.dropped(), clash.droppedFile()));
        // Guard problems get a heading and rows only when there are any, so a clean run prints no
        // line for them.
        if (!check.guardProblems().isEmpty()) {
            source.sendSuccess(() -> Component.translatable(
                    "command.neroeconomy.reload_check.guard_problems",
                    check.guardProblems().size()), false);
            checkLines(source, check.guardProblems(), problem -> Component.translatable(
                    "command.neroeconomy.reload_check.file_problem",
                    problem.file(), problem.word()));
        }
        GuardReport report = check.report();
        // Without readable recipes there is no guard report to show, so the command fails here
        // before printing the guard summary.
        if (!check.recipesReadable()) {
            source.sendFailure(Component.translatable(
                    "command.neroeconomy.reload_check.no_recipes"));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("command.neroeconomy.reload_check.guard",
                report.recipesRead(), report.recipesSkipped(), report.chainsChecked(),
                report.depth()), false);
        // Clashes are already counted above; only the other kinds print lines here.
        List<GuardReport.Failure> failures = report.failures().stream()
                .filter(failure -> failure.kind() != GuardReport.Kind.CLASH).toList();
        // SPREAD rows show commodity, cost and revenue. REDEEM rows add the recipe and step count.
        // Every other remaining kind uses the chain format with the same fields as REDEEM; CLASH
        // never reaches this switch because it was filtered out above.
        checkLines(source, failures, failure -> switch (failure.kind()) {
            case SPREAD -> Component.translatable("command.neroeconomy.reload_check.failure.spread",
                    failure.commodity(), failure.cost(), failure.revenue());
            case REDEEM -> Component.translatable("command.neroeconomy.reload_check.failure.redeem",
                    failure.commodity(), failure.recipe(), failure.cost(), failure.revenue(),
                    failure.steps());
            default -> Component.translatable("command.neroeconomy.reload_check.failure.chain",
                    failure.commodity(), failure.recipe(), failure.cost(),
                    failure.revenue(), failure.steps());
        });
        // The result depends only on the filtered guard failures. Stock, house and commodity
        // problems and clashes reported earlier are printed but do not make the command return 0.
        if (failures.isEmpty()) {
            source.sendSuccess(() -> Component.translatable(
                    "command.neroeconomy.reload_check.passed"), false);
            return Command.SINGLE_SUCCESS;
        }
        // The failure line also reports the sizes of the report's buyOff and sellOff lists next to
        // the failure count.
        source.sendFailure(Component.translatable("command.neroeconomy.reload_check.failed",
                failures.size(), report.buyOff().size(), report.sellOff().size()));
        return 0;
    }

    /**
     * Prints up to MAX_CHECK_LINES rows and then one "more" line with the count left over. For
     * example, 45 rows print 20 lines plus "more" with 25, 20 rows print exactly 20 lines, and an
     * empty list prints nothing.
     */
    private static <T> void checkLines(CommandSourceStack source, List<T> rows,
            Function<T, Component> line) {
        int shown = Math.min(rows.size(), MAX_CHECK_LINES);
        for (int index = 0; index < shown; index++) {
            // Each row is copied into a local first so that the lambda passed to sendSuccess
            // captures that row and not the loop index.
            T row = rows.get(index);
            source.sendSuccess(() -> line.apply(row), false);
        }
        int more = rows.size() - shown;
        if (more > 0) {
            source.sendSuccess(() -> Component.translatable(
                    "command.neroeconomy.reload_check.more", more), false);
        }
    }

    /**
     * A delisted stock shows only its name and last price. Halted and trading stocks share the
     * same arguments (sector, type, price, daily change) and differ only in the translation key.
     */
    private static Component stockLine(ExchangeApi.StockQuote quote) {
        Component name = Component.translatable(quote.nameKey());
        if (quote.delisted()) {
            return Component.translatable("command.neroeconomy.stocks.row_delisted", name,
                    PriceText.credits(quote.priceCents()));
        }
        return Component.translatable(quote.halted()
                        ? "command.neroeconomy.stocks.row_halted"
                        : "command.neroeconomy.stocks.row",
                name, Component.translatable("sector.neroeconomy." + quote.sector()),
                Component.translatable(quote.type().translationKey()),
                PriceText.credits(quote.priceCents()),
                PriceText.percent(quote.dayChangeBasisPoints()));
    }

    /**
     * Builds the label key from the lowercased enum name, so a type named ABC_DEF reads
     * command.neroeconomy.transaction_type.abc_def.
     */
    private static Component transactionType(TransactionType type) {
        return Component.translatable(
                "command.neroeconomy.transaction_type." + type.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Wraps a passed or failed word as the single argument of the given line key. supply and
     * health share it, so their check lines read the same.
     */
    private static Component checkLine(String key, boolean passed) {
        return Component.translatable(key, Component.translatable(passed
                ? "command.neroeconomy.check.passed"
                : "command.neroeconomy.check.failed"));
    }

    // Ledger health, the stored schema against schema 1, the sections present and the three
    // supply checks.
    private static int health(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        EconomyStore store = EconomyStore.get(source.getServer());
        // The frozen flag is read once and used for both the first line and the closing hint, so
        // the two cannot disagree within one reply.
        boolean frozen = EconomyHealth.frozen();
        source.sendSuccess(() -> Component.translatable(frozen
                ? "command.neroeconomy.health.frozen"
                : "command.neroeconomy.health.healthy"), false);
        // Shows the stored schema next to EconomyStore.SCHEMA so that a mismatch between the two
        // can be read off directly.
        source.sendSuccess(() -> Component.translatable("command.neroeconomy.health.schema",
                store.schema(), EconomyStore.SCHEMA), false);
        List<String> sections = store.sectionsPresent();
        // An empty section list gets its own message instead of an empty joined string.
        source.sendSuccess(() -> sections.isEmpty()
                ? Component.translatable("command.neroeconomy.health.no_sections")
                : Component.translatable("command.neroeconomy.health.sections",
                        String.join(", ", sections)), false);
        SupplyReport report = store.supplyReport();
        source.sendSuccess(() -> checkLine("command.neroeconomy.supply.check_supply",
                report.supplyBalanced()), false);
        source.sendSuccess(() -> checkLine("command.neroeconomy.supply.check_escrow",
                report.escrowBalanced()), false);
        source.sendSuccess(() -> checkLine("command.neroeconomy.supply.check_exchange",
                report.exchangeBalanced()), false);
        // The hint on how to accept a fresh start appears only while frozen. The accept node is
        // offered only while admin mutations are enabled.
        if (frozen) {
            source.sendSuccess(() -> Component.translatable(
                    "command.neroeconomy.health.how_to_accept"), false);
        }
        return Command.SINGLE_SUCCESS;
    }

    /**
     * AdminOps.acceptFreshStart returns false when there is nothing to accept, which is reported
     * as "not frozen". On success the true flag lets the server relay the message to other
     * operators and to the log.
     */
    private static int acceptFreshStart(CommandContext<CommandSourceStack> context) {
        if (!AdminOps.acceptFreshStart(context.getSource().getServer())) {
            return fail(context, "command.neroeconomy.health.not_frozen");
        }
        context.getSource().sendSuccess(
                () -> Component.translatable("command.neroeconomy.health.accepted"), true);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Read-only status of the simulation clock, returned as success even while frozen. The frozen
     * notice is added as a closing line rather than as a failure.
     */
    private static int simStatus(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        Simulation.Status status = Simulation.status(source.getServer());
        source.sendSuccess(() -> Component.translatable("command.neroeconomy.sim.header"), false);
        // Fast mode has no step length in minutes to show.
        source.sendSuccess(() -> status.fast()
                        ? Component.translatable("command.neroeconomy.sim.step_fast")
                        : Component.translatable("command.neroeconomy.sim.step_minutes",
                                status.stepMillis() / MILLIS_PER_MINUTE), false);
        // A lastStep of -1 means no step has run yet, and it prints "not started" instead of a
        // step number.
        source.sendSuccess(() -> status.lastStep() == -1
                        ? Component.translatable("command.neroeconomy.sim.not_started")
                        : Component.translatable("command.neroeconomy.sim.last_step",
                                status.lastStep()), false);
        source.sendSuccess(() -> Component.translatable("command.neroeconomy.sim.behind",
                status.behind()), false);
        source.sendSuccess(() -> Component.translatable(status.catchingUp()
                ? "command.neroeconomy.sim.catching_up"
                : "command.neroeconomy.sim.up_to_date"), false);
        source.sendSuccess(() -> Component.translatable(status.autonomous()
                ? "command.neroeconomy.sim.autonomous_on"
                : "command.neroeconomy.sim.autonomous_off"), false);
        source.sendSuccess(() -> Component.translatable("command.neroeconomy.sim.handlers",
                String.join(", ", Simulation.PIPELINE.names())), false);
        if (EconomyHealth.frozen()) {
            source.sendSuccess(() -> Component.translatable("message.neroeconomy.frozen"), false);
        }
        return Command.SINGLE_SUCCESS;
    }

    // Opens or closes the market through AdminOps; only an actual change is broadcast.
    private static int marketSwitch(
            CommandContext<CommandSourceStack> context, boolean closed) {
        boolean changed = AdminOps.setMarketClosed(context.getSource().getServer(), closed);
        // The key comes from both flags. For example, closed=true with changed=false gives
        // already_closed, and closed=false with changed=true gives opened.
        String key = !changed
                ? (closed
                        ? "command.neroeconomy.market_switch.already_closed"
                        : "command.neroeconomy.market_switch.already_open")
                : (closed
                        ? "command.neroeconomy.market_switch.closed"
                        : "command.neroeconomy.market_switch.opened");
        // The broadcast flag equals changed, so only a real switch is relayed to other operators.
        // When nothing changed, the method returns 0 without sending a failure message.
        context.getSource().sendSuccess(() -> Component.translatable(key), changed);
        return changed ? Command.SINGLE_SUCCESS : 0;
    }

    /**
     * Refuses while frozen. The Brigadier result is the number of steps that ran, so it can be
     * lower than requested, or 0.
     */
    private static int simStep(CommandContext<CommandSourceStack> context, int steps) {
        if (frozen(context)) {
            return 0;
        }
        // Reports the number of steps that actually ran.
        int ran = AdminOps.simStep(context.getSource().getServer(), steps);
        context.getSource().sendSuccess(() -> Component.translatable(
                "command.neroeconomy.sim.stepped", ran), true);
        return ran;
    }

    /**
     * Needs a player source; the console gets the player-only failure because it has no own
     * account.
     */
    private static int ownBalance(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            return playerOnly(context);
        }
        return sendBalance(context.getSource(), player.getUUID());
    }

    /**
     * The name goes through KnownAccounts. An unknown name has already been reported by
     * resolveAccount, so this method only returns 0.
     */
    private static int otherBalance(CommandContext<CommandSourceStack> context) {
        UUID target = resolveAccount(context);
        return target == null ? 0 : sendBalance(context.getSource(), target);
    }

    /**
     * Reads the CREDITS balance through CurrencyApi and shows it only to the caller; the false
     * flag keeps it out of operator broadcasts.
     */
    private static int sendBalance(CommandSourceStack source, UUID target) {
        long balance = CurrencyApi.getBalance(target, NeroEconomyCommon.CREDITS);
        source.sendSuccess(
                () -> Component.translatable("command.neroeconomy.balance", balance),
                false);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Checks run in this order: player source, target lookup, self-payment, frozen, lock on the
     * amount, then the transfer. A false return from CurrencyApi.transfer is reported as a failed
     * payment and nothing further happens.
     */
    private static int pay(CommandContext<CommandSourceStack> context) {
        ServerPlayer source = context.getSource().getPlayer();
        if (source == null) {
            return playerOnly(context);
        }
        UUID target = resolveAccount(context);
        if (target == null) {
            return 0;
        }
        long amount = LongArgumentType.getLong(context, "amount");
        // Paying oneself is refused before the frozen and lock checks, so it is reported as a
        // self-payment even while the ledger is frozen.
        if (source.getUUID().equals(target)) {
            context.getSource().sendFailure(Component.translatable("command.neroeconomy.self_payment"));
            return 0;
        }
        if (frozen(context) || locked(context, source, amount)) {
            return 0;
        }
        if (!CurrencyApi.transfer(source.getUUID(), target, NeroEconomyCommon.CREDITS, amount)) {
            context.getSource().sendFailure(Component.translatable("command.neroeconomy.payment_failed"));
            return 0;
        }
        context.getSource().sendSuccess(
                () -> Component.translatable("command.neroeconomy.payment_sent", amount),
                false);
        // The recipient is looked up by UUID among online players. An offline recipient still
        // receives the credits but gets no message.
        ServerPlayer online = context.getSource().getServer().getPlayerList().getPlayer(target);
        if (online != null) {
            online.sendSystemMessage(
                    Component.translatable("command.neroeconomy.payment_received", amount));
        }
        return Command.SINGLE_SUCCESS;
    }

    // Suggests only the hub tabs visible to the caller.
    private static final SuggestionProvider<CommandSourceStack> HUB_TABS = (context, builder) -> {
        ServerPlayer player = context.getSource().getPlayer();
        // The console has no player, so it gets the non-admin tab list.
        boolean admin = player != null && Commands.LEVEL_ADMINS.check(player.permissions());
        return SharedSuggestionProvider.suggest(
                HubTab.visibleTabs(admin).stream().map(HubTab::id), builder);
    };

    /**
     * TradingCommands.trader supplies the player or null. A tab name is optional; with none, null
     * is passed on so HubOpener chooses the tab. Opening also needs a terminal block entity found
     * by HubOpener.nearestAnchor.
     */
    private static int hub(
            CommandContext<CommandSourceStack> context, String tabName) {
        ServerPlayer player = TradingCommands.trader(context, false);
        if (player == null) {
            return 0;
        }
        HubTab tab = null;
        if (tabName != null) {
            tab = HubTab.parse(tabName);
            // A tab hidden from the caller is reported the same as one that does not exist.
            if (tab == null
                    || !tab.visible(Commands.LEVEL_ADMINS.check(player.permissions()))) {
                return TradingCommands.fail(
                        context, "command.neroeconomy.hub.unknown_tab", tabName);
            }
        }
        BlockEntity anchor = HubOpener.nearestAnchor(player);
        if (anchor == null) {
            return TradingCommands.fail(context, "command.neroeconomy.hub.no_terminal");
        }
        HubOpener.open(player, anchor, tab);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Shows up to the configured per-player history limit. Each timestamp is on the economy clock
     * and is converted to wall-clock millis before TimeText formats it as UTC minutes.
     */
    private static int history(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            return playerOnly(context);
        }
        List<TransactionRecord> rows = NeroEconomyCommon.CURRENCY_PROVIDER.activeData()
                .history(player.getUUID(), EconomyConfig.HISTORY_LIMIT_PER_PLAYER.get());
        context.getSource().sendSuccess(
                () -> Component.translatable("command.neroeconomy.history.header", rows.size()),
                false);
        rows.forEach(row -> context.getSource().sendSuccess(
                () -> Component.translatable(
                        "command.neroeconomy.history.row",
                        transactionType(row.type()),
                        row.amount(),
                        TimeText.utcMinutes(
                                NeroEconomyCommon.CURRENCY_PROVIDER.toWallMillis(row.timestamp()))),
                false));
        return Command.SINGLE_SUCCESS;
    }

    // Time left until a deadline on the economy clock.
    private static Component remaining(long economyDeadline) {
        // The difference is negative once the deadline has passed; TimeText.remaining turns it
        // into a translation key and two values for that key.
        TimeText.Remaining left = TimeText.remaining(
                economyDeadline - NeroEconomyCommon.CURRENCY_PROVIDER.now());
        return Component.translatable(left.key(), left.first(), left.second());
    }

    /**
     * true records an opt-out and false an opt-in for the caller's UUID in the active economy
     * data. The reply key follows the same flag.
     */
    private static int privacy(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            return playerOnly(context);
        }
        boolean optOut = BoolArgumentType.getBool(context, "optOut");
        NeroEconomyCommon.CURRENCY_PROVIDER.activeData().setLoggingOptOut(player.getUUID(), optOut);
        context.getSource().sendSuccess(() -> Component.translatable(
                optOut ? "command.neroeconomy.logging.opted_out"
                        : "command.neroeconomy.logging.opted_in"), false);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Unlike pay, the frozen check comes before the account lookup. AdminOps.credits applies the
     * amount according to the transaction type, and a false return is reported as a generic admin
     * failure.
     */
    private static int mutate(CommandContext<CommandSourceStack> context, TransactionType type) {
        if (frozen(context)) {
            return 0;
        }
        UUID target = resolveAccount(context);
        if (target == null) {
            return 0;
        }
        long amount = LongArgumentType.getLong(context, "amount");
        if (!AdminOps.credits(context.getSource().getServer(), target, amount, type)) {
            context.getSource().sendFailure(Component.translatable("command.neroeconomy.admin_failed"));
            return 0;
        }
        context.getSource().sendSuccess(
                () -> Component.translatable("command.neroeconomy.admin_success"), false);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Uses resolveSubject, so the target is an online name or a literal UUID. A null path from
     * AdminOps.export means the export failed. On success only the file name is shown, not the
     * full path, and the reply is not broadcast.
     */
    private static int export(CommandContext<CommandSourceStack> context) {
        UUID target = resolveSubject(context);
        if (target == null) {
            return 0;
        }
        Path output = AdminOps.export(context.getSource().getServer(), target);
        if (output == null) {
            context.getSource().sendFailure(Component.translatable("command.neroeconomy.export_failed"));
            return 0;
        }
        context.getSource().sendSuccess(
                () -> Component.translatable("command.neroeconomy.export_success", output.getFileName().toString()),
                false);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * AdminOps.erase returns nothing to check, so success is reported whenever the subject
     * resolves. The reply is broadcast to other operators.
     */
    private static int erase(CommandContext<CommandSourceStack> context) {
        UUID target = resolveSubject(context);
        if (target == null) {
            return 0;
        }
        AdminOps.erase(context.getSource().getServer(), target);
        context.getSource().sendSuccess(
                () -> Component.translatable("command.neroeconomy.erase_success"), true);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Suggests every registered item id. Whether a job can use the item is checked only when
     * posting, through ObligationSavedData.targetUsable.
     */
    private static final SuggestionProvider<CommandSourceStack> ITEM_IDS =
            (context, builder) -> SharedSuggestionProvider.suggestResource(
                    BuiltInRegistries.ITEM.keySet(), builder);
    /**
     * Suggests tag locations without a leading '#'. postGoods adds the prefix when the tag branch
     * is taken.
     */
    private static final SuggestionProvider<CommandSourceStack> ITEM_TAGS =
            (context, builder) -> SharedSuggestionProvider.suggestResource(
                    BuiltInRegistries.ITEM.getTags().map(tag -> tag.key().location()), builder);
    /**
     * Suggests every registered entity type, including minecraft:player, which postBounty turns
     * away on the entity branch.
     */
    private static final SuggestionProvider<CommandSourceStack> ENTITY_IDS =
            (context, builder) -> SharedSuggestionProvider.suggestResource(
                    BuiltInRegistries.ENTITY_TYPE.keySet(), builder);

    /**
     * Shared by contract and delivery. The item and tag branches differ only in the tag flag
     * passed to goodsTail. claim, fulfill and release take a full UUID and go to the same handlers
     * for both types, while list filters by the given type.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> goodsJobTree(
            String name, JobType type) {
        return Commands.literal(name)
                .then(Commands.literal("post")
                        .then(Commands.literal("item")
                                .then(Commands.argument("target", IdentifierArgument.id())
                                        .suggests(ITEM_IDS)
                                        .then(goodsTail(type, false))))
                        .then(Commands.literal("tag")
                                .then(Commands.argument("target", IdentifierArgument.id())
                                        .suggests(ITEM_TAGS)
                                        .then(goodsTail(type, true)))))
                .then(Commands.literal("claim")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(EconomyCommands::claimJob)))
                .then(Commands.literal("fulfill")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(EconomyCommands::fulfillJob)))
                .then(Commands.literal("release")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(EconomyCommands::releaseJob)))
                .then(Commands.literal("list")
                        .executes(context -> listJobs(context, type)));
    }

    /**
     * Contracts take quantity then payout. Deliveries insert a dimension and x, y, z between
     * quantity and payout, as in "delivery post item minecraft:stone 64 minecraft:overworld 10 64
     * -20 500". Quantity is bounded by JobForm.MAX_QUANTITY and payout must be at least 1.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, Integer> goodsTail(
            JobType type, boolean tag) {
        RequiredArgumentBuilder<CommandSourceStack, Integer> quantity =
                Commands.argument("quantity", IntegerArgumentType.integer(1, JobForm.MAX_QUANTITY));
        if (type != JobType.DELIVERY) {
            return quantity.then(Commands.argument("payout", LongArgumentType.longArg(1L))
                    .executes(context -> postGoods(context, type, tag)));
        }
        return quantity.then(Commands.argument("dimension", DimensionArgument.dimension())
                .then(Commands.argument("x", IntegerArgumentType.integer())
                        .then(Commands.argument("y", IntegerArgumentType.integer())
                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                        .then(Commands.argument("payout",
                                                        LongArgumentType.longArg(1L))
                                                .executes(context -> postGoods(context, type, tag)))))));
    }

    /**
     * Bounties have no fulfill node. Posting against a player needs gamemaster level and takes a
     * player selector, while the entity branch takes a registry id.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> bountyTree() {
        return Commands.literal("bounty")
                .then(Commands.literal("post")
                        .then(Commands.literal("entity")
                                .then(Commands.argument("target", IdentifierArgument.id())
                                        .suggests(ENTITY_IDS)
                                        .then(bountyTail(false))))
                        .then(Commands.literal("player")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.argument("target", EntityArgument.player())
                                        .then(bountyTail(true)))))
                .then(Commands.literal("claim")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(EconomyCommands::claimJob)))
                .then(Commands.literal("release")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(EconomyCommands::releaseJob)))
                .then(Commands.literal("list")
                        .executes(context -> listJobs(context, JobType.BOUNTY)));
    }

    /**
     * The quantity is optional. Without it postBounty receives 1; with it the parsed value,
     * bounded to 1..JobForm.MAX_QUANTITY.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, Long> bountyTail(boolean onPlayer) {
        return Commands.argument("payout", LongArgumentType.longArg(1L))
                .executes(context -> postBounty(context, onPlayer, 1))
                .then(Commands.argument("quantity", IntegerArgumentType.integer(1, JobForm.MAX_QUANTITY))
                        .executes(context -> postBounty(
                                context, onPlayer, IntegerArgumentType.getInteger(context, "quantity"))));
    }

    /**
     * create takes quantity (at most AuctionsPages.MOST_PER_LOT), minimum bid and minutes (at most
     * AuctionsPages.LONGEST_MINUTES), and an optional interplanetary flag that defaults to false.
     * Bids take a full UUID id and an amount of at least 1.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> auctionTree() {
        return Commands.literal("auction")
                .then(Commands.literal("create")
                        .then(Commands.argument("quantity", IntegerArgumentType.integer(1, AuctionsPages.MOST_PER_LOT))
                                .then(Commands.argument("minimumBid", LongArgumentType.longArg(1L))
                                        .then(Commands.argument("minutes",
                                                        IntegerArgumentType.integer(1, AuctionsPages.LONGEST_MINUTES))
                                                .executes(context -> createAuction(context, false))
                                                .then(Commands.argument("interplanetary", BoolArgumentType.bool())
                                                        .executes(context -> createAuction(context,
                                                                BoolArgumentType.getBool(context, "interplanetary"))))))))
                .then(Commands.literal("bid")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .then(Commands.argument("amount", LongArgumentType.longArg(1L))
                                        .executes(EconomyCommands::bid))))
                .then(Commands.literal("list")
                        .executes(EconomyCommands::listAuctions));
    }

    // The caller's own listings, buy offers, jobs and auctions: list and cancel.
    private static LiteralArgumentBuilder<CommandSourceStack> marketTree() {
        return Commands.literal("market")
                .then(Commands.literal("mine")
                        .executes(EconomyCommands::listMine))
                .then(Commands.literal("cancel")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests(OWN_ROWS)
                                .executes(EconomyCommands::cancelMine)));
    }

    /**
     * Collects the caller's ids in a fixed order: board listings, buy offers, issued jobs,
     * auctions. OWN_ROWS and cancelMine both use this list, so a suggested short id resolves
     * against the same rows that cancel searches.
     */
    private static List<UUID> ownRows(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        UUID self = player.getUUID();
        List<UUID> ids = new ArrayList<>();
        MarketSavedData market = MarketSavedData.get(server);
        ObligationSavedData obligations = ObligationSavedData.get(server);
        market.listingsOf(self).forEach(row -> ids.add(row.listingId()));
        market.buyOffersOf(self).forEach(row -> ids.add(row.offerId()));
        obligations.jobsIssuedBy(self).forEach(row -> ids.add(row.id()));
        obligations.auctionsBy(self).forEach(row -> ids.add(row.id()));
        return ids;
    }

    // Suggests the short ids of the caller's own rows.
    private static final SuggestionProvider<CommandSourceStack> OWN_ROWS =
            (context, builder) -> {
                // The console has no rows of its own and gets an empty suggestion list.
                ServerPlayer player = context.getSource().getPlayer();
                return player == null
                        ? builder.buildFuture()
                        : SharedSuggestionProvider.suggest(
                                ShortIds.all(ownRows(player)), builder);
            };

    /**
     * Builds the job target string: a tag becomes "#" plus the id, so minecraft:logs becomes
     * "#minecraft:logs". The length is checked before usability so an overlong target gets the
     * length message. A delivery destination is encoded as "dimension|x|y|z", for example
     * "minecraft:overworld|10|64|-20"; contracts pass an empty destination.
     */
    private static int postGoods(
            CommandContext<CommandSourceStack> context, JobType type, boolean tag)
            throws CommandSyntaxException {
        Identifier id = IdentifierArgument.getId(context, "target");
        String target = tag ? "#" + id : id.toString();
        if (!JobTargets.wellFormed(target)) {
            return fail(context, "command.neroeconomy.job.target_too_long", JobTargets.MAX_LENGTH);
        }
        if (!ObligationSavedData.targetUsable(type, target)) {
            return fail(context, tag ? "command.neroeconomy.job.unknown_tag"
                    : "command.neroeconomy.job.unknown_item", target);
        }
        String destination = "";
        if (type == JobType.DELIVERY) {
            ServerLevel level = DimensionArgument.getDimension(context, "dimension");
            destination = level.dimension().identifier().toString() + "|"
                    + IntegerArgumentType.getInteger(context, "x") + "|"
                    + IntegerArgumentType.getInteger(context, "y") + "|"
                    + IntegerArgumentType.getInteger(context, "z");
        }
        return postJob(context, type, target,
                IntegerArgumentType.getInteger(context, "quantity"), destination);
    }

    /**
     * The entity branch refuses minecraft:player and points to the player form, then checks the
     * entity type is usable. The player branch needs the player-bounty switch, a player issuer and
     * a target other than the issuer, and stores the target through JobTargets.player. Both
     * branches pass an empty destination.
     */
    private static int postBounty(
            CommandContext<CommandSourceStack> context, boolean onPlayer, int quantity)
            throws CommandSyntaxException {
        if (!onPlayer) {
            Identifier id = IdentifierArgument.getId(context, "target");
            if ("minecraft:player".equals(id.toString())) {
                return fail(context, "command.neroeconomy.bounty.use_player");
            }
            if (!ObligationSavedData.targetUsable(JobType.BOUNTY, id.toString())) {
                return fail(context, "command.neroeconomy.job.unknown_entity", id.toString());
            }
            return postJob(context, JobType.BOUNTY, id.toString(), quantity, "");
        }
        if (!EconomyConfig.PLAYER_BOUNTIES_ENABLED.get()) {
            return fail(context, "command.neroeconomy.bounty.players_disabled");
        }
        ServerPlayer issuer = context.getSource().getPlayer();
        if (issuer == null) {
            return playerOnly(context);
        }
        ServerPlayer target = EntityArgument.getPlayer(context, "target");
        if (target.getUUID().equals(issuer.getUUID())) {
            return fail(context, "command.neroeconomy.bounty.self");
        }
        return postJob(context, JobType.BOUNTY,
                JobTargets.player(target.getUUID()), quantity, "");
    }

    /**
     * Checks run in this order: player, frozen, market closed, per-player job cap, lock on the
     * payout. The job is then stored with its expiry. With a cap of 5 and 5 jobs already issued by
     * the caller, posting is refused with the cap in the message.
     */
    private static int postJob(
            CommandContext<CommandSourceStack> context, JobType type, String target, int quantity,
            String destination) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            return playerOnly(context);
        }
        if (frozen(context) || marketClosed(context, player)) {
            return 0;
        }
        ObligationSavedData store = ObligationSavedData.get(player.level().getServer());
        int cap = EconomyConfig.MAX_JOBS_PER_PLAYER.get();
        if (store.jobsIssuedBy(player.getUUID()).size() >= cap) {
            return fail(context, "command.neroeconomy.job.limit_reached", cap);
        }
        long payout = LongArgumentType.getLong(context, "payout");
        if (locked(context, player, payout)) {
            return 0;
        }
        // The expiry is on the economy clock, which is the same clock remaining measures against.
        // Hours times 3_600_000 is done in long arithmetic, so 48 hours adds 172_800_000 ms.
        long expires = NeroEconomyCommon.CURRENCY_PROVIDER.now()
                + EconomyConfig.DEFAULT_LISTING_DURATION_HOURS.get() * 3_600_000L;
        EconomyJob job = store.postJob(
                player, type, target, quantity, destination, payout, expires);
        // A null job means the store refused the post, and the caller gets a generic post failure.
        if (job == null) {
            return fail(context, "command.neroeconomy.job.post_failed");
        }
        context.getSource().sendSuccess(() -> Component.translatable(
                "command.neroeconomy.job.posted", job.id().toString(), job.payout()), false);
        return Command.SINGLE_SUCCESS;
    }

    private static int claimJob(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            return playerOnly(context);
        }
        // The id must be a full UUID and is parsed before the frozen and closed checks, so a
        // malformed id is reported first.
        UUID id = parseId(context);
        if (id == null) {
            return 0;
        }
        if (frozen(context) || marketClosed(context, player)) {
            return 0;
        }
        // ObligationSavedData.claim decides whether the job can be claimed by this player; a false
        // result gives one generic message.
        boolean ok = ObligationSavedData.get(player.level().getServer()).claim(id, player.getUUID());
        if (!ok) {
            return fail(context, "command.neroeconomy.job.claim_failed");
        }
        context.getSource().sendSuccess(
                () -> Component.translatable("command.neroeconomy.job.claimed"), false);
        return Command.SINGLE_SUCCESS;
    }

    private static int releaseJob(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            return playerOnly(context);
        }
        UUID id = parseId(context);
        if (id == null) {
            return 0;
        }
        // Release checks only the frozen flag, so a claimed job can still be released while the
        // market is closed.
        if (frozen(context)) {
            return 0;
        }
        boolean ok = ObligationSavedData.get(player.level().getServer()).release(id, player.getUUID());
        if (!ok) {
            return fail(context, "command.neroeconomy.job.release_failed");
        }
        context.getSource().sendSuccess(
                () -> Component.translatable("command.neroeconomy.job.released"), false);
        return Command.SINGLE_SUCCESS;
    }

    private static int fulfillJob(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            return playerOnly(context);
        }
        UUID id = parseId(context);
        if (id == null) {
            return 0;
        }
        // The result's translation key is used for both outcomes: as a failure for any result
        // other than SUCCESS, and as the success message otherwise.
        FulfillResult result = ObligationSavedData.get(player.level().getServer())
                .fulfill(player, id);
        if (result != FulfillResult.SUCCESS) {
            return fail(context, result.translationKey());
        }
        context.getSource().sendSuccess(
                () -> Component.translatable(result.translationKey()), false);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * The header carries the full job count, but only the first 20 jobs get a row. A console
     * viewer passes a null id to targetLabel.
     */
    private static int listJobs(CommandContext<CommandSourceStack> context, JobType type) {
        List<EconomyJob> jobs = ObligationSavedData.get(context.getSource().getServer()).jobs(type);
        ServerPlayer viewer = context.getSource().getPlayer();
        UUID viewerId = viewer == null ? null : viewer.getUUID();
        context.getSource().sendSuccess(
                () -> Component.translatable("command.neroeconomy.job.list", jobs.size()), false);
        jobs.stream().limit(20).forEach(job -> context.getSource().sendSuccess(
                () -> Component.translatable("command.neroeconomy.job.row",
                        job.id().toString(),
                        targetLabel(job, viewerId),
                        job.quantity(),
                        job.payout(),
                        Component.translatable(job.state().translationKey()),
                        remaining(job.expiresAt())),
                false));
        return Command.SINGLE_SUCCESS;
    }

    // The target as the viewer may see it; player targets become a translated label.
    private static Object targetLabel(EconomyJob job, UUID viewer) {
        // Returns Object because the value is either the raw target string or a Component, and
        // both are accepted as translation arguments.
        String shown = JobTargets.visibleTo(job.target(), job.issuer(), viewer);
        String key = JobTargets.playerLabelKey(shown);
        return key == null ? shown : Component.translatable(key);
    }

    // The caller's listings, buy offers, jobs and auctions: the total first, rows after.
    private static int listMine(CommandContext<CommandSourceStack> context) {
        // The header total counts every row in all four lists, but each list prints at most 20
        // rows, so up to 80 rows can follow.
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            return playerOnly(context);
        }
        MinecraftServer server = player.level().getServer();
        UUID self = player.getUUID();
        MarketSavedData market = MarketSavedData.get(server);
        ObligationSavedData obligations = ObligationSavedData.get(server);
        List<MarketListing> listings = market.listingsOf(self);
        List<MarketBuyOffer> offers = market.buyOffersOf(self);
        List<EconomyJob> jobs = obligations.jobsIssuedBy(self);
        List<AuctionRecord> auctions = obligations.auctionsBy(self);
        CommandSourceStack source = context.getSource();
        source.sendSuccess(() -> Component.translatable(
                "command.neroeconomy.market.mine.header",
                listings.size() + offers.size() + jobs.size() + auctions.size()), false);
        listings.stream().limit(20).forEach(listing -> source.sendSuccess(
                () -> Component.translatable("command.neroeconomy.market.mine.listing",
                        listing.listingId().toString(),
                        listing.itemId().toString(),
                        listing.availableQuantity(),
                        listing.baseUnitPrice(),
                        Component.translatable(listing.source() == ListingSource.PLAYER_SHOP
                                ? "command.neroeconomy.market.mine.source.shop"
                                : "command.neroeconomy.market.mine.source.board")),
                false));
        offers.stream().limit(20).forEach(offer -> source.sendSuccess(
                () -> Component.translatable("command.neroeconomy.market.mine.buy_offer",
                        offer.offerId().toString(),
                        offer.itemId().toString(),
                        offer.remaining(),
                        offer.unitPrice(),
                        offer.escrow()),
                false));
        jobs.stream().limit(20).forEach(job -> source.sendSuccess(
                () -> Component.translatable("command.neroeconomy.market.mine.job",
                        job.id().toString(),
                        Component.translatable(
                                "command.neroeconomy.job_type." + job.type().name().toLowerCase(Locale.ROOT)),
                        targetLabel(job, self),
                        job.quantity(),
                        job.payout(),
                        Component.translatable(job.state().translationKey()),
                        remaining(job.expiresAt())),
                false));
        // The auction row shows the lot's item id from the item registry and its stack count next
        // to the current highest bid and time left.
        auctions.stream().limit(20).forEach(auction -> source.sendSuccess(
                () -> Component.translatable("command.neroeconomy.market.mine.auction",
                        auction.id().toString(),
                        BuiltInRegistries.ITEM.getKey(auction.lot().getItem()).toString(),
                        auction.lot().getCount(),
                        auction.highestBid(),
                        remaining(auction.endsAt())),
                false));
        return Command.SINGLE_SUCCESS;
    }

    // Tries the id against each of the caller's desks in turn until one owns it.
    private static int cancelMine(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            return playerOnly(context);
        }
        // Accepts the short form that mine lists; an ambiguous short id is refused.
        ShortIds.Match match = ShortIds.resolve(
                StringArgumentType.getString(context, "id"), ownRows(player));
        // No match gives the generic not-found message. A prefix matching more than one of the
        // caller's rows gives the ambiguous-id message instead.
        if (!match.found()) {
            return fail(context, match.ambiguous()
                    ? "command.neroeconomy.trade.id_ambiguous"
                    : CancelResult.NOT_FOUND.translationKey());
        }
        UUID id = match.id();
        // Checked after the id is resolved, so an unknown id is reported even while frozen.
        // Cancelling does not check the market close switch.
        if (frozen(context)) {
            return 0;
        }
        MinecraftServer server = player.level().getServer();
        UUID self = player.getUUID();
        MarketSavedData market = MarketSavedData.get(server);
        ObligationSavedData obligations = ObligationSavedData.get(server);
        // Each desk answers NOT_FOUND for an id it does not own, so the first desk that owns the
        // id decides the result. Any answer other than CANCELLED, including that desk's own
        // refusal, is reported with the result's translation key.
        CancelResult result = market.cancelBoardListing(id, self);
        if (result == CancelResult.NOT_FOUND) {
            result = market.cancelBuyOffer(id, self);
        }
        if (result == CancelResult.NOT_FOUND) {
            result = obligations.cancelJob(server, id, self);
        }
        if (result == CancelResult.NOT_FOUND) {
            result = obligations.cancelAuction(server, id, self);
        }
        if (result != CancelResult.CANCELLED) {
            return fail(context, result.translationKey());
        }
        context.getSource().sendSuccess(
                () -> Component.translatable(CancelResult.CANCELLED.translationKey()), false);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Checks run in this order: player, frozen, market closed, GoodsSource.refused, per-player
     * auction cap, then creation. The end time is minutes times MILLIS_PER_MINUTE in long
     * arithmetic on the economy clock, so 90 minutes gives now + 5_400_000.
     */
    private static int createAuction(
            CommandContext<CommandSourceStack> context, boolean interplanetary) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            return playerOnly(context);
        }
        if (frozen(context) || marketClosed(context, player)) {
            return 0;
        }
        // A refusal here returns 0 without a message from this handler.
        if (GoodsSource.refused(player)) {
            return 0;
        }
        long end = NeroEconomyCommon.CURRENCY_PROVIDER.now()
                + IntegerArgumentType.getInteger(context, "minutes") * MILLIS_PER_MINUTE;
        ObligationSavedData store = ObligationSavedData.get(player.level().getServer());
        int cap = EconomyConfig.MAX_AUCTIONS_PER_PLAYER.get();
        if (store.auctionsBy(player.getUUID()).size() >= cap) {
            return fail(context, "command.neroeconomy.auction.limit_reached", cap);
        }
        AuctionRecord auction = store.createAuction(
                player,
                IntegerArgumentType.getInteger(context, "quantity"),
                LongArgumentType.getLong(context, "minimumBid"),
                end,
                interplanetary);
        if (auction == null) {
            return fail(context, "command.neroeconomy.auction.create_failed");
        }
        // The reply carries the new id, the interplanetary flag and the configured auction fee
        // rendered by Fees.percentText.
        context.getSource().sendSuccess(() -> Component.translatable(
                "command.neroeconomy.auction.created", auction.id().toString(),
                auction.interplanetary(), Fees.percentText(
                        EconomyConfig.AUCTION_FEE_PERCENT.get())), false);
        return Command.SINGLE_SUCCESS;
    }

    private static int bid(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            return playerOnly(context);
        }
        UUID id = parseId(context);
        if (id == null) {
            return 0;
        }
        if (frozen(context) || marketClosed(context, player)) {
            return 0;
        }
        ObligationSavedData store = ObligationSavedData.get(player.level().getServer());
        long amount = LongArgumentType.getLong(context, "amount");
        // A minimum of 0 or below skips the floor check and leaves the decision to store.bid. With
        // a minimum of 120, a bid of 100 is refused and the message names 120.
        long minimum = store.minimumNextBid(id);
        if (minimum > 0L && amount < minimum) {
            return fail(context, "command.neroeconomy.auction.bid_too_low", minimum);
        }
        // The lock check uses the full bid amount.
        if (locked(context, player, amount)) {
            return 0;
        }
        if (!store.bid(player, id, amount)) {
            return fail(context, "command.neroeconomy.auction.bid_failed");
        }
        context.getSource().sendSuccess(
                () -> Component.translatable("command.neroeconomy.auction.bid_placed", amount), false);
        return Command.SINGLE_SUCCESS;
    }

    private static int listAuctions(CommandContext<CommandSourceStack> context) {
        // The caller's player, or null for the console, is passed on to auctions. The header
        // counts all returned auctions and the rows stop at 20.
        List<AuctionRecord> auctions = ObligationSavedData.get(context.getSource().getServer())
                .auctions(context.getSource().getPlayer());
        context.getSource().sendSuccess(
                () -> Component.translatable("command.neroeconomy.auction.list", auctions.size()), false);
        auctions.stream().limit(20).forEach(auction -> context.getSource().sendSuccess(
                () -> Component.translatable("command.neroeconomy.auction.row",
                        auction.id().toString(),
                        auction.highestBid(),
                        remaining(auction.endsAt())),
                false));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Accepts only a full UUID string; a short form such as "abc" gives the invalid-id failure and
     * null.
     */
    private static UUID parseId(CommandContext<CommandSourceStack> context) {
        try {
            return UUID.fromString(StringArgumentType.getString(context, "id"));
        } catch (IllegalArgumentException ignored) {
            context.getSource().sendFailure(Component.translatable("command.neroeconomy.invalid_id"));
            return null;
        }
    }

    private static int playerOnly(CommandContext<CommandSourceStack> context) {
        return fail(context, "command.neroeconomy.player_only");
    }

    /**
     * Sends the translated failure and returns 0, so a handler can end with "return fail(...)".
     */
    private static int fail(CommandContext<CommandSourceStack> context, String key, Object... args) {
        context.getSource().sendFailure(Component.translatable(key, args));
        return 0;
    }

    /**
     * KnownAccounts maps the name argument to an account id. On null the caller has already been
     * told the player was not found.
     */
    private static UUID resolveAccount(CommandContext<CommandSourceStack> context) {
        UUID id = KnownAccounts.resolve(
                context.getSource().getServer(), StringArgumentType.getString(context, "player"));
        if (id == null) {
            context.getSource().sendFailure(Component.translatable("command.neroeconomy.player_not_found"));
        }
        return id;
    }

    // An online player's name, otherwise a literal UUID.
    private static UUID resolveSubject(CommandContext<CommandSourceStack> context) {
        // The online player list is checked first. An offline account can only be given as a
        // literal UUID, so an offline player's name gives "not found".
        String value = StringArgumentType.getString(context, "player");
        ServerPlayer online = context.getSource().getServer().getPlayerList().getPlayerByName(value);
        if (online != null) {
            return online.getUUID();
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            context.getSource().sendFailure(Component.translatable("command.neroeconomy.player_not_found"));
            return null;
        }
    }

    // Operator-only, and only while admin mutations are enabled.
    private static LiteralArgumentBuilder<CommandSourceStack> galleryTree() {
        // Both the mutation switch and admin level must pass, otherwise the gallery node is not
        // offered at all.
        return Commands.literal("gallery")
                .requires(source -> EconomyConfig.ADMIN_MUTATIONS_ENABLED.get()
                        && Commands.hasPermission(Commands.LEVEL_ADMINS).test(source))
                .executes(context -> gallerySafely(context.getSource(), false))
                .then(Commands.literal("clear")
                        .executes(context -> gallerySafely(context.getSource(), true)));
    }

    /**
     * Catches any RuntimeException from building or clearing, reports it to telemetry tagged
     * gallery_build or gallery_clear, logs it, and sends a generic failure instead of letting the
     * exception reach Brigadier.
     */
    private static int gallerySafely(CommandSourceStack source, boolean clear) {
        try {
            return clear ? clearGallery(source) : buildGallery(source);
        } catch (RuntimeException failure) {
            NeroEconomyTelemetry.captureHandledException(
                    failure, clear ? "gallery_clear" : "gallery_build");
            NeroEconomyCommon.LOGGER.error("[NeroEconomy] gallery command failed", failure);
            source.sendFailure(Component.translatable("command.neroeconomy.gallery.failed"));
            return 0;
        }
    }

    /**
     * Requires a player in creative mode and sends a distinct failure for a console source and for
     * a player not in creative mode.
     */
    private static ServerPlayer galleryOperator(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("command.neroeconomy.player_only"));
            return null;
        }
        if (!player.isCreative()) {
            source.sendFailure(Component.translatable("command.neroeconomy.gallery.creative_only"));
            return null;
        }
        return player;
    }

    private static int buildGallery(CommandSourceStack source) {
        ServerPlayer player = galleryOperator(source);
        if (player == null) {
            return 0;
        }
        // FROZEN and ALREADY_STANDING fail without changes. BUILT is recorded through
        // AdminOps.galleryBuilt. Any other result reaches the success message without being
        // recorded.
        switch (GalleryBuilder.build(player)) {
            case FROZEN -> {
                source.sendFailure(Component.translatable("message.neroeconomy.frozen"));
                return 0;
            }
            case ALREADY_STANDING -> {
                source.sendFailure(Component.translatable("command.neroeconomy.gallery.already_built"));
                return 0;
            }
            case BUILT -> AdminOps.galleryBuilt(source.getServer());
            default -> {
            }
        }
        source.sendSuccess(() -> Component.translatable("command.neroeconomy.gallery.built"), false);
        return Command.SINGLE_SUCCESS;
    }

    private static int clearGallery(CommandSourceStack source) {
        ServerPlayer player = galleryOperator(source);
        if (player == null) {
            return 0;
        }
        // The clear is always followed by AdminOps.galleryCleared, and the reply shows the block,
        // entity and row counts reported by GalleryBuilder.clear.
        GalleryBuilder.Cleared cleared = GalleryBuilder.clear(player);
        AdminOps.galleryCleared(source.getServer());
        source.sendSuccess(() -> Component.translatable("command.neroeconomy.gallery.cleared",
                cleared.blocks(), cleared.entities(), cleared.rows()), false);
        return Command.SINGLE_SUCCESS;
    }
}

/*
 * Builds the Brigadier command trees for order-book trading, player-to-player offers, standing
 * trade rules and direct trades, and runs each leaf's handler against the server's economy store.
 * A handler first gets the acting player from trader. It then resolves any typed short id against
 * that player's own rows, hands the state change to BookStacks, OfferStacks, RuleStacks or
 * DirectTrades, and turns the outcome into translatable chat feedback. Listings read the store's
 * book, offers and rules sections directly and print at most ROWS entries per section. Handlers
 * return 1 on success and 0 on a refusal, and the class keeps no mutable state of its own.
 */
package za.co.weldedor.neroeconomy.command;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.book.BookSection;
import za.co.weldedor.neroeconomy.book.BookStacks;
import za.co.weldedor.neroeconomy.book.BuyOrder;
import za.co.weldedor.neroeconomy.book.Placed;
import za.co.weldedor.neroeconomy.book.SellOrder;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.direct.DirectTrades;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.economy.KnownAccounts;
import za.co.weldedor.neroeconomy.goods.Lot;
import za.co.weldedor.neroeconomy.market.CancelResult;
import za.co.weldedor.neroeconomy.menu.TradeMessages;
import za.co.weldedor.neroeconomy.network.IntentGuard;
import za.co.weldedor.neroeconomy.network.RateLimiter;
import za.co.weldedor.neroeconomy.offers.Offer;
import za.co.weldedor.neroeconomy.offers.OfferOutcome;
import za.co.weldedor.neroeconomy.offers.OfferStacks;
import za.co.weldedor.neroeconomy.rules.RuleOutcome;
import za.co.weldedor.neroeconomy.rules.RuleSide;
import za.co.weldedor.neroeconomy.rules.RuleStacks;
import za.co.weldedor.neroeconomy.rules.RulesSection;
import za.co.weldedor.neroeconomy.rules.TradeRule;
import za.co.weldedor.neroeconomy.text.ShortIds;
import za.co.weldedor.neroeconomy.text.TimeText;

/// The trading tree: `order`, `offer`, `rule` and `trade`.
///
/// Every handler first goes through `trader`: who are you, is the economy
/// frozen, are you able to act, are you fast enough. Only then does the
/// guarded operation run.
@SuppressWarnings("PMD.GodClass")
final class TradingCommands {
    /// The most any one quantity argument takes.
    private static final int MAX_QUANTITY = 2304;

    /// How many rows a listing shows per section.
    private static final int ROWS = 20;

    private TradingCommands() {
        // Static dispatch: this class is the command tree for its verbs and is not meant to be instantiated.
    }

    /// The player behind a command, passing the checks that apply to all of trading.
    ///
    /// Returns `null` after reporting the refusal. `movesValue` marks commands
    /// that change state: those are refused while the economy is frozen and are
    /// counted against the value budget rather than the query budget.
    static ServerPlayer trader(final CommandContext<CommandSourceStack> context, final boolean movesValue) {
        // Console, command blocks and other non-player sources give null here, so they are refused
        // before the freeze, liveness or rate checks are looked at.
        ServerPlayer player = context.getSource().getPlayer();
        if (player == null) {
            return refuse(context, "command.neroeconomy.player_only");
        }
        // The freeze check applies only to value-moving commands, so read-only listings still
        // answer while the economy is frozen.
        if (movesValue && EconomyHealth.frozen()) {
            return refuse(context, "message.neroeconomy.frozen");
        }
        // Dead or spectating players are refused for every trading command, queries included,
        // because this check does not depend on movesValue.
        if (!player.isAlive() || player.isSpectator()) {
            return refuse(context, "command.neroeconomy.trade.not_now");
        }
        // The budget is consulted only after every earlier check has passed. A command refused for
        // being from a non-player, during a freeze or while dead never reaches the limiter.
        // Value-moving and read-only commands are counted against separate budgets.
        if (!IntentGuard.withinBudget(player, movesValue ? RateLimiter.Budget.VALUE : RateLimiter.Budget.QUERY)) {
            return refuse(context, "command.neroeconomy.trade.too_fast");
        }
        return player;
    }

    /**
     * Typed as ServerPlayer so trader can return its result directly. The null it returns is the
     * signal every handler tests before stopping with result 0.
     */
    private static ServerPlayer refuse(
            final CommandContext<CommandSourceStack> context,
            final String key) {
        context.getSource().sendFailure(Component.translatable(key));
        return null;
    }

    /**
     * Reports a translated failure and returns 0, so a handler can end with a single return of
     * this call as its Brigadier result. The extra arguments fill the translation, and refusal
     * messages often nest a second translatable reason inside.
     */
    static int fail(final CommandContext<CommandSourceStack> context, final String key, final Object... args) {
        context.getSource().sendFailure(Component.translatable(key, args));
        return 0;
    }

    /**
     * Success feedback goes only to the command source. The false flag keeps it from being
     * broadcast to other operators.
     */
    private static void say(final CommandContext<CommandSourceStack> context, final String key, final Object... args) {
        context.getSource().sendSuccess(() -> Component.translatable(key, args), false);
    }

    /**
     * Wraps the player's UUID as the account key that the book, offers and rules sections are
     * queried by in this class.
     */
    private static AccountId account(final ServerPlayer player) {
        return new PlayerAccountId(player.getUUID());
    }

    /**
     * Looks the store up from the player's server on each call rather than caching it, so every
     * handler reads the state current at that moment.
     */
    private static EconomyStore store(final ServerPlayer player) {
        return EconomyStore.get(player.level().getServer());
    }

    /// An argument that only some branches declare, or `null` when the branch
    /// that ran does not have it.
    private static <T> T optional(final CommandContext<CommandSourceStack> context, final String name, final Class<T> type) {
        // Brigadier throws IllegalArgumentException when no argument of that name was parsed on
        // the branch that ran. That lets a shared executor such as sendOffer or answerTrade tell
        // which optional parts the player typed.
        try {
            return context.getArgument(name, type);
        } catch (final IllegalArgumentException absent) {
            return null;
        }
    }

    private static Component remaining(final long economyDeadline) {
        // Turns an absolute deadline on the currency provider's clock into a relative span. For a
        // deadline of now plus 90, TimeText receives 90, and its key and two values fill the
        // message.
        TimeText.Remaining left = TimeText.remaining(economyDeadline - NeroEconomyCommon.CURRENCY_PROVIDER.now());
        return Component.translatable(left.key(), left.first(), left.second());
    }

    /// The ids of a player's own sell and buy orders.
    private static List<UUID> orderIds(final ServerPlayer player) {
        // Sells come first, then buys. The same list feeds tab suggestions, id resolution in
        // cancelOrder and the short ids printed by myOrders, so all three shorten against the same
        // candidate set.
        BookSection book = store(player).book();
        List<UUID> ids = new ArrayList<>();
        for (SellOrder order : book.sellsOf(account(player))) {
            ids.add(order.id());
        }
        for (BuyOrder order : book.buysOf(account(player))) {
            ids.add(order.id());
        }
        return ids;
    }

    /**
     * The flags pick which sides join the candidate set. Accept and decline resolve against
     * incoming offers only and cancel against outgoing only, while listOffers shortens against
     * both. An id printed by the listing is therefore shortened against at least as many
     * candidates as the ones the action commands resolve against.
     */
    private static List<UUID> offerIds(final ServerPlayer player, final boolean incoming, final boolean outgoing) {
        List<UUID> ids = new ArrayList<>();
        if (incoming) {
            for (Offer offer : store(player).offers().receivedBy(account(player))) {
                ids.add(offer.id());
            }
        }
        if (outgoing) {
            for (Offer offer : store(player).offers().sentBy(account(player))) {
                ids.add(offer.id());
            }
        }
        return ids;
    }

    /**
     * Only the player's own rules are candidates, so another player's rule id never resolves
     * through pause, resume or delete.
     */
    private static List<UUID> ruleIds(final ServerPlayer player) {
        List<UUID> ids = new ArrayList<>();
        for (TradeRule rule : store(player).rules().rulesOf(account(player))) {
            ids.add(rule.id());
        }
        return ids;
    }

    private static SuggestionProvider<CommandSourceStack> own(
            final Function<ServerPlayer, List<UUID>> rows) {
        // Non-player sources get an empty suggestion list instead of reaching the row function,
        // which needs a player to find the account.
        return (context, builder) -> {
            ServerPlayer player = context.getSource().getPlayer();
            return player == null
                    ? builder.buildFuture()
                    : SharedSuggestionProvider.suggest(ShortIds.all(rows.apply(player)), builder);
        };
    }

    /// The full identifier behind what the player typed, naming the actual reason
    /// when it does not resolve rather than folding both into one message.
    private static UUID id(final CommandContext<CommandSourceStack> context, final List<UUID> own) {
        // Resolution runs only against the caller's own ids, so an id belonging to someone else
        // reads as unknown. A prefix shared by two own rows is reported as ambiguous rather than
        // unknown.
        ShortIds.Match match = ShortIds.resolve(StringArgumentType.getString(context, "id"), own);
        if (match.found()) {
            return match.id();
        }
        // The failure is reported here and null is returned, so each caller only has to return 0
        // when it sees null.
        fail(context, match.ambiguous() ? "command.neroeconomy.trade.id_ambiguous" : "command.neroeconomy.trade.id_unknown");
        return null;
    }

    /**
     * Every registered item id is offered, because buy orders, asks and item rules name goods the
     * player need not hold.
     */
    private static final SuggestionProvider<CommandSourceStack> ITEM_IDS =
            (context, builder) -> SharedSuggestionProvider.suggestResource(BuiltInRegistries.ITEM.keySet(), builder);

    /**
     * Suggests only goods the player can actually sell or give from the vault. A LinkedHashSet
     * drops repeated items while keeping vault order, so two pristine lots of the same item give
     * one suggestion.
     */
    private static final SuggestionProvider<CommandSourceStack> VAULT_ITEMS = (context, builder) -> {
        ServerPlayer player = context.getSource().getPlayer();
        // With no player there is no vault to read, so nothing is suggested.
        if (player == null) {
            return builder.buildFuture();
        }
        Set<Identifier> items = new LinkedHashSet<>();
        for (Lot lot : store(player).vault().stacks(player.getUUID())) {
            // Modified lots are skipped, and so is any item string that tryParse cannot read as an
            // identifier, so neither reaches the suggestion list.
            Identifier id = lot.pristine() ? Identifier.tryParse(lot.item()) : null;
            if (id != null) {
                items.add(id);
            }
        }
        return SharedSuggestionProvider.suggestResource(items, builder);
    };

    /**
     * Tag rules name an item tag, so every item tag's location is suggested. The leading hash is
     * added only when the rule is displayed, not typed.
     */
    private static final SuggestionProvider<CommandSourceStack> ITEM_TAGS =
            (context, builder) ->
                    SharedSuggestionProvider.suggestResource(
                            BuiltInRegistries.ITEM.getTags().map(t -> t.key().location()), builder);

    /**
     * Suggests only players online now. sendOffer looks the typed name up through KnownAccounts
     * instead of the online list, while a trade request needs the player online.
     */
    private static final SuggestionProvider<CommandSourceStack> PLAYER_NAMES =
            (context, builder) ->
                    SharedSuggestionProvider.suggest(
                            context.getSource().getOnlinePlayerNames(), builder);

    static LiteralArgumentBuilder<CommandSourceStack> order() {
        // Sell from vault takes the price before the quantity, while buy takes the quantity before
        // the price, so the same numbers typed in the same order mean different things on the two
        // branches. A hand sale is capped at 64 per command. Vault sales and buy orders accept up
        // to MAX_QUANTITY.
        return literal("order")
                .then(literal("sell")
                        .then(literal("vault")
                                .then(argument("item", IdentifierArgument.id())
                                        .suggests(VAULT_ITEMS)
                                        .then(argument("unitPrice", LongArgumentType.longArg(1))
                                                .then(
                                                        argument("quantity", IntegerArgumentType.integer(1, MAX_QUANTITY))
                                                                .executes(TradingCommands::sellFromVault)))))
                        .then(argument("unitPrice", LongArgumentType.longArg(1))
                                .executes(c -> sellFromHand(c, 0))
                                .then(argument("quantity", IntegerArgumentType.integer(1, 64))
                                        .executes(
                                                c ->
                                                        sellFromHand(
                                                                c,
                                                                IntegerArgumentType.getInteger(c, "quantity"))))))
                .then(literal("buy")
                        .then(argument("item", IdentifierArgument.id())
                                .suggests(ITEM_IDS)
                                .then(argument("quantity", IntegerArgumentType.integer(1, MAX_QUANTITY))
                                        .then(
                                                argument("unitPrice", LongArgumentType.longArg(1))
                                                        .executes(TradingCommands::buyOrder)))))
                .then(literal("cancel")
                        .then(argument("id", StringArgumentType.word())
                                .suggests(own(TradingCommands::orderIds))
                                .executes(TradingCommands::cancelOrder)))
                .then(literal("mine").executes(TradingCommands::myOrders));
    }

    /// Offer the held stack. Omitting a quantity means the whole stack.
    private static int sellFromHand(
            final CommandContext<CommandSourceStack> context,
            final int quantity) {
        // A hand sale moves value, so it is refused while frozen and charged to the value budget.
        ServerPlayer player = trader(context, true);
        if (player == null) {
            return 0;
        }
        ItemStack held = player.getMainHandItem();
        // Zero comes from the branch without a quantity and means the whole held stack. Holding 32
        // with no quantity offers 32, while a typed quantity of 10 offers 10.
        int count = quantity > 0 ? quantity : held.getCount();
        // An empty hand has a count of zero. It is refused here with the nested not_holding reason
        // before BookStacks is called.
        if (held.isEmpty() || count < 1) {
            return fail(context, "message.neroeconomy.order.refused", Component.translatable("message.neroeconomy.order.not_holding"));
        }
        long price = LongArgumentType.getLong(context, "unitPrice");
        // BookStacks takes the items from the hand and reports both what it placed and the stack
        // it actually offered.
        BookStacks.HandSale sale = BookStacks.sellFromHand(player, count, price, UUID.randomUUID());
        // The item name comes from the stack actually offered rather than the one held. An empty
        // string is passed when nothing was taken, and the message is sent whether or not
        // placement succeeded.
        TradeMessages.sellOrder(
                player,
                sale.placed(),
                sale.offered().isEmpty()
                        ? ""
                        : BuiltInRegistries.ITEM.getKey(sale.offered().getItem()).toString(),
                price);
        // The command counts as successful only when the order was placed.
        return sale.placed().ok() ? 1 : 0;
    }

    private static int sellFromVault(final CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // Vault sales go through the same freeze, liveness and value-budget gate as hand sales.
        ServerPlayer player = trader(context, true);
        if (player == null) {
            return 0;
        }
        // The identifier is stored in its string form, the same form that lots carry, so it can be
        // matched against the vault's entries.
        String item = IdentifierArgument.getId(context, "item").toString();
        long price = LongArgumentType.getLong(context, "unitPrice");
        Placed placed =
                BookStacks.sellFromVault(
                        player.level().getServer(),
                        player.getUUID(),
                        item,
                        0,
                        IntegerArgumentType.getInteger(context, "quantity"),
                        price,
                        UUID.randomUUID());
        // TradeMessages reports success or refusal from the Placed result, so this handler sends
        // no message of its own.
        TradeMessages.sellOrder(player, placed, item, price);
        return placed.ok() ? 1 : 0;
    }

    private static int buyOrder(final CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // A buy order moves value, so it is refused while frozen.
        ServerPlayer player = trader(context, true);
        if (player == null) {
            return 0;
        }
        String item = IdentifierArgument.getId(context, "item").toString();
        long price = LongArgumentType.getLong(context, "unitPrice");
        Placed placed =
                BookStacks.buyOrder(
                        player.level().getServer(),
                        player.getUUID(),
                        player,
                        item,
                        IntegerArgumentType.getInteger(context, "quantity"),
                        price,
                        UUID.randomUUID());
        // The requested item id string is echoed back as typed, because nothing has been taken
        // from the player that could supply a name.
        TradeMessages.buyOrder(player, placed, item, price);
        return placed.ok() ? 1 : 0;
    }

    private static int cancelOrder(final CommandContext<CommandSourceStack> context) {
        // Cancelling counts as value-moving, so it is refused while frozen and draws on the value
        // budget.
        ServerPlayer player = trader(context, true);
        if (player == null) {
            return 0;
        }
        // Only the caller's own sells and buys can be named, so cancelling another player's order
        // fails as an unknown id.
        UUID id = id(context, orderIds(player));
        if (id == null) {
            return 0;
        }
        CancelResult result = BookStacks.cancel(player.level().getServer(), player.getUUID(), id);
        // NOT_CANCELLABLE is reported with the rule_owned message instead of the result's own key.
        // Every other failure uses the key the result carries.
        if (result == CancelResult.NOT_CANCELLABLE) {
            return fail(context, "command.neroeconomy.order.rule_owned");
        }
        if (result != CancelResult.CANCELLED) {
            return fail(context, result.translationKey());
        }
        // The success message uses the CANCELLED key itself, since result is known to equal it at
        // this point.
        say(context, CancelResult.CANCELLED.translationKey());
        return 1;
    }

    private static int myOrders(final CommandContext<CommandSourceStack> context) {
        // Listing is read-only, so it works while frozen and is charged to the query budget.
        ServerPlayer player = trader(context, false);
        if (player == null) {
            return 0;
        }
        BookSection book = store(player).book();
        List<SellOrder> sells = book.sellsOf(account(player));
        List<BuyOrder> buys = book.buysOf(account(player));
        // The ids are gathered again from the book so the short ids printed below are shortened
        // against the caller's full set of orders.
        List<UUID> ids = orderIds(player);
        // The combined list is empty exactly when both the sell and buy lists are empty.
        if (ids.isEmpty()) {
            say(context, "command.neroeconomy.order.mine.empty");
            return 1;
        }
        // The header shows the full counts while each section prints at most ROWS rows. With 25
        // sells the header reads 25 but only 20 sell rows follow.
        say(context, "command.neroeconomy.order.mine.header", sells.size(), buys.size());
        // Sell rows show the lot's count and name, with the name marked when the stack is
        // modified, followed by the price, the order's source and the time left.
        sells.stream()
                .limit(ROWS)
                .forEach(
                        order ->
                                say(
                                        context,
                                        "command.neroeconomy.order.mine.sell",
                                        ShortIds.of(order.id(), ids),
                                        order.lot().count(),
                                        goodsName(order.lot()),
                                        order.unitPrice(),
                                        source(order.source().name()),
                                        remaining(order.expiresAt())));
        // Buy rows show the quantity still wanted and the escrow held for it, alongside the item
        // name, price, source and time left.
        buys.stream()
                .limit(ROWS)
                .forEach(
                        order ->
                                say(
                                        context,
                                        "command.neroeconomy.order.mine.buy",
                                        ShortIds.of(order.id(), ids),
                                        order.remaining(),
                                        TradeMessages.itemName(order.item()),
                                        order.unitPrice(),
                                        order.escrow(),
                                        source(order.source().name()),
                                        remaining(order.expiresAt())));
        return 1;
    }

    private static Component source(final String name) {
        // The enum name is lowercased into a translation key. Locale.ROOT keeps this independent
        // of the server's default locale, so a name FOO_BAR always becomes source.foo_bar.
        return Component.translatable("command.neroeconomy.order.source." + name.toLowerCase(Locale.ROOT));
    }

    /// A lot's name, marked when the stack is not pristine.
    private static Component goodsName(final Lot lot) {
        // The modified form takes the plain item name as its argument, so the marker wraps the
        // name rather than replacing it.
        Component name = TradeMessages.itemName(lot.item());
        return lot.pristine()
                ? name
                : Component.translatable("command.neroeconomy.trade.modified", name);
    }

    static LiteralArgumentBuilder<CommandSourceStack> offer() {
        // Send has three give branches. A held stack or a vault lot can have credits added and an
        // ask appended, while a credits-only gift can only have an ask appended. Accept and
        // decline suggest incoming offers, cancel suggests outgoing ones, and mute sets the flag
        // shown by listOffers.
        return literal("offer")
                .then(
                        literal("send")
                                .then(
                                        argument("player", StringArgumentType.word())
                                                .suggests(PLAYER_NAMES)
                                                .then(
                                                        literal("hand")
                                                                .then(
                                                                        withCreditsAndAsk(
                                                                                argument(
                                                                                        "handCount",
                                                                                        IntegerArgumentType.integer(
                                                                                                1,
                                                                                                64)))))
                                                .then(
                                                        literal("vault")
                                                                .then(
                                                                        argument("giveItem", IdentifierArgument.id())
                                                                                .suggests(VAULT_ITEMS)
                                                                                .then(
                                                                                        withCreditsAndAsk(
                                                                                                argument(
                                                                                                        "giveCount",
                                                                                                        IntegerArgumentType.integer(
                                                                                                                1,
                                                                                                                MAX_QUANTITY))))))
                                                .then(
                                                        literal("credits")
                                                                .then(
                                                                        withAsk(
                                                                                argument(
                                                                                        "giveCredits",
                                                                                        LongArgumentType.longArg(
                                                                                                1)))))))
                .then(literal("list").executes(TradingCommands::listOffers))
                .then(
                        literal("accept")
                                .then(
                                        argument("id", StringArgumentType.word())
                                                .suggests(own(p -> offerIds(p, true, false)))
                                                .executes(TradingCommands::acceptOffer)))
                .then(
                        literal("decline")
                                .then(
                                        argument("id", StringArgumentType.word())
                                                .suggests(own(p -> offerIds(p, true, false)))
                                                .executes(TradingCommands::declineOffer)))
                .then(
                        literal("cancel")
                                .then(
                                        argument("id", StringArgumentType.word())
                                                .suggests(own(p -> offerIds(p, false, true)))
                                                .executes(TradingCommands::cancelOffer)))
                .then(
                        literal("mute")
                                .then(
                                        argument("muted", BoolArgumentType.bool())
                                                .executes(TradingCommands::muteOffers)));
    }

    /// Makes a give node send the offer as it stands, or with an ask for items,
    /// items and credits, or credits appended.
    private static <T extends ArgumentBuilder<CommandSourceStack, T>> T withAsk(final T node) {
        // Every node in the ask subtree, and the give node itself, runs sendOffer, which reads
        // whichever arguments the branch parsed. A give with no ask is sent as a gift. An item ask
        // can be followed by credits, but credits cannot come before an item.
        node.executes(TradingCommands::sendOffer);
        node.then(
                literal("ask")
                        .then(
                                literal("item")
                                        .then(
                                                argument("askItem", IdentifierArgument.id())
                                                        .suggests(ITEM_IDS)
                                                        .then(
                                                                argument("askCount", IntegerArgumentType.integer(1, MAX_QUANTITY))
                                                                        .executes(TradingCommands::sendOffer)
                                                                        .then(
                                                                                literal("credits")
                                                                                        .then(
                                                                                                argument("askCredits", LongArgumentType.longArg(1))
                                                                                                        .executes(
                                                                                                                TradingCommands::sendOffer))))))
                        .then(
                                literal("credits")
                                        .then(
                                                argument("askCredits", LongArgumentType.longArg(1))
                                                        .executes(TradingCommands::sendOffer))));
        return node;
    }

    private static <T extends ArgumentBuilder<CommandSourceStack, T>>
            T withCreditsAndAsk(final T node) {
        // The plain give node first gets its ask subtree, so items alone can be sent or asked
        // against.
        withAsk(node);
        // The credits branch reuses the name giveCredits that the credits-only gift uses. That way
        // sendOffer reads added credits the same way on every branch, and they can also carry an
        // ask.
        node.then(
                literal("credits")
                        .then(withAsk(argument("giveCredits", LongArgumentType.longArg(1)))));
        return node;
    }

    private static int sendOffer(final CommandContext<CommandSourceStack> context) {
        // Sending an offer is value-moving, so it is refused while frozen.
        ServerPlayer player = trader(context, true);
        if (player == null) {
            return 0;
        }
        MinecraftServer server = player.level().getServer();
        // The recipient is found by name through KnownAccounts rather than the online player list.
        // A name it cannot resolve is refused before any terms are built.
        UUID recipient = KnownAccounts.resolve(server, StringArgumentType.getString(context, "player"));
        if (recipient == null) {
            return fail(context, "command.neroeconomy.player_not_found");
        }
        // Each argument is null when the branch that ran did not declare it. For example, send Bob
        // hand 16 credits 50 ask credits 200 gives a handCount of 16, giveCredits of 50 and
        // askCredits of 200, with the other four null.
        Integer handCount = optional(context, "handCount", Integer.class);
        Identifier giveItem = optional(context, "giveItem", Identifier.class);
        Integer giveCount = optional(context, "giveCount", Integer.class);
        Long giveCredits = optional(context, "giveCredits", Long.class);
        Identifier askItem = optional(context, "askItem", Identifier.class);
        Integer askCount = optional(context, "askCount", Integer.class);
        Long askCredits = optional(context, "askCredits", Long.class);

        // A vault lot is built only when both the item and the count are present. In the tree they
        // are declared together, so a vault branch always yields exactly one lot.
        List<Lot> vaultLots =
                giveItem != null && giveCount != null
                        ? List.of(Lot.of(giveItem.toString(), giveCount))
                        : List.of();
        // Absent parts become zero, an empty list or a null ask item, which is how Terms marks
        // them as not given or not asked. The example above becomes Terms(16, empty, 50, null, 0,
        // 200).
        OfferStacks.Terms terms =
                new OfferStacks.Terms(
                        handCount == null ? 0 : handCount,
                        vaultLots,
                        giveCredits == null ? 0 : giveCredits,
                        askItem == null ? null : askItem.toString(),
                        askCount == null ? 0 : askCount,
                        askCredits == null ? 0 : askCredits);
        // OfferStacks does the validation and escrow. When it refuses, its reason key is nested
        // inside the refused message.
        OfferOutcome sent = OfferStacks.send(server, player.getUUID(), player, recipient, terms, UUID.randomUUID());
        if (!sent.ok()) {
            return fail(context, "command.neroeconomy.offer.refused", Component.translatable(sent.result().translationKey()));
        }
        Offer offer = sent.offer();
        // The confirmation uses the offer as OfferStacks recorded it, not the raw arguments, so it
        // shows what was actually given and the stored expiry.
        say(
                context,
                "command.neroeconomy.offer.sent",
                TradeMessages.shortId(offer.id()),
                given(offer),
                remaining(offer.expiresAt()));
        // The ask line is printed only when something is asked, so a gift produces just one
        // confirmation line.
        if (offer.asksItems() || offer.askCredits() > 0) {
            say(context, "command.neroeconomy.offer.sent_ask", asked(offer));
        }
        // The recipient is notified only when they are online, looked up by UUID. Offline
        // recipients learn of the offer through the list command.
        ServerPlayer online = server.getPlayerList().getPlayer(recipient);
        if (online != null) {
            online.sendSystemMessage(
                    Component.translatable(
                            "command.neroeconomy.offer.received", TradeMessages.shortId(offer.id())));
        }
        return 1;
    }

    /**
     * Shared by given and asked and appended as a copy each time, so the constant itself is never
     * placed into a message tree.
     */
    private static final Component SEPARATOR =
            Component.translatable("command.neroeconomy.trade.separator");

    private static Component given(final Offer offer) {
        // The first flag puts a separator before every part except the first, and afterwards tells
        // whether anything was added at all.
        MutableComponent out = Component.empty();
        boolean first = true;
        // Each lot is rendered as its count and name, with a marker when the lot is modified. Two
        // lots and 50 credits render as lot, separator, lot, separator, credits.
        for (Lot lot : offer.lots()) {
            if (!first) {
                out.append(SEPARATOR.copy());
            }
            out.append(
                    Component.translatable(
                            "command.neroeconomy.trade.items", lot.count(), goodsName(lot)));
            first = false;
        }
        // Credits appear only when positive, and always after the items.
        if (offer.credits() > 0) {
            if (!first) {
                out.append(SEPARATOR.copy());
            }
            out.append(
                    Component.translatable("command.neroeconomy.trade.credits", offer.credits()));
            first = false;
        }
        // An offer with no lots and no credits renders as the nothing message rather than an empty
        // component.
        return first ? Component.translatable("command.neroeconomy.trade.nothing") : out;
    }

    /**
     * An offer asks for at most one item kind, so the item part needs no leading separator and
     * only the credits part checks first.
     */
    private static Component asked(final Offer offer) {
        MutableComponent out = Component.empty();
        boolean first = true;
        if (offer.asksItems()) {
            out.append(
                    Component.translatable(
                            "command.neroeconomy.trade.items",
                            offer.askCount(),
                            TradeMessages.itemName(offer.askItem())));
            first = false;
        }
        // Credits asked are listed after the item ask, with a separator only when an item was
        // asked too.
        if (offer.askCredits() > 0) {
            if (!first) {
                out.append(SEPARATOR.copy());
            }
            out.append(
                    Component.translatable(
                            "command.neroeconomy.trade.credits", offer.askCredits()));
            first = false;
        }
        return first ? Component.translatable("command.neroeconomy.trade.nothing") : out;
    }

    private static int listOffers(final CommandContext<CommandSourceStack> context) {
        // Listing offers is read-only, so it works while frozen and uses the query budget.
        ServerPlayer player = trader(context, false);
        if (player == null) {
            return 0;
        }
        EconomyStore store = store(player);
        List<Offer> incoming = store.offers().receivedBy(account(player));
        List<Offer> outgoing = store.offers().sentBy(account(player));
        // Short ids here are shortened against incoming and outgoing together, so each printed id
        // tells the two sides apart as well.
        List<UUID> ids = offerIds(player, true, true);
        // The muted notice is printed before the empty check, so a muted player sees it even with
        // no offers.
        if (store.offers().muted(account(player))) {
            say(context, "command.neroeconomy.offer.list.muted");
        }
        if (ids.isEmpty()) {
            say(context, "command.neroeconomy.offer.list.empty");
            return 1;
        }
        // The header carries the full incoming and outgoing counts, while each section prints at
        // most ROWS rows.
        say(context, "command.neroeconomy.offer.list.header", incoming.size(), outgoing.size());
        incoming.stream()
                .limit(ROWS)
                .forEach(
                        offer ->
                                say(
                                        context,
                                        "command.neroeconomy.offer.list.incoming",
                                        ShortIds.of(offer.id(), ids),
                                        given(offer),
                                        asked(offer),
                                        remaining(offer.expiresAt())));
        outgoing.stream()
                .limit(ROWS)
                .forEach(
                        offer ->
                                say(
                                        context,
                                        "command.neroeconomy.offer.list.outgoing",
                                        ShortIds.of(offer.id(), ids),
                                        given(offer),
                                        asked(offer),
                                        remaining(offer.expiresAt())));
        return 1;
    }

    private static int acceptOffer(final CommandContext<CommandSourceStack> context) {
        // Accepting is value-moving, so it is refused while the economy is frozen.
        ServerPlayer player = trader(context, true);
        if (player == null) {
            return 0;
        }
        // Only offers received by the caller can be named, so a player cannot accept their own
        // outgoing offer by id.
        UUID id = id(context, offerIds(player, true, false));
        if (id == null) {
            return 0;
        }
        MinecraftServer server = player.level().getServer();
        OfferOutcome accepted = OfferStacks.accept(server, player.getUUID(), id, UUID.randomUUID());
        if (!accepted.ok()) {
            return fail(context, "command.neroeconomy.offer.refused", Component.translatable(accepted.result().translationKey()));
        }
        Offer offer = accepted.offer();
        // The confirmation reports the offer's item count, what the recipient received, what was
        // paid as asked, and the tax that OfferOutcome reports.
        say(context, "command.neroeconomy.offer.accepted", offer.itemCount(), accepted.recipientGot(), asked(offer), accepted.tax());
        // The sender is told what they receive only when their account is a player account and
        // that player is online.
        ServerPlayer sender = online(server, offer.sender());
        if (sender != null) {
            sender.sendSystemMessage(
                    Component.translatable(
                            "command.neroeconomy.offer.accepted_sender", accepted.senderGets()));
        }
        return 1;
    }

    private static int declineOffer(final CommandContext<CommandSourceStack> context) {
        // Declining is treated as value-moving, so it is refused while frozen and charged to the
        // value budget.
        ServerPlayer player = trader(context, true);
        if (player == null) {
            return 0;
        }
        // As with accepting, only incoming offers are candidates for the typed id.
        UUID id = id(context, offerIds(player, true, false));
        if (id == null) {
            return 0;
        }
        MinecraftServer server = player.level().getServer();
        OfferOutcome declined = OfferStacks.decline(server, player.getUUID(), id);
        if (!declined.ok()) {
            return fail(context, "command.neroeconomy.offer.refused", Component.translatable(declined.result().translationKey()));
        }
        say(context, "command.neroeconomy.offer.declined");
        // The sender is told of the decline only when they are an online player.
        ServerPlayer sender = online(server, declined.offer().sender());
        if (sender != null) {
            sender.sendSystemMessage(Component.translatable("command.neroeconomy.offer.declined_sender"));
        }
        return 1;
    }

    private static int cancelOffer(final CommandContext<CommandSourceStack> context) {
        // Cancelling an offer is value-moving, so it is refused while frozen.
        ServerPlayer player = trader(context, true);
        if (player == null) {
            return 0;
        }
        // Only outgoing offers are candidates, so a player cannot cancel an offer sent to them.
        UUID id = id(context, offerIds(player, false, true));
        if (id == null) {
            return 0;
        }
        OfferOutcome cancelled = OfferStacks.cancel(player.level().getServer(), player.getUUID(), id);
        if (!cancelled.ok()) {
            return fail(context, "command.neroeconomy.offer.refused", Component.translatable(cancelled.result().translationKey()));
        }
        Offer offer = cancelled.offer();
        // The message depends on whether the refund went to a claim rather than straight back.
        // Both variants report the offer's item count and credits.
        say(context, cancelled.refundedToClaim() ? "command.neroeconomy.offer.cancelled_claim" : "command.neroeconomy.offer.cancelled", offer.itemCount(), offer.credits());
        return 1;
    }

    private static int muteOffers(final CommandContext<CommandSourceStack> context) {
        // Muting is checked against the query budget, so trader skips the freeze test here.
        ServerPlayer player = trader(context, false);
        if (player == null) {
            return 0;
        }
        boolean muted = BoolArgumentType.getBool(context, "muted");
        // The freeze is tested explicitly after the argument is read. The mute state is still
        // refused while frozen even though it is rate-limited as a query. Both offer mute and
        // trade mute reach this handler.
        if (EconomyHealth.frozen()) {
            return fail(context, "message.neroeconomy.frozen");
        }
        OfferStacks.mute(player.level().getServer(), player.getUUID(), muted);
        say(context, muted ? "command.neroeconomy.offer.muted" : "command.neroeconomy.offer.unmuted");
        return 1;
    }

    private static ServerPlayer online(final MinecraftServer server, final AccountId account) {
        // Only player accounts map to a ServerPlayer. Any other account kind, and a player who is
        // offline, give null, so callers skip the notification.
        return account instanceof PlayerAccountId player
                ? server.getPlayerList().getPlayer(player.playerId())
                : null;
    }

    /**
     * The names come from DirectTrades for the source's player, so only players with a pending
     * request to the caller are offered.
     */
    private static final SuggestionProvider<CommandSourceStack> TRADE_ASKERS =
            (context, builder) ->
                    SharedSuggestionProvider.suggest(
                            DirectTrades.askerNames(context.getSource().getPlayer()), builder);

    static LiteralArgumentBuilder<CommandSourceStack> trade() {
        // Accept and decline can be given with or without a player name. A bare player argument
        // sends a request. Brigadier prefers a literal child that matches the typed word, so a
        // player named accept, decline or mute cannot be reached through the bare player argument.
        return literal("trade")
                .then(
                        literal("accept")
                                .executes(c -> answerTrade(c, true))
                                .then(
                                        argument("player", StringArgumentType.word())
                                                .suggests(TRADE_ASKERS)
                                                .executes(c -> answerTrade(c, true))))
                .then(
                        literal("decline")
                                .executes(c -> answerTrade(c, false))
                                .then(
                                        argument("player", StringArgumentType.word())
                                                .suggests(TRADE_ASKERS)
                                                .executes(c -> answerTrade(c, false))))
                .then(
                        literal("mute")
                                .then(
                                        argument("muted", BoolArgumentType.bool())
                                                .executes(TradingCommands::muteOffers)))
                .then(
                        argument("player", StringArgumentType.word())
                                .suggests(PLAYER_NAMES)
                                .executes(TradingCommands::requestTrade));
    }

    private static int requestTrade(final CommandContext<CommandSourceStack> context) {
        // A trade request is value-moving, so it is refused while frozen.
        ServerPlayer player = trader(context, true);
        if (player == null) {
            return 0;
        }
        // The target must be online and is looked up by exact name. Offline players are refused,
        // unlike offer send, which resolves names through KnownAccounts.
        ServerPlayer target = player.level().getServer().getPlayerList()
                .getPlayerByName(StringArgumentType.getString(context, "player"));
        if (target == null) {
            return fail(context, "command.neroeconomy.trade.request.offline");
        }
        DirectTrades.request(player, target, false);
        return 1;
    }

    private static int answerTrade(final CommandContext<CommandSourceStack> context, final boolean accept) {
        // Only accepting is treated as value-moving. Declining a trade runs on the query budget
        // and still works while frozen.
        ServerPlayer player = trader(context, accept);
        if (player == null) {
            return 0;
        }
        // Without a player argument, from stays null and DirectTrades receives null. A typed name
        // that matches no online player is refused instead of being passed on as null.
        String name = optional(context, "player", String.class);
        ServerPlayer from = name == null
                ? null
                : player.level().getServer().getPlayerList().getPlayerByName(name);
        if (name != null && from == null) {
            return fail(context, "command.neroeconomy.trade.request.none");
        }
        if (accept) {
            DirectTrades.accept(player, from);
        } else {
            DirectTrades.decline(player, from);
        }
        return 1;
    }

    static LiteralArgumentBuilder<CommandSourceStack> rule() {
        // Each add path is add, then buy or sell, then item or tag, then the target, limit price,
        // per-day cap and total. Pause, resume and delete take a short id of one of the caller's
        // rules, and pause-all sets or clears a flag covering all of them.
        return literal("rule")
                .then(
                        literal("add")
                                .then(
                                        literal("buy")
                                                .then(literal("item").then(ruleTail(RuleSide.BUY, false)))
                                                .then(literal("tag").then(ruleTail(RuleSide.BUY, true))))
                                .then(
                                        literal("sell")
                                                .then(literal("item").then(ruleTail(RuleSide.SELL, false)))
                                                .then(literal("tag").then(ruleTail(RuleSide.SELL, true)))))
                .then(literal("list").executes(TradingCommands::listRules))
                .then(
                        literal("pause")
                                .then(
                                        argument("id", StringArgumentType.word())
                                                .suggests(own(TradingCommands::ruleIds))
                                                .executes(c -> pauseRule(c, true))))
                .then(
                        literal("resume")
                                .then(
                                        argument("id", StringArgumentType.word())
                                                .suggests(own(TradingCommands::ruleIds))
                                                .executes(c -> pauseRule(c, false))))
                .then(
                        literal("delete")
                                .then(
                                        argument("id", StringArgumentType.word())
                                                .suggests(own(TradingCommands::ruleIds))
                                                .executes(TradingCommands::deleteRule)))
                .then(
                        literal("pause-all")
                                .then(
                                        argument("paused", BoolArgumentType.bool())
                                                .executes(TradingCommands::pauseAllRules)));
    }

    /// Shared by buying and selling: only the literal that commits the side
    /// differs, so the arguments exist once.
    private static ArgumentBuilder<CommandSourceStack, ?> ruleTail(
            final RuleSide side,
            final boolean tag) {
        // Each call builds a fresh subtree, and the side and tag flag are captured by the executor
        // lambda. The four add paths therefore share argument names while still carrying their own
        // side and target kind.
        return argument("target", IdentifierArgument.id())
                .suggests(tag ? ITEM_TAGS : ITEM_IDS)
                .then(
                        argument("limitPrice", LongArgumentType.longArg(1))
                                .then(
                                        argument("perDay", IntegerArgumentType.integer(1, MAX_QUANTITY))
                                                .then(
                                                        argument("total", LongArgumentType.longArg(1))
                                                                .executes(c -> addRule(c, side, tag)))));
    }

    private static int addRule(
            final CommandContext<CommandSourceStack> context,
            final RuleSide side,
            final boolean tag)
            throws CommandSyntaxException {
        // Adding a rule is value-moving, so it is refused while frozen.
        ServerPlayer player = trader(context, true);
        if (player == null) {
            return 0;
        }
        // The target is kept as an identifier string whether it names an item or a tag. The tag
        // flag passed alongside tells RuleStacks which one it is.
        String target = IdentifierArgument.getId(context, "target").toString();
        RuleOutcome added =
                RuleStacks.add(
                        player.level().getServer(),
                        player.getUUID(),
                        side,
                        tag,
                        target,
                        LongArgumentType.getLong(context, "limitPrice"),
                        IntegerArgumentType.getInteger(context, "perDay"),
                        LongArgumentType.getLong(context, "total"),
                        "vault",
                        UUID.randomUUID());
        // RuleStacks applies the rule limits, and its refusal reason is nested inside the refused
        // message.
        if (!added.ok()) {
            return fail(context, "command.neroeconomy.rule.refused", Component.translatable(added.result().translationKey()));
        }
        TradeRule rule = added.rule();
        // The confirmation key is chosen by side and shows the stored rule's short id, per-day
        // cap, target, limit price and total.
        say(
                context,
                side == RuleSide.BUY ? "command.neroeconomy.rule.added_buy" : "command.neroeconomy.rule.added_sell",
                TradeMessages.shortId(rule.id()),
                rule.perDay(),
                target(rule),
                rule.limitPrice(),
                rule.total());
        return 1;
    }

    private static Component target(final TradeRule rule) {
        // A tag target is shown as plain text with a leading hash, such as #minecraft:logs, while
        // an item target uses its translated name.
        return rule.tag()
                ? Component.literal("#" + rule.target())
                : TradeMessages.itemName(rule.target());
    }

    private static int listRules(final CommandContext<CommandSourceStack> context) {
        // Listing rules is read-only, so it works while frozen and uses the query budget.
        ServerPlayer player = trader(context, false);
        if (player == null) {
            return 0;
        }
        RulesSection rules = store(player).rules();
        List<TradeRule> own = rules.rulesOf(account(player));
        List<UUID> ids = ruleIds(player);
        // The pause-all notice comes before the empty check, so it shows even when the player has
        // no rules.
        if (rules.pausedAll(account(player))) {
            say(context, "command.neroeconomy.rule.list.paused_all");
        }
        if (own.isEmpty()) {
            say(context, "command.neroeconomy.rule.list.empty");
            return 1;
        }
        // The header sets the rule count against the configured per-player maximum, and today's
        // traded value, taken at the provider's current time, against the configured daily value
        // cap.
        say(context, "command.neroeconomy.rule.list.header", own.size(), EconomyConfig.MAX_RULES_PER_PLAYER.get(),
                rules.valueToday(account(player), NeroEconomyCommon.CURRENCY_PROVIDER.now()), EconomyConfig.RULE_DAILY_VALUE_CAP.get());
        // Each row shows today's fills against the per-day cap and the completed amount against
        // the total, followed by the rule's translated status.
        own.stream()
                .limit(ROWS)
                .forEach(
                        rule ->
                                say(
                                        context,
                                        rule.buys()
                                                ? "command.neroeconomy.rule.list.buy"
                                                : "command.neroeconomy.rule.list.sell",
                                        ShortIds.of(rule.id(), ids),
                                        target(rule),
                                        rule.limitPrice(),
                                        rule.filledToday(),
                                        rule.perDay(),
                                        rule.done(),
                                        rule.total(),
                                        Component.translatable(rule.status().translationKey())));
        return 1;
    }

    /**
     * Pause and resume share this handler, and the flag picks the state to set and the
     * confirmation key. Either way it counts as value-moving and is refused while frozen.
     */
    private static int pauseRule(
            final CommandContext<CommandSourceStack> context,
            final boolean paused) {
        ServerPlayer player = trader(context, true);
        if (player == null) {
            return 0;
        }
        // Only the caller's own rules are candidates for the typed id.
        UUID id = id(context, ruleIds(player));
        if (id == null) {
            return 0;
        }
        RuleOutcome changed = RuleStacks.setPaused(player.level().getServer(), player.getUUID(), id, paused);
        if (!changed.ok()) {
            return fail(context, "command.neroeconomy.rule.refused", Component.translatable(changed.result().translationKey()));
        }
        say(context, paused ? "command.neroeconomy.rule.paused" : "command.neroeconomy.rule.resumed");
        return 1;
    }

    /**
     * Deleting a rule is value-moving, so it is refused while frozen.
     */
    private static int deleteRule(final CommandContext<CommandSourceStack> context) {
        ServerPlayer player = trader(context, true);
        if (player == null) {
            return 0;
        }
        UUID id = id(context, ruleIds(player));
        if (id == null) {
            return 0;
        }
        RuleOutcome deleted = RuleStacks.delete(player.level().getServer(), player.getUUID(), id);
        if (!deleted.ok()) {
            return fail(context, "command.neroeconomy.rule.refused", Component.translatable(deleted.result().translationKey()));
        }
        // The amount refunded is reported either as returned to a claim or as returned directly,
        // depending on the outcome's flag.
        say(context, deleted.refundedToClaim() ? "command.neroeconomy.rule.deleted_claim" : "command.neroeconomy.rule.deleted", deleted.refunded());
        return 1;
    }

    private static int pauseAllRules(final CommandContext<CommandSourceStack> context) {
        // Pause-all counts as value-moving, so it is refused while frozen.
        ServerPlayer player = trader(context, true);
        if (player == null) {
            return 0;
        }
        boolean paused = BoolArgumentType.getBool(context, "paused");
        // setPausedAll returns a count instead of an outcome, so there is no refusal path. The
        // command reports that count and returns 1 even when it is zero.
        int rules = RuleStacks.setPausedAll(player.level().getServer(), player.getUUID(), paused);
        say(context, paused ? "command.neroeconomy.rule.paused_all" : "command.neroeconomy.rule.resumed_all", rules);
        return 1;
    }
}

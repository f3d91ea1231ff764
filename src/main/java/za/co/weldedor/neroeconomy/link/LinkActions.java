/*
 * Turns named remote actions from a Link session into economy changes on the session player's own
 * account. Each action validates its JSON parameters, checks the remote daily credit and goods
 * limits kept in the store's remote-spend section, then hands the work to the market, order book,
 * rule, investing, offer or vault code. Only after a change succeeds does it record the credits
 * and goods value that actually moved. It then answers with the player's live balance. Repeated
 * request ids are caught either in `run`, by the action's own stack through the passed request id,
 * or by `pay` itself after its checks.
 */
package za.co.weldedor.neroeconomy.link;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.book.BookSection;
import za.co.weldedor.neroeconomy.book.BookStacks;
import za.co.weldedor.neroeconomy.book.Placed;
import za.co.weldedor.neroeconomy.commodity.CommodityData;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.economy.EconomySavedData;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.economy.KnownAccounts;
import za.co.weldedor.neroeconomy.exchange.BondOutcome;
import za.co.weldedor.neroeconomy.exchange.BondTerm;
import za.co.weldedor.neroeconomy.exchange.Investing;
import za.co.weldedor.neroeconomy.exchange.TradeQuote;
import za.co.weldedor.neroeconomy.exchange.TradeResult;
import za.co.weldedor.neroeconomy.goods.GoodsSource;
import za.co.weldedor.neroeconomy.goods.Lot;
import za.co.weldedor.neroeconomy.market.CancelResult;
import za.co.weldedor.neroeconomy.market.FillOutcome;
import za.co.weldedor.neroeconomy.market.ListingSource;
import za.co.weldedor.neroeconomy.market.MarketBuyOffer;
import za.co.weldedor.neroeconomy.market.MarketListing;
import za.co.weldedor.neroeconomy.market.MarketSavedData;
import za.co.weldedor.neroeconomy.market.PostResult;
import za.co.weldedor.neroeconomy.market.Posted;
import za.co.weldedor.neroeconomy.market.PurchaseOutcome;
import za.co.weldedor.neroeconomy.market.PurchaseResult;
import za.co.weldedor.neroeconomy.menu.BankTransferRules;
import za.co.weldedor.neroeconomy.offers.Offer;
import za.co.weldedor.neroeconomy.offers.OffersSection;
import za.co.weldedor.neroeconomy.offers.OfferOutcome;
import za.co.weldedor.neroeconomy.offers.OfferResult;
import za.co.weldedor.neroeconomy.offers.OfferStacks;
import za.co.weldedor.neroeconomy.rules.RuleOutcome;
import za.co.weldedor.neroeconomy.rules.RuleSide;
import za.co.weldedor.neroeconomy.rules.RuleStacks;
import za.co.weldedor.neroeconomy.rules.TradeRule;
import za.co.weldedor.neroeconomy.trade.TradeEnv;
import za.co.weldedor.neroeconomy.vault.VaultStacks;
import za.co.weldedor.nerolandcore.economy.CurrencyApi;
import za.co.weldedor.nerolandcore.link.LinkActionResult;

/**
 * Link actions. Every action works on the session player's own account and answers with the player's
 * balance after the action.
 */
final class LinkActions {

    /** The action names. */
    static final String TRADE = "trade", ORDER_PLACE = "order_place", ORDER_CANCEL = "order_cancel",
            RULE_SET = "rule_set", RULE_DELETE = "rule_delete", RULES_PAUSE = "rules_pause",
            STOCK_BUY = "stock_buy", STOCK_SELL = "stock_sell", BOND_BUY = "bond_buy", PAY = "pay",
            OFFER_SEND = "offer_send", OFFER_ACCEPT = "offer_accept", OFFER_DECLINE = "offer_decline",
            CLAIM_COLLECT = "claim_collect", VAULT_DEPOSIT = "vault_deposit",
            VAULT_WITHDRAW = "vault_withdraw", OFFER_CANCEL = "offer_cancel";

    /** Every action, in catalogue order. */
    static final List<String> ALL = List.of(TRADE, ORDER_PLACE, ORDER_CANCEL,
            RULE_SET, RULE_DELETE, RULES_PAUSE, STOCK_BUY, STOCK_SELL, BOND_BUY, PAY, OFFER_SEND,
            OFFER_ACCEPT, OFFER_DECLINE, CLAIM_COLLECT, VAULT_DEPOSIT, VAULT_WITHDRAW, OFFER_CANCEL);

    /** Actions that may run while the player is offline. */
    static final Set<String> OFFLINE = Set.of(TRADE, ORDER_PLACE, ORDER_CANCEL,
            RULE_SET, RULE_DELETE, RULES_PAUSE, STOCK_BUY, STOCK_SELL, BOND_BUY, PAY, OFFER_SEND,
            OFFER_ACCEPT, OFFER_DECLINE, CLAIM_COLLECT, OFFER_CANCEL);

    /** The trading actions. */
    static final Set<String> TRADING = Set.of(TRADE, ORDER_PLACE, RULE_SET,
            STOCK_BUY, STOCK_SELL, BOND_BUY, OFFER_SEND, OFFER_ACCEPT);

    /**
     * Actions whose request id is recorded in the per-player recent-request ring before they run, so a
     * repeated request id is refused as a duplicate.
     */
    static final Set<String> RECORDS_OWN_REQUEST = Set.of(ORDER_CANCEL, RULE_DELETE,
            RULES_PAUSE, OFFER_DECLINE, CLAIM_COLLECT, VAULT_DEPOSIT, VAULT_WITHDRAW, OFFER_CANCEL);

    /**
     * Upper bound for every credit-valued parameter below (prices, totals, amounts, principal):
     * one trillion credits.
     */
    static final long MAX_CREDITS = 1_000_000_000_000L;
    /**
     * Reason codes put into structured gain refusals from `stockSell`, telling the client whether
     * the payable gain needs consent or differs from the figure it consented to.
     */
    static final String GAIN_REDUCED = "gain_reduced", GAIN_CHANGED = "gain_changed";

    /** The longest recipient name accepted. */
    static final int MAX_RECIPIENT = 64;

    /**
     * One call's pieces. {@code balance} renders the player's balance at response time; {@code players}
     * looks up online players and resolves recipient names.
     */
    record Call(MinecraftServer server, EconomyStore store, TradeEnv env,
                Players players, UUID player, ServerPlayer online,
                JsonObject params, UUID request,
                Function<UUID, JsonObject> balance) {

        /**
         * Wraps the player's UUID as an account id, the form used when matching offer recipients
         * and listing the player's rules.
         */
        AccountId account() { return new PlayerAccountId(player); }
    }

    /**
     * Seam for reaching players: `online` returns the connected player or null, and `resolve`
     * turns a typed name into an id. Callers use it to notify recipients and senders and to
     * resolve payment or offer targets.
     */
    interface Players {
        ServerPlayer online(UUID id);
        UUID resolve(String name);

        /**
         * Server-backed implementation: online lookups go through the server's player list, and
         * name resolution goes through `KnownAccounts`.
         */
        static Players of(MinecraftServer server) {
            return new Players() {
                @Override public ServerPlayer online(UUID id) {
                    // A null id short-circuits to null, so callers can pass an unresolved
                    // recipient here without a separate check.
                    return id == null ? null : server.getPlayerList().getPlayer(id);
                }
                @Override public UUID resolve(String name) {
                    return KnownAccounts.resolve(server, name);
                }
            };
        }
    }

    /**
     * Holds only static helpers and is never instantiated.
     */
    private LinkActions() {}

    /** Dispatch one action; an unknown name is a validation error. */
    static LinkActionResult run(String action, Call call) {
        // Actions that record their own request id refuse a repeated id as a duplicate before running.
        if (RECORDS_OWN_REQUEST.contains(action)
                && !call.store().market().rememberRequest(call.player(), call.request())) {
            // The id is stored before any parameter is validated. A retry with the same request id
            // is therefore refused as a duplicate even when the first attempt failed validation.
            return invalid(LinkPayloads.DUPLICATE_REQUEST);
        }
        // Actions outside the recorded set pass `call.request()` into their own stack call, and
        // `pay` records it itself, so each action guards duplicates in exactly one place.
        return switch (action) {
            case TRADE -> trade(call);
            case ORDER_PLACE -> orderPlace(call);
            case ORDER_CANCEL -> orderCancel(call);
            case RULE_SET -> ruleSet(call);
            case RULE_DELETE -> ruleDelete(call);
            case RULES_PAUSE -> rulesPause(call);
            case STOCK_BUY -> stockBuy(call);
            case STOCK_SELL -> stockSell(call);
            case BOND_BUY -> bondBuy(call);
            case PAY -> pay(call);
            case OFFER_SEND -> offerSend(call);
            case OFFER_ACCEPT -> offerAccept(call);
            case OFFER_DECLINE -> offerDecline(call);
            case OFFER_CANCEL -> offerCancel(call);
            case CLAIM_COLLECT -> claimCollect(call);
            case VAULT_DEPOSIT -> vaultDeposit(call);
            case VAULT_WITHDRAW -> vaultWithdraw(call);
            // Any name not in the catalogue, including an offline-only mismatch of case, falls
            // through to this validation error.
            default -> invalid(LinkText.get("link.neroeconomy.unknown_action"));
        };
    }

    /** Validation error out of the action seam. */
    static LinkActionResult invalid(String message) {
        // Every refusal in this class uses the VALIDATION kind except `offline`, which uses
        // PLAYER_OFFLINE_REQUIRED.
        return LinkActionResult.error(LinkActionResult.Error.VALIDATION, message);
    }

    /**
     * Message naming the field and its accepted range, e.g. ("qty", 1, 2304) for an offer line.
     */
    private static LinkActionResult badNumber(String field, long min, long max) {
        return invalid(LinkText.get("link.neroeconomy.bad_number", field, min, max));
    }

    /**
     * Message naming a text, id or flag field that was missing, blank, too long or of the wrong
     * type.
     */
    private static LinkActionResult badText(String field) {
        return invalid(LinkText.get("link.neroeconomy.bad_text", field));
    }

    /**
     * Stack refusals reach sessions as readable messages; a few keys map to their own Link messages, the
     * rest are rendered as sentences.
     */
    static String reason(String translationKey) {
        // The four stale-request keys from orders, offers, rules and investing all collapse to the
        // same duplicate-request message that `run` and `pay` use. Sessions therefore see one
        // wording for a repeated id, wherever it was detected.
        String own = switch (translationKey) {
            case "message.neroeconomy.frozen" -> LinkPayloads.ECONOMY_FROZEN;
            case "message.neroeconomy.market_closed" -> LinkPayloads.MARKET_CLOSED;
            case "message.neroeconomy.offer.vault_full", "command.neroeconomy.cancel.claims_full" ->
                    LinkText.get("link.neroeconomy.offer_vault_full");
            case "message.neroeconomy.invest.unknown_stock" ->
                    LinkText.get("link.neroeconomy.unknown_stock");
            case "message.neroeconomy.order.stale_request",
                 "message.neroeconomy.offer.stale_request",
                 "message.neroeconomy.rule.stale_request",
                 "message.neroeconomy.invest.stale_request" -> LinkPayloads.DUPLICATE_REQUEST;
            default -> null;
        };
        // Keys without a Link-specific mapping are rendered as a plain sentence from the
        // translation key.
        return own != null ? own : LinkText.sentence(translationKey);
    }

    /**
     * Converts a stack's refusal translation key into a validation error for the session.
     */
    private static LinkActionResult refused(String translationKey) {
        return invalid(reason(translationKey));
    }

    /** Null when the remote daily spend limit allows {@code typicalCost}, else the refusal. */
    static LinkActionResult overLimit(Call call, long typicalCost) {
        // Read at each call, so a changed config value applies to the next action.
        final long limit = EconomyConfig.REMOTE_DAILY_SPEND_LIMIT.get();
        // Spending is tallied per economy day, so the running total resets when `economyDay`
        // advances.
        final long day = EconomySavedData.economyDay(LinkReads.now());
        RemoteSpendSection spend = call.store().remoteSpend();
        // Negative costs are clamped to zero before the check. The cost here is the action's
        // ceiling, e.g. quoted price times quantity, while `spent` later records only what was
        // actually charged.
        if (spend.allows(call.player(), day, Math.max(0L, typicalCost), limit)) return null;
        // When the player has nothing tallied today and the table already holds MAX_ACCOUNTS
        // entries, the refusal reports a full table rather than a reached limit.
        if (spend.spentToday(call.player(), day) == 0L
                && spend.size() >= RemoteSpendSection.MAX_ACCOUNTS) {
            return invalid(LinkText.get("link.neroeconomy.remote_table_full"));
        }
        // The message reports the remaining allowance, clamped at zero. For example, limit 10,000
        // and 7,000 spent today give 3,000 remaining, so a 5,000 cost is refused with that figure.
        return invalid(LinkText.get("link.neroeconomy.remote_limit", limit,
                Math.max(0L, limit - spend.spentToday(call.player(), day))));
    }

    /** Record credits spent once the action has succeeded. */
    static void spent(Call call, long amount) {
        // Zero or negative amounts leave the tally untouched, so a free or fully refunded action
        // adds no entry for the player.
        if (amount > 0L) {
            call.store().remoteSpend().record(call.player(), EconomySavedData.economyDay(LinkReads.now()),
                    amount);
        }
    }

    /** The pricing used to value goods moved through Link. */
    static RemoteGoodsValue.Pricing goodsPricing(Call call) {
        // Built fresh at each call from the server's commodity data, the houses' reference prices,
        // and the configured floor and modified-goods values.
        return new RemoteGoodsValue.Pricing(CommodityData.forServer(call.server()),
                call.store().houses()::referenceMillis,
                EconomyConfig.REMOTE_GOODS_FLOOR_VALUE.get(),
                EconomyConfig.REMOTE_MODIFIED_GOODS_VALUE.get());
    }

    /** Null when the remote daily goods limit allows {@code goodsValue}, else the refusal. */
    static LinkActionResult overGoodsLimit(Call call, long goodsValue) {
        // Same structure as `overLimit`, but tallies the value of goods sent out rather than
        // credits spent.
        final long limit = EconomyConfig.REMOTE_DAILY_GOODS_LIMIT.get();
        final long day = EconomySavedData.economyDay(LinkReads.now());
        final RemoteSpendSection spend = call.store().remoteSpend();
        if (spend.allowsGoods(call.player(), day, Math.max(0L, goodsValue), limit)) return null;
        // The table-full message applies only when both today's credit and goods tallies are zero
        // and the table is at capacity.
        if (spend.spentToday(call.player(), day) == 0L && spend.goodsToday(call.player(), day) == 0L
                && spend.size() >= RemoteSpendSection.MAX_ACCOUNTS) {
            return invalid(LinkText.get("link.neroeconomy.remote_table_full"));
        }
        // The message carries the value asked for, the limit and the remaining goods allowance,
        // clamped at zero.
        return invalid(LinkText.get("link.neroeconomy.remote_goods_limit", goodsValue, limit,
                Math.max(0L, limit - spend.goodsToday(call.player(), day))));
    }

    /** Record goods value sent once the action has succeeded. */
    static void goodsSent(Call call, long goodsValue) {
        // Called after success with the same value that passed `overGoodsLimit`, so the check and
        // the tally use one figure.
        if (goodsValue > 0L) {
            call.store().remoteSpend().recordGoods(call.player(), EconomySavedData.economyDay(LinkReads.now()),
                    goodsValue);
        }
    }

    /** Per-unit value of a sell rule: a tag rule takes the most valuable vaulted line, never below the floor. */
    private static long ruleUnitValue(Call call, RemoteGoodsValue.Pricing pricing, boolean tag, String target) {
        // A plain item rule is valued at payload 0, the pristine form of the target item.
        if (!tag) return RemoteGoodsValue.unitValue(pricing, target, 0);
        // Starting from the floor means an empty vault, or one holding only cheaper lines, still
        // values a tag rule at the floor. For example, floor 5 with vault lines worth 3 and 12
        // gives 12, and an empty vault gives 5.
        long unit = pricing.floor();
        for (Lot v : call.store().vault().stacks(call.player()))
            unit = Math.max(unit, RemoteGoodsValue.unitValue(pricing, v.item(), v.payload()));
        return unit;
    }

    private static LinkViews.Remote remote(Call call) {
        // The remote digest attached to results that change orders or balances.
        return LinkReads.remote(call.store(), call.player());
    }

    /**
     * Wrap a mutation's detail into the result for {@code action} with the live balance, attaching the
     * remote digest only when {@code orders} is set.
     */
    private static LinkActionResult ok(Call call, String action, String reason, JsonObject view,
                                       boolean orders) {
        // The balance is read after the mutation has run, so it reflects the action's effect.
        return LinkActionResult.ok(LinkViews.actionResult(call.balance().apply(call.player()), action,
                reason, view, orders ? remote(call) : null));
    }

    /**
     * Saturating product: overflow returns Long.MAX_VALUE, which no daily limit will allow. For
     * example, times(10^12, 10^12) gives Long.MAX_VALUE instead of wrapping to a negative number.
     */
    static long times(long price, long count) {
        try { return Math.multiplyExact(price, count); } catch (ArithmeticException e) { return Long.MAX_VALUE; }
    }

    static long plus(long a, long b) {
        // Saturating sum for non-negative inputs. plus(Long.MAX_VALUE - 1, 5) gives Long.MAX_VALUE
        // instead of overflowing.
        return Long.MAX_VALUE - a < b ? Long.MAX_VALUE : a + b;
    }

    /** An optional whole-number field: absent or null → the default; out of range or malformed → null. */
    static Long number(JsonObject params, String key, long min, long max, Long absent) {
        JsonElement value = params.get(key);
        // Absent and JSON-null are treated alike. When `absent` is null, a missing required field
        // and a bad one both return null and get the same range message.
        if (value == null || value.isJsonNull()) return absent;
        // -1 is the fallback handed to `wholeNumber`, and the `v < 0` test rejects it along with
        // any negative input, whatever `min` is.
        long v = LinkPayloads.wholeNumber(params, key, -1L);
        // For example, qty 0 against range 1..2304 returns null, and qty 5 returns 5.
        return v < min || v > max || v < 0 ? null : v;
    }

    /** An optional boolean field (absent or null → the default; a non-boolean → null). */
    static Boolean flag(JsonObject params, String key, boolean absent) {
        JsonElement value = params.get(key);
        if (value == null || value.isJsonNull()) return absent;
        // Only a JSON boolean passes. A string such as "true" or a number is rejected as null.
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) return null;
        return value.getAsBoolean();
    }

    /** A short text field (blank or too long → null). */
    static String text(JsonObject params, String key, int max) {
        // Whitespace is stripped before the length test, so "  abc " is accepted as "abc", and a
        // value of only spaces counts as blank.
        String s = LinkPayloads.text(params, key).strip();
        return s.isEmpty() || s.length() > max ? null : s;
    }

    // ── Market ───────────────────────────────────────────────────────────────────────────

    private static LinkActionResult trade(Call call) {
        // A quantity below one is refused before the operation is read, so neither branch sees
        // zero or negative counts.
        int requested = LinkPayloads.quantity(call.params());
        if (requested < 1) return invalid(LinkPayloads.QUANTITY_OUT_OF_RANGE);
        // "op" selects between buying from a listing and selling, either by posting a listing or
        // by filling a buy offer.
        return switch (LinkPayloads.text(call.params(), "op")) {
            case "buy" -> buy(call, requested);
            case "sell" -> sell(call, requested);
            default -> invalid(LinkPayloads.UNKNOWN_OPERATION);
        };
    }

    /** Buy from a listing at most at the quoted unit price; a buy offer id is refused here. */
    private static LinkActionResult buy(Call call, int requested) {
        MarketSavedData market = call.store().market();
        // The id must name a sell listing. A buy offer id gets its own message so the client can
        // switch to the sell path.
        UUID id = LinkPayloads.uuid(call.params(), "listingId");
        if (id == null) return invalid(LinkPayloads.LISTING_ID_REQUIRED);

        MarketListing listing = market.listing(id);
        if (listing == null) {
            if (market.buyOffer(id) != null) return invalid(LinkPayloads.BUY_NEEDS_LISTING);
            return invalid(LinkPayloads.purchaseMessage(PurchaseResult.NOT_FOUND));
        }
        // Pay at most the quoted unit price, or the current buyer price when none is quoted.
        long max = LinkPayloads.wholeNumber(call.params(), "quotedUnitPrice", 0L);
        // A missing, zero or negative quoted price falls back to the listing's current buyer price
        // for this player, which then acts as the ceiling.
        if (max < 1L) max = MarketSavedData.buyerUnitPrice(listing, call.player());
        // The limit is checked against the worst case, ceiling times quantity. For example, a
        // ceiling of 120 for 10 units checks 1,200, even if the fill costs less.
        LinkActionResult limited = overLimit(call, times(max, requested));
        if (limited != null) return limited;
        // An online player buys into the live inventory path. An offline player buys through the
        // claim path, passing the server and UUID instead of a player entity.
        PurchaseOutcome bought = call.online() != null
                ? market.purchaseOutcome(call.online(), id, requested, max, call.request(), null)
                : market.purchaseToClaimOutcome(call.server(), call.player(), id, requested, max, call.request());
        if (!bought.success()) return invalid(LinkPayloads.purchaseMessage(bought.result()));
        long paid = bought.paid();
        // Records the amount actually paid, not the ceiling checked above.
        spent(call, paid);
        JsonObject response = LinkPayloads.tradeResult(
                call.balance().apply(call.player()), new LinkPayloads.Trade("buy", id.toString(),
                requested, paid / requested, paid, true,
                bought.toVault() ? "claim" : "inventory"));
        response.add("remote", LinkViews.remote(remote(call)));
        return LinkActionResult.ok(response);
    }

    private static LinkActionResult sell(Call call, int requested) {
        MarketSavedData market = call.store().market();
        long unitPrice = LinkPayloads.wholeNumber(call.params(), "unitPrice", 0L);
        // A positive unitPrice means posting a listing from the held stack; otherwise "listingId"
        // must name a buy offer to fill.
        if (unitPrice >= 1L) {                           // Sell from hand: post a listing.
            if (call.online() == null) return offline(LinkPayloads.SELL_NEEDS_PLAYER);
            // Posting charges the listing fee, so the fee alone is checked against the credit
            // limit.
            LinkActionResult limited = overLimit(call, EconomyConfig.LISTING_FEE.get());
            if (limited != null) return limited;
            long goodsValue = handValue(call, requested);
            LinkActionResult goodsLimited = overGoodsLimit(call, goodsValue);
            if (goodsLimited != null) return goodsLimited;
            long now = LinkReads.now();
            // Expiry is in epoch milliseconds. For example, 48 configured hours add 48 × 3,600,000
            // = 172,800,000 ms to now.
            long expires = now + EconomyConfig.DEFAULT_LISTING_DURATION_HOURS.get() * 3_600_000L;
            Posted<MarketListing> posted = market.postFromHandChecked(call.online(), requested, unitPrice, expires,
                    ListingSource.MARKET_BOARD, "link", call.request());
            if (posted.result() != PostResult.SUCCESS) return invalid(LinkPayloads.postMessage(posted.result()));
            // Records the fee actually charged and the held goods' value, both only after the post
            // succeeded.
            spent(call, posted.feeCharged());
            goodsSent(call, goodsValue);
            // The total reported is the asking price times quantity, with settled=false and
            // destination "listed", because nothing has been sold yet.
            return LinkActionResult.ok(LinkPayloads.tradeResult(call.balance().apply(call.player()),
                    new LinkPayloads.Trade("sell", posted.row().listingId().toString(), requested, unitPrice,
                            times(unitPrice, requested), false, "listed", posted.feeCharged(), 0L)));
        }
        UUID id = LinkPayloads.uuid(call.params(), "listingId");
        // Checked before the online test, so a bad or unknown id is reported even for an offline
        // player.
        if (id == null) return invalid(LinkPayloads.SELL_NEEDS_BUY_OFFER);
        MarketBuyOffer offer = market.buyOffer(id);
        if (offer == null) return invalid(LinkPayloads.SELL_NEEDS_BUY_OFFER);
        if (call.online() == null) return offline(LinkPayloads.SELL_NEEDS_PLAYER);
        long goodsValue = handValue(call, requested);
        LinkActionResult goodsLimited = overGoodsLimit(call, goodsValue);
        if (goodsLimited != null) return goodsLimited;
        // Only the goods limit applies here: filling a buy offer pays the seller rather than
        // charging them, so no credit spend is recorded.
        FillOutcome filled = market.fillBuyOfferOutcome(call.online(), id, requested, call.request());
        if (!filled.success()) return invalid(LinkPayloads.fillMessage(filled.result()));
        goodsSent(call, goodsValue);
        return LinkActionResult.ok(LinkPayloads.tradeResult(call.balance().apply(call.player()), new LinkPayloads.Trade(
                "sell", id.toString(), requested, offer.unitPrice(), filled.gross(), true,
                "credit_claim", filled.fee(), filled.net())));
    }

    private static long handValue(Call call, int requested) {
        ItemStack held = call.online().getMainHandItem();
        // An empty hand is valued at zero, so a sell attempt with nothing held passes the goods
        // limit and fails later in the market code.
        if (held.isEmpty()) return 0L;
        String item = BuiltInRegistries.ITEM.getKey(held.getItem()).toString();
        // Any non-pristine stack is priced as payload 1, the modified-goods case, rather than by
        // its actual contents.
        int payload = MarketSavedData.pristine(held) ? 0 : 1;
        // Valuation is capped at what is held. Requesting 64 with 16 in hand values 16 units.
        return RemoteGoodsValue.of(goodsPricing(call), item, payload, Math.min(requested, held.getCount()));
    }

    static LinkActionResult offline(String reason) {
        // Uses a distinct error kind so the session can tell "log in to do this" apart from a
        // validation failure.
        return LinkActionResult.error(LinkActionResult.Error.PLAYER_OFFLINE_REQUIRED, reason);
    }

    private static LinkActionResult orderPlace(Call call) {
        JsonObject params = call.params();
        String side = LinkPayloads.text(params, "side");
        if (!side.equals("buy") && !side.equals("sell"))
            return invalid(LinkText.get("link.neroeconomy.bad_side"));
        // Accepts up to 256 characters; whether the item exists is left to the book code.
        String item = text(params, "item", 256);
        if (item == null) return badText("item");
        Long count = number(params, "qty", 1L, BookSection.MAX_ORDER_QUANTITY, null);
        if (count == null) return badNumber("qty", 1L, BookSection.MAX_ORDER_QUANTITY);
        Long price = number(params, "unitPrice", 1L, MAX_CREDITS, null);
        if (price == null) return badNumber("unitPrice", 1L, MAX_CREDITS);
        long fee = EconomyConfig.LISTING_FEE.get();
        long remoteValue = 0L;
        Placed placed;
        if (side.equals("sell")) {
            // Payload is only read for sells, defaults to 0 and must fit an int for the vault
            // lookup.
            Long payload = number(params, "payload", 0L, Integer.MAX_VALUE, 0L);
            if (payload == null) return badNumber("payload", 0L, Integer.MAX_VALUE);
            // A sell order still pays the listing fee, so it counts against the spend limit too.
            LinkActionResult limited = overLimit(call, fee);
            if (limited != null) return limited;
            remoteValue = RemoteGoodsValue.of(goodsPricing(call), item, payload.intValue(), count.longValue());
            LinkActionResult goodsLimited = overGoodsLimit(call, remoteValue);
            if (goodsLimited != null) return goodsLimited;
            placed = BookStacks.sellFromVault(call.store(), call.env(), call.player(), item,
                    payload.intValue(), count.intValue(), price.longValue(), call.request());
        } else {
            // A buy order's worst case is price × quantity plus the fee. For example, 50 × 20 + 10
            // gives 1,010 checked against the limit.
            LinkActionResult limited = overLimit(call, plus(times(price, count), fee));
            if (limited != null) return limited;
            placed = BookStacks.buyOrder(call.store(), call.env(), call.player(), null, item,
                    count.intValue(), price.longValue(), call.request());
        }
        // A refused placement records nothing, because the spend and goods tallies below run only
        // on success.
        if (!placed.ok()) return refused(placed.result().translationKey());
        // Records escrow plus fee as reported by the book, which may be below the checked ceiling.
        spent(call, plus(placed.escrowed(), placed.listingFee()));
        goodsSent(call, remoteValue);
        // The result echoes how much filled immediately and how much rested, plus fee and escrow,
        // and attaches the remote digest.
        return ok(call, ORDER_PLACE, side.equals("sell") ? LinkText.get("link.neroeconomy.order_placed_sell")
                        : LinkText.get("link.neroeconomy.order_placed_buy"),
                LinkViews.orderPlaced(placed.orderId().toString(), side, item, count, price, placed.filled(),
                        placed.rested(), placed.listingFee(), placed.escrowed()), true);
    }

    private static LinkActionResult orderCancel(Call call) {
        UUID id = LinkPayloads.uuid(call.params(), "orderId");
        if (id == null) return badText("orderId");
        // Ownership and status are judged by the book code; only CANCELLED counts as success, and
        // every other result becomes a refusal message.
        CancelResult result = BookStacks.cancel(call.store(), call.env(), call.player(), id);
        if (result != CancelResult.CANCELLED)
            return refused(result.translationKey());
        // No digest is attached and nothing is recorded against the daily tallies.
        return ok(call, ORDER_CANCEL, LinkText.get("link.neroeconomy.order_cancelled"),
                LinkViews.idOnly("orderId", id.toString()), false);
    }

    // ── Vendor rules ─────────────────────────────────────────────────────────────────────

    private static LinkActionResult ruleSet(Call call) {
        JsonObject params = call.params();
        String side = LinkPayloads.text(params, "side");
        if (!side.equals("buy") && !side.equals("sell"))
            return invalid(LinkText.get("link.neroeconomy.bad_side"));
        String target = text(params, "target", 256);
        if (target == null) return badText("target");
        // A leading '#' marks a tag target and is removed, so "#" alone becomes empty and is
        // refused on the next check.
        boolean tag = target.startsWith("#");
        if (tag) target = target.substring(1);
        if (target.isEmpty()) return badText("target");
        Long limit = number(params, "limitPrice", 1L, MAX_CREDITS, null);
        if (limit == null) return badNumber("limitPrice", 1L, MAX_CREDITS);
        // Daily pace is capped at 9 × 256 = 2,304.
        Long perDay = number(params, "perDay", 1L, 9L * 256, null);
        if (perDay == null) return badNumber("perDay", 1L, 9L * 256);
        Long total = number(params, "total", 1L, MAX_CREDITS, null);
        if (total == null) return badNumber("total", 1L, MAX_CREDITS);
        var ruleSide = side.equals("buy") ? RuleSide.BUY : RuleSide.SELL;
        long remoteValue = 0L;
        // A buy rule counts against the spend limit; a sell rule draws on the vault and counts its goods.
        if (ruleSide == RuleSide.BUY) {
            // For a buy rule the `total` value itself is checked against the credit limit; the
            // rule code reports the escrow that is actually recorded.
            LinkActionResult limited = overLimit(call, total);
            if (limited != null) return limited;
        } else {
            // A sell rule's goods value is unit value times total. For example, a unit value of 40
            // and a total of 100 give 4,000 against the goods limit.
            remoteValue = times(ruleUnitValue(call, goodsPricing(call), tag, target), total);
            LinkActionResult limited = overGoodsLimit(call, remoteValue);
            if (limited != null) return limited;
        }
        // Rules added through Link are always bound to "vault", which is what `vaultRule` later
        // requires for delete and pause.
        RuleOutcome done = RuleStacks.add(call.server(), call.player(), ruleSide, tag, target, limit,
                perDay.intValue(), total, "vault", call.request());
        if (!done.ok()) return refused(done.result().translationKey());
        spent(call, done.escrowed());
        goodsSent(call, remoteValue);
        return ok(call, RULE_SET, LinkText.get("link.neroeconomy.rule_added"),
                LinkViews.ruleSet(LinkReads.rule(done.rule()), done.escrowed()), true);
    }

    /** The rule a session may touch: the player's own by id AND bound to the vault. */
    private static TradeRule vaultRule(Call call, UUID id) {
        // The first rule with a matching id decides: a non-vault binding returns null, the same as
        // no rule at all.
        for (TradeRule r : call.store().rules().rulesOf(call.account()))
            if (r.id().equals(id)) return "vault".equals(r.binding()) ? r : null;
        return null;
    }

    /** Whether the player owns a rule with this id, whatever its binding. */
    private static boolean ownsRule(Call call, UUID id) {
        // Lets callers tell a rule bound elsewhere apart from one that does not exist, so each
        // gets its own message.
        for (TradeRule r : call.store().rules().rulesOf(call.account()))
            if (r.id().equals(id)) return true;
        return false;
    }

    private static LinkActionResult ruleDelete(Call call) {
        UUID id = LinkPayloads.uuid(call.params(), "ruleId");
        if (id == null) return badText("ruleId");
        // Only vault-bound rules may be deleted from a session; rules with other bindings are
        // refused without being touched.
        if (vaultRule(call, id) == null)
            // An owned rule that is not vault-bound gets its own refusal; anything else is not found.
            return ownsRule(call, id) ? invalid(LinkText.get("link.neroeconomy.rule_not_vault"))
                    : refused("message.neroeconomy.rule.not_found");
        var done = RuleStacks.delete(call.server(), call.player(), id);
        if (!done.ok()) return refused(done.result().translationKey());
        // Reports the refund and whether it went to a claim instead of the balance.
        return ok(call, RULE_DELETE, LinkText.get("link.neroeconomy.rule_deleted"),
                LinkViews.ruleDeleted(id.toString(), done.refunded(), done.refundedToClaim()), false);
    }

    private static LinkActionResult rulesPause(Call call) {
        // An absent "paused" defaults to true, so an empty request pauses rather than resumes.
        Boolean paused = flag(call.params(), "paused", true);
        if (paused == null) return badText("paused");
        List<UUID> targets = new ArrayList<>();
        // A named rule targets only that rule; otherwise every vault-bound rule the player owns is
        // targeted.
        if (call.params().has("ruleId")) {
            UUID id = LinkPayloads.uuid(call.params(), "ruleId");
            if (id == null) return badText("ruleId");
            if (vaultRule(call, id) == null)
                return ownsRule(call, id) ? invalid(LinkText.get("link.neroeconomy.rule_not_vault"))
                        : refused("message.neroeconomy.rule.not_found");
            targets.add(id);
        } else {
            for (TradeRule r : call.store().rules().rulesOf(call.account()))
                if ("vault".equals(r.binding())) targets.add(r.id());
        }
        int changed = 0;
        // Pricing is only needed when resuming, because only resuming a sell rule is checked
        // against the goods limit.
        RemoteGoodsValue.Pricing pricing = paused ? null : goodsPricing(call);
        for (UUID id : targets) {
            // Looked up again for each target; a rule that is no longer present gives null and
            // skips the goods check.
            TradeRule rule = vaultRule(call, id);
            long remoteValue = 0L;
            // Only a paused sell rule being resumed is valued, on its unfinished remainder. For
            // example, total 100 with 30 done and a unit value of 40 gives 70 × 40 = 2,800.
            if (pricing != null && rule != null && rule.paused() && !rule.buys()) {
                remoteValue = times(ruleUnitValue(call, pricing, rule.tag(), rule.target()),
                        Math.max(0L, rule.total() - rule.done()));
                LinkActionResult limited = overGoodsLimit(call, remoteValue);
                // Resuming all rules skips those over the goods limit; a single named rule reports the refusal.
                if (limited != null) {
                    if (targets.size() == 1) return limited;
                    continue;
                }
            }
            // Each success is tallied at once, so later rules in the same bulk resume are checked
            // against a goods total that includes earlier ones.
            var one = RuleStacks.setPaused(call.server(), call.player(), id, paused);
            if (one.ok()) {
                changed++;
                goodsSent(call, remoteValue);
            }
            else if (targets.size() == 1) return refused(one.result().translationKey());
        }
        // `changed` counts only rules whose pause state was actually set, which may be fewer than
        // the targets.
        return ok(call, RULES_PAUSE, paused ? LinkText.get("link.neroeconomy.rules_paused", changed)
                        : LinkText.get("link.neroeconomy.rules_resumed", changed),
                LinkViews.rulesPaused(paused, changed), false);
    }

    // ── Terminal ─────────────────────────────────────────────────────────────────────────

    private static LinkActionResult stockBuy(Call call) {
        JsonObject params = call.params();
        String stock = stockId(call);
        if (stock == null) return invalid(LinkText.get("link.neroeconomy.unknown_stock"));
        Boolean practice = flag(params, "practice", false);
        if (practice == null) return badText("practice");
        Long credits = number(params, "credits", 1L, MAX_CREDITS, null);
        Long units = number(params, "units", 1L, MAX_CREDITS, null);
        Long maxSpend = number(params, "maxSpend", 1L, MAX_CREDITS, null);
        // The mode follows the key's presence, so "credits": null selects credit mode and is then
        // refused as a bad number.
        boolean byCredits = params.has("credits");
        if (byCredits && credits == null) return badNumber("credits", 1L, MAX_CREDITS);
        if (!byCredits && units == null) return badNumber("units", 1L, MAX_CREDITS);
        // Unit mode needs both a unit count and a spending ceiling.
        if (!byCredits && maxSpend == null) return badNumber("maxSpend", 1L, MAX_CREDITS);
        TradeQuote quote;
        if (practice) {
            // Practice trades skip the credit limit and the spend tally, and their result carries
            // no remote digest.
            quote = byCredits
                    ? Investing.practiceBuyForCredits(call.server(), call.player(), stock, credits, call.request())
                    : Investing.practiceBuy(call.server(), call.player(), stock, units, maxSpend, call.request());
        } else {
            // The limit is checked on the credit amount or the unit-mode ceiling; `spent` later
            // records the quote's net.
            LinkActionResult limited = overLimit(call, byCredits ? credits : maxSpend);
            if (limited != null) return limited;
            quote = byCredits
                    ? Investing.buyForCredits(call.server(), call.player(), stock, credits, call.request())
                    : Investing.buy(call.server(), call.player(), stock, units, maxSpend, call.request());
        }
        if (!quote.ok()) return refused(quote.reasonKey());
        if (!practice) spent(call, quote.net());
        return ok(call, STOCK_BUY, LinkText.get("link.neroeconomy.stock_bought"),
                quoteJson(quote, practice), !practice);
    }

    private static LinkActionResult stockSell(Call call) {
        JsonObject params = call.params();
        String stock = stockId(call);
        if (stock == null) return invalid(LinkText.get("link.neroeconomy.unknown_stock"));
        Boolean practice = flag(params, "practice", false);
        if (practice == null) return badText("practice");
        Long units = number(params, "units", 0L, MAX_CREDITS, 0L);
        if (units == null) return badNumber("units", 0L, MAX_CREDITS);
        // Zero, or an absent "units", means sell everything, passed on as Long.MAX_VALUE units.
        long count = units == 0L ? Long.MAX_VALUE : units;
        TradeQuote quote;
        if (practice) {
            quote = Investing.practiceSell(call.server(), call.player(), stock, count, call.request());
        } else {
            // Consent figure echoed back by a client after a reduced-gain refusal; any negative
            // value is refused.
            Long accepted = number(params, "acceptedGain", 0L, MAX_CREDITS, null);
            if (params.has("acceptedGain") && accepted == null)
                return badNumber("acceptedGain", 0L, MAX_CREDITS);
            Boolean structured = flag(params, "structuredRefusal", false);
            if (structured == null) return badText("structuredRefusal");
            // A fresh quote is taken first so a reduced payable gain can be put to the client
            // before anything is sold.
            TradeQuote now = Investing.quoteSell(call.server(), call.player(), stock, count);
            // The client must send acceptedGain equal to the quoted payable gain. For example,
            // gain 500 with 300 payable: omitting the value gives gain_reduced, sending 250 gives
            // gain_changed, and sending 300 proceeds.
            if (now.result() == TradeResult.GAIN_REDUCED) {
                if (accepted == null)
                    return gainRefused(call, structured, GAIN_REDUCED, now,
                            LinkText.get("link.neroeconomy.gain_reduced", now.gainPayable(), now.gain()));
                if (accepted != now.gainPayable())
                    return gainRefused(call, structured, GAIN_CHANGED, now,
                            LinkText.get("link.neroeconomy.gain_changed", now.gainPayable(), now.gain()));
            } else if (!now.ok()) {
                return refused(now.reasonKey());
            }
            // When the quote was reduced, `accepted` is non-null here because the branches above
            // return otherwise; -1 is passed when no reduction applied.
            long accept = now.result() == TradeResult.GAIN_REDUCED ? accepted : -1L;
            quote = Investing.sell(call.server(), call.player(), stock, count, accept, call.request());
            // If the payable gain moves between the quote and the sale, the sale reports a gain
            // result and the client gets gain_changed with the new figures.
            if (quote.result() == TradeResult.GAIN_CHANGED
                    || quote.result() == TradeResult.GAIN_REDUCED)
                return gainRefused(call, structured, GAIN_CHANGED, quote,
                        LinkText.get("link.neroeconomy.gain_changed", quote.gainPayable(), quote.gain()));
        }
        if (!quote.ok()) return refused(quote.reasonKey());
        JsonObject view = quoteJson(quote, practice);
        view.addProperty("sold", true);
        // Selling earns credits, so no spend or goods tally is recorded and no remote digest is
        // attached.
        return ok(call, STOCK_SELL, LinkText.get("link.neroeconomy.stock_sold"), view, false);
    }

    private static LinkActionResult gainRefused(Call call, boolean structured, String reason,
                                                TradeQuote quote, String message) {
        // Structured refusals come back as a successful result carrying the gain figures, so a
        // client can show them and retry with acceptedGain.
        if (!structured) return invalid(message);
        JsonObject data = LinkViews.gainRefusal(quote.stockId(), quote.units(), reason,
                quote.gain(), quote.gainPayable());
        return ok(call, STOCK_SELL, message, data, false);
    }

    /** The stock id resolved from the typed value; null when it is missing or unknown. */
    private static String stockId(Call call) {
        String typed = text(call.params(), "stockId", 128);
        // Accepts up to 128 characters; `Investing.resolve` maps the typed value to a stock id and
        // yields null for an unknown one.
        return typed == null ? null : Investing.resolve(call.server(), typed);
    }

    static JsonObject quoteJson(TradeQuote quote, boolean practice) {
        // The side name is lowercased with Locale.ROOT, so "BUY" always becomes "buy" regardless
        // of the server's default locale.
        return LinkViews.stockTrade(quote.stockId(), quote.side().name().toLowerCase(Locale.ROOT),
                quote.units(), quote.unitPriceCents(), quote.total(), quote.fee(), quote.net(),
                quote.costBasis(), quote.gainPayable(), quote.gainForfeited(), quote.loss(), practice);
    }

    private static LinkActionResult bondBuy(Call call) {
        JsonObject params = call.params();
        BondTerm term =
                BondTerm.parse(LinkPayloads.text(params, "term"));
        // An unparseable term is refused before the principal is read.
        if (term == null) return invalid(LinkText.get("link.neroeconomy.bad_term"));
        Long principal = number(params, "principal", 1L, MAX_CREDITS, null);
        if (principal == null) return badNumber("principal", 1L, MAX_CREDITS);
        Boolean practice = flag(params, "practice", false);
        if (practice == null) return badText("practice");
        BondOutcome done;
        if (practice) {
            done = Investing.practiceBuyBond(call.server(), call.player(), term, principal, call.request());
        } else {
            // A real bond checks the requested principal against the credit limit and records the
            // bond's own principal once it is bought.
            LinkActionResult limited = overLimit(call, principal);
            if (limited != null) return limited;
            done = Investing.buyBond(call.server(), call.player(), term, principal, call.request());
        }
        if (!done.ok()) return refused(done.reasonKey());
        if (!practice) spent(call, done.bond().principal());
        // Time to maturity is reported in milliseconds from now, clamped at zero.
        return ok(call, BOND_BUY, LinkText.get("link.neroeconomy.bond_bought"),
                LinkViews.bondBought(done.bond().id().toString(), term.key(), done.bond().principal(),
                        done.bond().interest(), done.bond().principal(), Math.max(0L, done.bond().maturesAt()
                                - LinkReads.now()), practice), !practice);
    }

    // ── Payments ─────────────────────────────────────────────────────────────────────────

    private static LinkActionResult pay(Call call) {
        String recipient = text(call.params(), "recipient", MAX_RECIPIENT);
        if (recipient == null) return badText("recipient");
        Long amount = number(call.params(), "amount", 1L, MAX_CREDITS, null);
        if (amount == null) return badNumber("amount", 1L, MAX_CREDITS);
        // Resolution may fail; BankTransferRules receives only whether a target was found and
        // whether it is the payer.
        UUID target = call.players().resolve(recipient);
        long spendable = NeroEconomyCommon.CURRENCY_PROVIDER.spendable(call.player());
        // The bank menu's transfer rules.
        var check = BankTransferRules.check(amount, target != null, call.player().equals(target),
                CurrencyApi.getBalance(call.player(), NeroEconomyCommon.CREDITS), spendable);
        if (check == BankTransferRules.Check.FUNDS_LOCKED)
            return invalid(LinkText.get(check.translationKey(), spendable,
                    EconomyConfig.STARTING_BALANCE_VEST_MINUTES.get()));
        if (check != BankTransferRules.Check.OK)
            return invalid(LinkText.get(check.translationKey(), amount));
        LinkActionResult limited = overLimit(call, amount);
        if (limited != null) return limited;
        // The request id is recorded only once validation and the spend limit have passed.
        if (!call.store().market().rememberRequest(call.player(), call.request()))
            return invalid(LinkPayloads.DUPLICATE_REQUEST);
        if (!CurrencyApi.transfer(call.player(), target, NeroEconomyCommon.CREDITS, amount))
            return invalid(LinkText.get("gui.neroeconomy.bank.payment_failed", amount));
        // Recorded only after the transfer reports success.
        spent(call, amount);
        var online = call.players().online(target);
        if (online != null) // the recipient is told when online
            online.sendSystemMessage(Component.translatable(
                    "command.neroeconomy.payment_received", amount));
        return ok(call, PAY, LinkText.get("link.neroeconomy.paid"), LinkViews.paid(amount), true);
    }

    // ── Trade offers ─────────────────────────────────────────────────────────────────────

    private static LinkActionResult offerSend(Call call) {
        JsonObject params = call.params();
        String recipient = text(params, "recipient", MAX_RECIPIENT);
        if (recipient == null) return badText("recipient");
        // Goods the sender gives, built from the optional "goods" array of at most MAX_LOTS lines.
        List<Lot> giving = new ArrayList<>();
        JsonElement goods = params.get("goods");
        if (goods != null && !goods.isJsonNull()) {
            if (!goods.isJsonArray() || goods.getAsJsonArray().size() > OffersSection.MAX_LOTS) return badText("goods");
            for (JsonElement element : goods.getAsJsonArray()) {
                if (!element.isJsonObject()) return badText("goods");
                JsonObject line = element.getAsJsonObject();
                String item = text(line, "item", 256);
                Long count = number(line, "qty", 1L, 9L * 256, null);
                Long payload = number(line, "payload", 0L, Integer.MAX_VALUE, 0L);
                // Any bad line, whether text, count, payload or a combination `Lot.valid` rejects,
                // refuses the whole offer.
                if (item == null || count == null || payload == null || !Lot.valid(item, count.intValue(),
                        payload.intValue())) return badText("goods");
                giving.add(new Lot(item, count.intValue(), payload.intValue()));
            }
        }
        Long credits = number(params, "credits", 0L, MAX_CREDITS, 0L);
        if (credits == null) return badNumber("credits", 0L, MAX_CREDITS);
        Long askCredit = number(params, "askCredits", 0L, MAX_CREDITS, 0L);
        if (askCredit == null) return badNumber("askCredits", 0L, MAX_CREDITS);
        Long askCount = number(params, "askQty", 0L, 9L * 256, 0L);
        if (askCount == null) return badNumber("askQty", 0L, 9L * 256);
        String askItem = params.has("askItem") ? text(params, "askItem", 256) : null;
        if (params.has("askItem") && askItem == null) return badText("askItem");
        // An asked item and an asked quantity must come together. "askItem" with askQty 0 is
        // refused, as is askQty 5 without "askItem".
        if ((askItem == null) != (askCount == 0L)) return badText("askItem");   // a line needs BOTH
        // Only the credits the sender attaches count against the spend limit; asked credits are
        // paid by the recipient.
        LinkActionResult limited = overLimit(call, credits);
        if (limited != null) return limited;
        long remoteValue = RemoteGoodsValue.of(goodsPricing(call), giving);
        LinkActionResult goodsLimited = overGoodsLimit(call, remoteValue);
        if (goodsLimited != null) return goodsLimited;
        // The name may not resolve; the null target is passed on and the offer code decides the
        // refusal.
        UUID target = call.players().resolve(recipient);
        var terms = new OfferStacks.Terms(0, giving, credits, askItem, askCount.intValue(), askCredit);
        OfferOutcome done = OfferStacks.send(call.store(), call.env(), call.player(), null, target, terms,
                call.request());
        if (!done.ok()) return refused(done.result().translationKey());
        // Records the credits the stored offer holds and the goods value checked above.
        spent(call, done.offer().credits());
        goodsSent(call, remoteValue);
        var online = call.players().online(target);
        if (online != null)
            online.sendSystemMessage(Component.translatable("gui.neroeconomy.hub.trade.received"));
        return ok(call, OFFER_SEND, LinkText.get("link.neroeconomy.offer_sent"),
                LinkViews.offerSent(done.offer().id().toString(), done.offer().credits(),
                        done.offer().itemCount(), Math.max(0L, done.offer().expiresAt() - LinkReads.now())),
                true);
    }

    private static LinkActionResult offerAccept(Call call) {
        UUID id = LinkPayloads.uuid(call.params(), "offerId");
        if (id == null) return badText("offerId");
        // A peek before any limit check, so the limits can be worked out from the offer's asked
        // terms.
        Offer probe = call.store().offers().offer(id);
        // A session may accept only offers sent to it; anything else reads as not-found.
        if (probe == null || !probe.recipient().equals(call.account()))
            return refused(OfferResult.NOT_FOUND.translationKey());
        LinkActionResult limited = overLimit(call, probe.askCredits());
        if (limited != null) return limited;
        // The asked goods are what this player sends, valued at payload 0.
        long remoteValue = RemoteGoodsValue.of(goodsPricing(call), probe.askItem(), 0, probe.askCount());
        LinkActionResult goodsLimited = overGoodsLimit(call, remoteValue);
        if (goodsLimited != null) return goodsLimited;
        var done = OfferStacks.accept(call.store(), call.env(), call.player(), id, call.request());
        if (!done.ok()) return refused(done.result().translationKey());
        // Records what the recipient actually paid, as reported by the accept.
        spent(call, done.recipientPaid());
        goodsSent(call, remoteValue);
        var sender = done.offer().sender();
        // Only a sender that is a player account can be notified; any other account kind is
        // skipped.
        var online = sender instanceof PlayerAccountId s ? call.players().online(s.playerId()) : null;
        if (online != null)
            online.sendSystemMessage(Component.translatable(
                    "command.neroeconomy.offer.accepted_sender", done.senderGets()));
        return ok(call, OFFER_ACCEPT, LinkText.get("link.neroeconomy.offer_accepted"),
                LinkViews.offerAccepted(id.toString(), done.recipientGot(), done.recipientPaid(),
                        done.tax(), done.offer().itemCount()), true);
    }

    private static LinkActionResult offerDecline(Call call) {
        UUID id = LinkPayloads.uuid(call.params(), "offerId");
        if (id == null) return badText("offerId");
        // No limit checks apply: declining sends nothing. Duplicate ids were already refused in
        // `run`.
        var done = OfferStacks.decline(call.store(), call.env(), call.player(), id);
        if (!done.ok()) return refused(done.result().translationKey());
        var sender = done.offer().sender();
        var online = sender instanceof PlayerAccountId s ? call.players().online(s.playerId()) : null;
        if (online != null)
            online.sendSystemMessage(Component.translatable("command.neroeconomy.offer.declined_sender"));
        return ok(call, OFFER_DECLINE, LinkText.get("link.neroeconomy.offer_declined"),
                LinkViews.idOnly("offerId", id.toString()), false);
    }

    private static LinkActionResult offerCancel(Call call) {
        UUID id = LinkPayloads.uuid(call.params(), "offerId");
        if (id == null) return badText("offerId");
        var done = OfferStacks.cancel(call.store(), call.env(), call.player(), id);
        if (!done.ok()) return refused(done.result().translationKey());
        // The credits and item count in the response come from the offer returned by the cancel.
        Offer offer = done.offer();
        return ok(call, OFFER_CANCEL,
                LinkText.get(done.refundedToClaim() ? "link.neroeconomy.offer_cancelled_claim"
                        : "link.neroeconomy.offer_cancelled"),
                LinkViews.offerCancelled(id.toString(), offer.credits(), offer.itemCount(),
                        done.refundedToClaim()), false);
    }

    // ── Claims ───────────────────────────────────────────────────────────────────────────

    private static LinkActionResult claimCollect(Call call) {
        // Collects every pending credit claim in one call; the amount adds to the balance and is
        // not tallied as remote spend.
        long collected = call.store().market().collectCreditsTotal(call.player());
        return ok(call, CLAIM_COLLECT, collected > 0
                        ? LinkText.get("link.neroeconomy.collected", collected)
                        : LinkText.get("link.neroeconomy.nothing_to_collect"),
                LinkViews.collected(collected), false);
    }

    // ── Link vault ───────────────────────────────────────────────────────────────────────

    /** Put the held stack, or part of it, into the vault; the player must be online and allowed to source goods. */
    private static LinkActionResult vaultDeposit(Call call) {
        var player = call.online();
        if (player == null) return offline(LinkText.get("link.neroeconomy.needs_player"));
        // A dead or spectating player, or one `GoodsSource` does not allow to supply goods, is
        // refused with the creative-source message.
        if (!player.isAlive() || player.isSpectator() || !GoodsSource.allowed(player))
            return invalid(LinkPayloads.CREATIVE_SOURCE);
        var held = player.getMainHandItem();
        if (held.isEmpty()) return invalid(LinkText.get("link.neroeconomy.nothing_in_hand"));
        // An absent qty deposits the whole held stack.
        Long count = number(call.params(), "qty", 1L, held.getCount(), (long) held.getCount());
        if (count == null) return badNumber("qty", 1L, held.getCount());
        // Checks run on a copy, so the held stack stays intact until the deposit has succeeded.
        var moving = held.copyWithCount(count.intValue());
        if (!MarketSavedData.tradeable(moving, player.registryAccess()))
            return invalid(LinkText.get("link.neroeconomy.untradeable"));
        Lot lot = call.store().goods().lotOf(moving);
        if (lot == null) return invalid(LinkText.get("link.neroeconomy.untradeable"));
        // The deposit is bounded by the vault cap and the goods limits; a refusal leaves the hand
        // unchanged.
        if (!call.store().vault().deposit(call.account(), List.of(lot),
                VaultStacks.cap(), call.store().goods().limits()))
            return invalid(LinkText.get("link.neroeconomy.vault_no_room"));
        // Only now is the held stack reduced, by exactly the deposited count.
        held.shrink(count.intValue());
        return ok(call, VAULT_DEPOSIT, LinkText.get("link.neroeconomy.deposited", count),
                LinkViews.deposited(LinkReads.goods(call.store(), lot)), false);
    }

    /** Withdraw one vaulted line (index and item must match), or collect everything when no index is given. */
    private static LinkActionResult vaultWithdraw(Call call) {
        var player = call.online();
        if (player == null) return offline(LinkText.get("link.neroeconomy.needs_player"));
        // Unlike deposit, a dead or spectating player gets the needs-player offline error here.
        if (!player.isAlive() || player.isSpectator())
            return offline(LinkText.get("link.neroeconomy.needs_player"));
        int moved;
        if (!call.params().has("index")) {
            // With no index, everything vaulted is collected; `moved` is what
            // `VaultStacks.collect` reports.
            moved = VaultStacks.collect(call.store(), player);
        } else {
            // A vault list that changed since the session read it is refused.
            var lines = call.store().vault().stacks(call.player());
            // For an empty vault the range is clamped to 0..0, so index 0 passes here and is
            // refused by the emptiness test.
            Long index = number(call.params(), "index", 0L, Math.max(0, lines.size() - 1), null);
            if (index == null || lines.isEmpty())
                return invalid(LinkText.get("link.neroeconomy.vault_line_changed"));
            Lot line = lines.get(index.intValue());
            // The item id sent by the session must match the line at that index, which catches a
            // list that shifted since it was read.
            if (!line.item().equals(LinkPayloads.text(call.params(), "item")))
                return invalid(LinkText.get("link.neroeconomy.vault_line_changed"));
            // An absent qty takes the whole line.
            Long count = number(call.params(), "qty", 1L, line.count(), (long) line.count());
            if (count == null) return badNumber("qty", 1L, line.count());
            // A null result means the line no longer held enough when it was withdrawn.
            Lot taken = call.store().vault().withdrawAt(call.account(), index.intValue(), count.intValue());
            if (taken == null) return invalid(LinkText.get("link.neroeconomy.vault_line_changed"));
            // The withdrawn lot is turned back into a stack; `giveOrDeliver` returns how many it
            // moved.
            moved = VaultStacks.giveOrDeliver(call.store(), player, call.store().goods().stackOf(taken));
        }
        // A zero count gives the nothing-fits message rather than a refusal.
        return ok(call, VAULT_WITHDRAW, moved > 0
                        ? LinkText.get("link.neroeconomy.withdrew", moved)
                        : LinkText.get("link.neroeconomy.nothing_fits"),
                LinkViews.withdrew(moved), false);
    }

    /** Whether each action may run while its player is offline, in catalogue order. */
    static Map<String, Boolean> offlineTable() {
        // A LinkedHashMap keeps catalogue order from ALL. VAULT_DEPOSIT and VAULT_WITHDRAW map to
        // false because they are absent from OFFLINE.
        var out = new LinkedHashMap<String, Boolean>();
        for (String action : ALL) out.put(action, OFFLINE.contains(action));
        return out;
    }
}

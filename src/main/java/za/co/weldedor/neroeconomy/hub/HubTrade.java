/*
 * Holds one player's server-side state for the trade tab and turns their clicks into offer
 * operations. The only state is the current view, which starts at INBOX and changes through
 * view(next) or after a successful send. build and signature both read the offers this player has
 * received and sent from the economy store. Every action hands its work to OfferStacks, reports a
 * refused outcome through its translated result key, and on success messages this player and, when
 * they are online, the other party.
 */
package za.co.weldedor.neroeconomy.hub;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.direct.DirectTrades;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.economy.Fees;
import za.co.weldedor.neroeconomy.economy.KnownAccounts;
import za.co.weldedor.neroeconomy.goods.Lot;
import za.co.weldedor.neroeconomy.offers.Offer;
import za.co.weldedor.neroeconomy.offers.OfferOutcome;
import za.co.weldedor.neroeconomy.offers.OfferStacks;

/**
 * The TRADE tab's server logic: the offer inbox/outbox and its composer, built on
 * {@link OfferStacks}. Offers carry held items or vault lots; targeted trade requests go through
 * {@link DirectTrades}.
 */
final class HubTrade {
    /**
     * The acting player supplies the server, the UUID and the account id for every lookup, and
     * send also passes it to OfferStacks alongside the terms.
     */
    private final ServerPlayer player;
    private HubAction.TradeView view = HubAction.TradeView.INBOX;

    HubTrade(final ServerPlayer player) {
        this.player = player;
    }

    private MinecraftServer server() {
        return this.player.level().getServer();
    }

    private UUID self() {
        return this.player.getUUID();
    }

    private AccountId account() {
        return new PlayerAccountId(this.self());
    }

    private EconomyStore store() {
        return EconomyStore.get(this.server());
    }

    private void say(final String key, final Object... args) {
        this.player.sendSystemMessage(Component.translatable(key, args));
    }

    /**
     * The icon is the first lot's item id, or an empty string when the offer has no lots. The
     * remaining time is clamped at zero, so an offer expiring at 1000 and read at 1500 shows 0
     * rather than -500.
     */
    private static TradePages.OfferLine line(final Offer offer, final long now) {
        final String icon = offer.lots().isEmpty() ? "" : offer.lots().get(0).item();
        return new TradePages.OfferLine(offer.id(), icon, offer.itemCount(), offer.lots().size(),
                offer.credits(), offer.askItem(), offer.askCount(), offer.askCredits(),
                Math.max(0L, offer.expiresAt() - now));
    }

    /**
     * Vault lines are forwarded only in the SEND view; other views get an empty list, so the vault
     * is ignored there.
     */
    HubPages.Built build(final int page, final List<HubPages.VaultLine> vault) {
        final long now = NeroEconomyCommon.CURRENCY_PROVIDER.now();
        final List<TradePages.OfferLine> incoming = new ArrayList<>();
        for (final Offer offer : this.store().offers().receivedBy(this.account())) {
            incoming.add(line(offer, now));
        }
        final List<TradePages.OfferLine> outgoing = new ArrayList<>();
        for (final Offer offer : this.store().offers().sentBy(this.account())) {
            outgoing.add(line(offer, now));
        }
        // Converts the configured percent into basis points, rounded to the nearest whole number.
        // For example, if the constant is 100, then 2.5 becomes 250.
        final long tax = Math.round(EconomyConfig.TRADE_TAX_PERCENT.get() * Fees.BASIS_POINTS_PER_PERCENT);
        return TradePages.build(new TradePages.TradeView(this.view, incoming, outgoing,
                this.view == HubAction.TradeView.SEND ? vault : List.of(),
                OfferStacks.muted(this.server(), this.self()),
                EconomyConfig.MAX_OFFERS_PER_PLAYER.get(), EconomyConfig.TRADE_RANGE_BLOCKS.get(),
                tax, EconomyConfig.OFFER_DURATION_HOURS.get()), page);
    }

    /**
     * The null entry separates the received ids from the sent ids, so an id appearing in a
     * different list gives a different list and usually a different hash. vaultRevision counts
     * only in the SEND view, since that is the only view built from vault lines. The mute state is
     * included because build shows it.
     */
    long signature(final long vaultRevision) {
        final List<UUID> ids = new ArrayList<>();
        for (final Offer offer : this.store().offers().receivedBy(this.account())) ids.add(offer.id());
        ids.add(null);
        for (final Offer offer : this.store().offers().sentBy(this.account())) ids.add(offer.id());
        return Objects.hash(this.view, ids, OfferStacks.muted(this.server(), this.self()),
                this.view == HubAction.TradeView.SEND ? vaultRevision : 0L);
    }

    HubAction.TradeView view() {
        return this.view;
    }

    void view(final HubAction.TradeView next) {
        this.view = next;
    }

    /**
     * requestId is passed straight to OfferStacks with the row's offer id. The sender is notified
     * only when it is a player account that is currently online.
     */
    void accept(final UUID requestId, final HubPages.RowRef row) {
        final OfferOutcome accepted = OfferStacks.accept(this.server(), this.self(), row.id(), requestId);
        if (!accepted.ok()) {
            this.say("command.neroeconomy.offer.refused", Component.translatable(accepted.result().translationKey()));
            return;
        }
        final Offer offer = accepted.offer();
        this.say("gui.neroeconomy.hub.trade.accepted", offer.itemCount(), accepted.recipientGot(),
                offer.askCount(), accepted.recipientPaid(), accepted.tax());
        final ServerPlayer sender = this.online(offer.sender());
        if (sender != null) {
            sender.sendSystemMessage(Component.translatable(
                    "command.neroeconomy.offer.accepted_sender", accepted.senderGets()));
        }
    }

    /**
     * On success, the decliner is told first, then the offer's sender if they are online.
     */
    void decline(final HubPages.RowRef row) {
        final OfferOutcome declined = OfferStacks.decline(this.server(), this.self(), row.id());
        if (!declined.ok()) {
            this.say("command.neroeconomy.offer.refused", Component.translatable(declined.result().translationKey()));
            return;
        }
        this.say("command.neroeconomy.offer.declined");
        final ServerPlayer sender = this.online(declined.offer().sender());
        if (sender != null) {
            sender.sendSystemMessage(Component.translatable("command.neroeconomy.offer.declined_sender"));
        }
    }

    /**
     * The message variant depends on whether the refund went to a claim rather than back directly.
     */
    void cancel(final HubPages.RowRef row) {
        final OfferOutcome cancelled = OfferStacks.cancel(this.server(), this.self(), row.id());
        if (!cancelled.ok()) {
            this.say("command.neroeconomy.offer.refused", Component.translatable(cancelled.result().translationKey()));
            return;
        }
        final Offer offer = cancelled.offer();
        this.say(cancelled.refundedToClaim() ? "command.neroeconomy.offer.cancelled_claim"
                        : "command.neroeconomy.offer.cancelled", offer.itemCount(), offer.credits());
    }

    /**
     * The recipient name is resolved to a UUID, which may be null. It is still passed to
     * OfferStacks, which decides whether to refuse.
     */
    void send(final UUID requestId, final HubPages.RowRef row, final OfferForm form) {
        final UUID recipient = KnownAccounts.resolve(this.server(), form.recipient());
        // A vault lot is built only from a selected row with source VAULT, using the form's count.
        // A HAND source instead sends the count as held items and no lots.
        final List<Lot> vaultLots = row != null && form.source() == OfferForm.Source.VAULT
                ? List.of(new Lot(row.item(), form.count(), row.payload())) : List.of();
        final OfferStacks.Terms terms = new OfferStacks.Terms(
                form.source() == OfferForm.Source.HAND ? form.count() : 0, vaultLots, form.credits(),
                form.askItem().isEmpty() ? null : form.askItem(), form.askCount(), form.askCredits());
        final OfferOutcome sent = OfferStacks.send(this.server(), this.self(), this.player,
                recipient, terms, requestId);
        if (!sent.ok()) {
            this.say("command.neroeconomy.offer.refused", Component.translatable(sent.result().translationKey()));
            return;
        }
        final Offer offer = sent.offer();
        this.say("gui.neroeconomy.hub.trade.sent", offer.itemCount(), offer.credits(),
                offer.askCount(), offer.askCredits(), EconomyConfig.OFFER_DURATION_HOURS.get());
        final ServerPlayer online = recipient == null ? null
                : this.server().getPlayerList().getPlayer(recipient);
        if (online != null) {
            online.sendSystemMessage(Component.translatable("gui.neroeconomy.hub.trade.received"));
        }
        // Only a successful send switches to OUTBOX, so the next build lists the new offer. A
        // refusal returns earlier and leaves the view unchanged.
        this.view = HubAction.TradeView.OUTBOX;
    }

    void mute(final boolean mute) {
        OfferStacks.mute(this.server(), this.self(), mute);
        this.say(mute ? "command.neroeconomy.offer.muted" : "command.neroeconomy.offer.unmuted");
    }

    /** Empty-handed targeted trade request to an online player by name. */
    void request(final String name) {
        // A name that matches no online player is reported with the out-of-range message and the
        // configured range.
        final ServerPlayer target = this.server().getPlayerList().getPlayerByName(name);
        if (target == null) {
            this.say("command.neroeconomy.trade.request.too_far", EconomyConfig.TRADE_RANGE_BLOCKS.get());
            return;
        }
        DirectTrades.request(this.player, target, false);
    }

    /**
     * Any non-player account gives null, so callers skip the notification.
     */
    private ServerPlayer online(final AccountId account) {
        return account instanceof PlayerAccountId id
                ? this.server().getPlayerList().getPlayer(id.playerId()) : null;
    }
}

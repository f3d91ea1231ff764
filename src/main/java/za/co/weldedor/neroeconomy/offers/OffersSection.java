package za.co.weldedor.neroeconomy.offers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.api.SystemAccountId;
import za.co.weldedor.neroeconomy.book.GoodsOrigin;
import za.co.weldedor.neroeconomy.book.VaultGoods;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomySavedData;
import za.co.weldedor.neroeconomy.economy.EconomySection;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.economy.EscrowHolder;
import za.co.weldedor.neroeconomy.economy.EscrowMath;
import za.co.weldedor.neroeconomy.economy.Fees;
import za.co.weldedor.neroeconomy.economy.LedgerPlan;
import za.co.weldedor.neroeconomy.economy.LedgerResult;
import za.co.weldedor.neroeconomy.economy.TransactionType;
import za.co.weldedor.neroeconomy.goods.Lot;
import za.co.weldedor.neroeconomy.goods.LotHolder;
import za.co.weldedor.neroeconomy.goods.Lots;
import za.co.weldedor.neroeconomy.link.EconomyAlerts;
import za.co.weldedor.neroeconomy.market.MarketLimits;
import za.co.weldedor.neroeconomy.sibling.MilestoneSection;
import za.co.weldedor.neroeconomy.trade.Accounts;
import za.co.weldedor.neroeconomy.trade.TradeEnv;
import za.co.weldedor.neroeconomy.trade.TradeSettings;
import za.co.weldedor.neroeconomy.vault.VaultSection;

/**
 * Peer-to-peer offers: goods and/or credits, some optionally asked back,
 * held in escrow until accepted, declined, cancelled, or expired.
 *
 * <p>Escrow is what makes an offer safe to send: the moment it is created
 * the goods leave the sender's vault and the credits leave their wallet
 * balance, landing in the escrow ledger account. The recipient can only
 * accept (the asked goods and credits move to the sender, the offered ones
 * transfer to the recipient, both ends taxed) — or the offer unwinds and
 * everything goes back home.
 *
 * <p>The lifecycle lives here so it is impossible to half-apply: the goods
 * leave the vault through the exact {@link GoodsOrigin} they arrived with,
 * and credits move in the escrow plan.
 *
 * <p>All changes happen under the section lock.
 */
public final class OffersSection extends EconomySection implements LotHolder, EscrowHolder {

	/** Upper bound on goods lots in one offer. */
	public static final int MAX_LOTS = 9;

	/** One goods stack offered, together with where it sits in the vault. */
	public record Given(Lot lot, GoodsOrigin origin) {}

	/** Saved form of the whole section — offers plus muted accounts. */
	public static final Codec<OffersSection> CODEC = codec();

	/**
	 * Insertion order is kept, so listings, exports and saved rows follow filing order.
	 */
	private final Map<UUID, Offer> offers = new LinkedHashMap<>();
	/** Per-sender outgoing counts and per-recipient incoming counts, kept incrementally so cap checks stay O(1). */
	private final Map<AccountId, Integer> outgoing = new HashMap<>();
	private final Map<AccountId, Integer> incoming = new HashMap<>();
	private final Set<AccountId> muted = new LinkedHashSet<>();

	/** The outstanding offer with this id, or {@code null}. */
	public synchronized Offer offer(UUID id) {
		return id == null ? null : offers.get(id);
	}

	/** How many offers are outstanding. */
	public synchronized int size() {
		return offers.size();
	}

	/** How many offers this account has outstanding as the sender. */
	public synchronized int outgoing(AccountId sender) {
		return outgoing.getOrDefault(sender, 0);
	}

	/** How many offers this account has waiting to be answered. */
	public synchronized int incoming(AccountId recipient) {
		return incoming.getOrDefault(recipient, 0);
	}

	/** How many from {@code sender} are already waiting on {@code recipient}. */
	public synchronized int between(AccountId sender, AccountId recipient) {
		// The cached outgoing count lets a sender with nothing outstanding skip the scan.
		if (outgoing(sender) == 0) {
			return 0;
		}
		int count = 0;
		for (Offer offer : offers.values()) {
			if (offer.sender().equals(sender) && offer.recipient().equals(recipient)) {
				count++;
			}
		}
		return count;
	}

	/** This account's outstanding offers as the sender. */
	public synchronized List<Offer> sentBy(AccountId sender) {
		List<Offer> out = new ArrayList<>();
		for (Offer offer : offers.values()) {
			if (offer.sender().equals(sender)) {
				out.add(offer);
			}
		}
		return out;
	}

	/** This account's outstanding offers as the recipient. */
	public synchronized List<Offer> receivedBy(AccountId recipient) {
		List<Offer> out = new ArrayList<>();
		for (Offer offer : offers.values()) {
			if (offer.recipient().equals(recipient)) {
				out.add(offer);
			}
		}
		return out;
	}

	/** Is this account refusing inbound offers? */
	public synchronized boolean muted(AccountId account) {
		return account != null && muted.contains(account);
	}

	/** Refuse — or accept again — every offer sent to this account. */
	public synchronized void setMuted(AccountId account, boolean mute) {
		if (account == null) {
			return;
		}
		// The section is marked dirty only when the muted set actually changed.
		if (mute ? muted.add(account) : muted.remove(account)) {
			setDirty();
		}
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void forEachLot(Consumer<Lot> visitor) {
		for (Offer offer : offers.values()) {
			offer.lots().forEach(visitor);
		}
	}

	/** {@inheritDoc} */
	@Override
	public synchronized long escrowObligations() {
		long total = 0L;
		for (Offer offer : offers.values()) {
			total = EscrowMath.total(total, offer.credits());
		}
		return total;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized boolean isEmpty() {
		// The section counts as empty only when there are no offers and no muted accounts, because
		// mutes are saved too.
		return offers.isEmpty() && muted.isEmpty();
	}

	// ===== Sending =====

	/**
	 * File an offer, holding the sender's stake in escrow.
	 *
	 * @param given the goods offered, each with a verified origin the stake is
	 *              lifted straight from
	 * @param credits credits staked with the offer
	 * @param askItem the item type asked for, or blank to ask none of that
	 * @param askCount how many are asked
	 * @param askCredits credits asked of the recipient
	 * @param presetId a reserved id to use for the offer, or {@code null}
	 */
	public synchronized OfferOutcome send(TradeEnv env, AccountId sender, AccountId recipient, List<Given> given, long credits, String askItem, int askCount, long askCredits, UUID presetId) {
		EconomyStore store = owner();
		if (EconomyHealth.frozen()) {
			return OfferOutcome.refused(OfferResult.FROZEN);
		}
		// Closing down: existing offers may resolve, but no new ones may start.
		if (marketClosed()) {
			return OfferOutcome.refused(OfferResult.MARKET_CLOSED);
		}
		// A bad argument of any kind is refused as INVALID before anything else is looked at. Both
		// the ask count and every offered lot are capped at 2304, and at most MAX_LOTS lots are
		// allowed.
		if (store == null || env == null || given == null || credits < 0L || askCount < 0 || askCredits < 0L || askCount > 2304 || given.size() > MAX_LOTS || !(sender instanceof PlayerAccountId) || !(recipient instanceof PlayerAccountId)) {
			return OfferOutcome.refused(OfferResult.INVALID);
		}
		// A supplied id must not collide with a live offer.
		if (presetId != null && offers.containsKey(presetId)) {
			return OfferOutcome.refused(OfferResult.INVALID);
		}
		// The ask item is checked only when something is asked. Otherwise it is ignored and stored
		// as an empty string.
		if (askCount > 0 && (askItem == null || askItem.isBlank() || askItem.length() > Lot.MAX_ITEM_LENGTH)) {
			return OfferOutcome.refused(OfferResult.INVALID);
		}
		if (sender.equals(recipient)) {
			return OfferOutcome.refused(OfferResult.SELF);
		}
		if (given.isEmpty() && credits == 0L) {
			return OfferOutcome.refused(OfferResult.EMPTY);
		}

		List<Lot> lots = new ArrayList<>(given.size());
		for (Given part : given) {
			if (part == null || part.lot() == null || part.origin() == null || part.lot().count() > 2304) {
				return OfferOutcome.refused(OfferResult.INVALID);
			}
			if (!env.items().tradeable(part.lot().item())) {
				return OfferOutcome.refused(OfferResult.UNTRADEABLE);
			}
			lots.add(part.lot());
		}
		if (askCount > 0) {
			if (!env.items().known(askItem)) {
				return OfferOutcome.refused(OfferResult.UNKNOWN_ITEM);
			}
			if (!env.items().tradeable(askItem)) {
				return OfferOutcome.refused(OfferResult.UNTRADEABLE);
			}
		}

		// Caps count waiting offers, not lifetime filings.
		if (!MarketLimits.withinCap(outgoing(sender), 1, env.settings().maxOffersOut())) {
			return OfferOutcome.refused(OfferResult.LIMIT_REACHED);
		}
		// No more than four offers from one sender may wait on the same recipient.
		if (!MarketLimits.withinCap(between(sender, recipient), 1, TradeSettings.MAX_OFFERS_PER_RECIPIENT)) {
			return OfferOutcome.refused(OfferResult.PAIR_LIMIT);
		}

		// A player who mutes offers gets none.
		if (muted.contains(recipient) || !MarketLimits.withinCap(incoming(recipient), 1, env.settings().maxOffersIn())) {
			return OfferOutcome.refused(OfferResult.NOT_ACCEPTING);
		}

		// Everything is proven takeable before the credits leave or a stack moves: one
		// stack offered twice must not commit.
		Map<GoodsOrigin, Map<Lot.Key, Long>> needed = new LinkedHashMap<>();
		for (Given part : given) {
			// Amounts are summed as long so the merged total can be checked against the int range
			// before any narrowing.
			needed.computeIfAbsent(part.origin(), origin -> new LinkedHashMap<>()).merge(part.lot().key(), (long) part.lot().count(), Long::sum);
		}
		for (var byOrigin : needed.entrySet()) {
			for (var need : byOrigin.getValue().entrySet()) {
				// Each origin is asked whether it holds the combined amount for every key. For
				// example, the same 40-item stack listed twice from one origin must pass holds for
				// 80. The combined amount is refused if it cannot fit an int count.
				if (need.getValue() > Integer.MAX_VALUE || !byOrigin.getKey().holds(new Lot(need.getKey().item(), need.getValue().intValue(), need.getKey().payload()))) {
					return OfferOutcome.refused(OfferResult.NOT_HOLDING);
				}
			}
		}

		// Credits into escrow first: once the plan clears nothing can still fail short of
		// the taking, which would only undo the plan in the other direction.
		if (credits > 0L) {
			// Credits go into escrow before any goods move. A funds failure then returns with
			// nothing to undo.
			LedgerResult escrowed = store.execute(LedgerPlan.of(sender, SystemAccountId.ESCROW, credits, TransactionType.MARKET_ESCROW));
			if (!escrowed.ok()) {
				return OfferOutcome.refused(reason(escrowed));
			}
		}

		// Now the goods into escrow, with every lot put back exactly where it came from
		// if a source comes up short. Alerts are raised only once the offer survives —
		// a rejected filing must not notify the recipient.
		List<Given> taken = new ArrayList<>(given.size());
		for (Given part : given) {
			if (part.origin().take(part.lot())) {
				taken.add(part);
			} else {
				// Goods already taken are put back first, then the escrowed credits are refunded.
				// A source that falls short leaves the sender exactly as they were.
				restore(taken);
				if (credits > 0L) {
					store.execute(LedgerPlan.of(SystemAccountId.ESCROW, sender, credits, TransactionType.ESCROW_REFUND));
				}
				return OfferOutcome.refused(OfferResult.NOT_HOLDING);
			}
		}

		long now = store.ledger().now();
		// The duration is at least one millisecond because accept treats expiresAt <= now as gone.
		// A zero setting would otherwise file offers that were already dead.
		long duration = Math.max(1L, env.settings().offerDurationMillis());
		UUID id = presetId != null ? presetId : freshId();
		// Adding the duration to now could overflow a long, so the expiry is clamped to
		// Long.MAX_VALUE instead. For example, with now at Long.MAX_VALUE - 10 and a duration of
		// 100, the offer never expires rather than wrapping to a negative time.
		Offer offer = new Offer(id, sender, recipient, lots, credits, askCount > 0 ? askItem : "", askCount, askCredits, now, Long.MAX_VALUE - now < duration ? Long.MAX_VALUE : now + duration);
		put(offer);
		setDirty();
		// The alert fires only after the offer is filed, so refused filings never notify the
		// recipient.
		env.alerts().raise(recipient, EconomyAlerts.Kind.OFFER_RECEIVED);
		return OfferOutcome.of(offer);
	}

	/** Put every taken lot back exactly where it came from. */
	private static void restore(List<Given> taken) {
		for (Given part : taken) {
			part.origin().restore(part.lot());
		}
	}

	/** Map a failed ledger plan onto the offer vocabulary. */
	private static OfferResult reason(LedgerResult result) {
		return switch (result) {
			case INSUFFICIENT_FUNDS -> OfferResult.INSUFFICIENT_FUNDS;
			case FUNDS_LOCKED -> OfferResult.FUNDS_LOCKED;
			case FROZEN -> OfferResult.FROZEN;
			default -> OfferResult.INTERNAL;
		};
	}

	// ===== Resolution =====

	/**
	 * Accept an offer addressed to {@code actor}: the stakes settle between the
	 * two parties, both sides taxed, and the recipient's asked goods are drawn
	 * straight from their vault.
	 *
	 * <p>When the asked goods would fill the recipient's vault, they are taken
	 * first and the freed space admits the offered goods — an accepted trade of
	 * full-for-full ends neatly. The room is proven before any state changes.
	 */
	public synchronized OfferOutcome accept(TradeEnv env, UUID id, AccountId actor) {
		EconomyStore store = owner();
		if (EconomyHealth.frozen()) {
			return OfferOutcome.refused(OfferResult.FROZEN);
		}
		// Closing down: offers can no longer be accepted, only returned.
		if (marketClosed()) {
			return OfferOutcome.refused(OfferResult.MARKET_CLOSED);
		}
		if (store == null || env == null) {
			return OfferOutcome.refused(OfferResult.INVALID);
		}
		Offer offer = id == null ? null : offers.get(id);
		// An offer past its expiry counts as not found here even if expire has not yet run.
		// Decline and cancel do not check expiry, so they can still return it.
		if (offer == null || actor == null || !offer.recipient().equals(actor) || offer.expiresAt() <= store.ledger().now()) {
			return OfferOutcome.refused(OfferResult.NOT_FOUND);
		}
		AccountId sender = offer.sender();
		AccountId recipient = offer.recipient();
		VaultSection vault = store.vault();
		int cap = env.settings().vaultTradeCap();
		Lot asked = offer.asksItems() ? Lot.of(offer.askItem(), offer.askCount()) : null;

		// Everything is proven before the money moves.
		if (asked != null && vault.total(recipient, asked.item(), Lot.PRISTINE) < asked.count()) {
			return OfferOutcome.refused(OfferResult.MISSING_ITEMS);
		}
		if (!offer.lots().isEmpty()) {
			// The vault the offered goods land in is judged as it will stand: after the
			// asked goods have left it, and after the delivery has been merged in.
			List<Lot> after = asked == null ? vault.stacks(recipient) : Lots.take(vault.stacks(recipient), asked.item(), Lot.PRISTINE, asked.count()).stacks();
			// The cap is checked both before and after merging. Merging can fold stacks together,
			// but the vault must not already be over the cap.
			if (after.size() > cap || Lots.merge(after, offer.lots(), env.limit()).size() > cap) {
				return OfferOutcome.refused(OfferResult.VAULT_FULL);
			}
		}
		if (asked != null) {
			// The asked goods land in the sender's vault; it must have room for them.
			if (!vault.canAccept(sender, List.of(asked), cap, env.limit())) {
				return OfferOutcome.refused(OfferResult.OTHER_VAULT_FULL);
			}
		}
		double tax = env.settings().tradeTaxPercent();
		long taxOnGiven = Fees.fee(offer.credits(), tax);
		long taxOnAsked = Fees.fee(offer.askCredits(), tax);
		long recipientGets = offer.credits() - taxOnGiven;
		long senderGets = offer.askCredits() - taxOnAsked;
		UUID senderId = Accounts.player(sender);
		// A credit you cannot collect is not income: checked against the claim ceiling
		// before the stakes move, so an overfull sender leaves the offer standing.
		if (senderGets > 0L && (senderId == null || !store.market().canAcceptCreditClaim(senderId, senderGets))) {
			return OfferOutcome.refused(OfferResult.PAYOUT_BLOCKED);
		}

		// Credits first, as one plan: the asked credits go into escrow for the sender's
		// claim, both taxes go to the reserve, and the recipient collects the rest.
		LedgerPlan.Builder plan = LedgerPlan.builder();
		// Escrow already holds the sender's credits. After this plan it keeps exactly senderGets,
		// which backs the claim recorded below. For example, with credits 100, askCredits 50 and
		// fees of 10 and 5, escrow receives 50 and pays out 5, 10 and 90, leaving 45 for the
		// sender.
		if (offer.askCredits() > 0L) {
			plan.move(recipient, SystemAccountId.ESCROW, offer.askCredits(), TransactionType.PLAYER_PAYMENT);
		}
		if (taxOnAsked > 0L) {
			plan.move(SystemAccountId.ESCROW, SystemAccountId.RESERVE, taxOnAsked, TransactionType.TRADE_TAX);
		}
		if (taxOnGiven > 0L) {
			plan.move(SystemAccountId.ESCROW, SystemAccountId.RESERVE, taxOnGiven, TransactionType.TRADE_TAX);
		}
		if (recipientGets > 0L) {
			plan.move(SystemAccountId.ESCROW, recipient, recipientGets, TransactionType.PLAYER_PAYMENT);
		}
		LedgerResult settled = store.execute(plan.build());
		if (!settled.ok()) {
			return OfferOutcome.refused(reason(settled));
		}

		// The offer only leaves the book once its credits have moved.
		remove(offer);
		// A failed take is logged and not rolled back, because the credits have already settled.
		// The asked goods are then simply not delivered to the sender.
		boolean took = asked == null || vault.take(recipient, asked);
		if (!took) {
			NeroEconomyCommon.LOGGER.warn("[NeroEconomy] An accepted offer's asked items could not be taken from the vault they were just counted in; they were not delivered.");
		}
		// If the claim cannot be recorded after all, the amount goes to the Reserve
		// rather than being destroyed.
		if (senderGets > 0L && !store.market().addCreditClaim(senderId, senderGets, TransactionType.PLAYER_PAYMENT)) {
			NeroEconomyCommon.LOGGER.warn("[NeroEconomy] A credit claim could not be recorded; the amount was returned to the Reserve.");
			store.execute(LedgerPlan.of(SystemAccountId.ESCROW, SystemAccountId.RESERVE, senderGets, TransactionType.ESCROW_REFUND));
		}
		if (asked != null && took) {
			VaultGoods.deliver(store, env, sender, asked);
		}
		for (Lot lot : offer.lots()) {
			VaultGoods.deliver(store, env, recipient, lot);
		}
		setDirty();
		env.alerts().raise(sender, EconomyAlerts.Kind.OFFER_ACCEPTED);
		if (senderId != null) {
			store.milestones().earn(senderId, MilestoneSection.Milestone.FIRST_OFFER_ACCEPTED);
		}
		return new OfferOutcome(OfferResult.OK, offer, recipientGets, offer.askCredits(), senderGets, taxOnGiven + taxOnAsked, false);
	}

	/**
	 * Decline an offer addressed to {@code actor}: everything goes back to the
	 * sender. A player's own answer, not an expiry.
	 */
	public synchronized OfferOutcome decline(TradeEnv env, UUID id, AccountId actor) {
		// Decline and cancel skip the market-closed check because returning stakes stays allowed
		// while the market closes.
		Offer offer = id == null ? null : offers.get(id);
		if (EconomyHealth.frozen()) {
			return OfferOutcome.refused(OfferResult.FROZEN);
		}
		if (owner() == null || env == null) {
			return OfferOutcome.refused(OfferResult.INVALID);
		}
		if (offer == null || actor == null || !offer.recipient().equals(actor)) {
			return OfferOutcome.refused(OfferResult.NOT_FOUND);
		}
		return giveBack(env, offer);
	}

	/**
	 * Withdraw an offer the sender still stands behind: everything goes back
	 * home the same way a decline or an expiry returns it.
	 */
	public synchronized OfferOutcome cancel(TradeEnv env, UUID id, AccountId actor) {
		Offer offer = id == null ? null : offers.get(id);
		if (EconomyHealth.frozen()) {
			return OfferOutcome.refused(OfferResult.FROZEN);
		}
		if (owner() == null || env == null) {
			return OfferOutcome.refused(OfferResult.INVALID);
		}
		if (offer == null || actor == null || !offer.sender().equals(actor)) {
			return OfferOutcome.refused(OfferResult.NOT_FOUND);
		}
		return giveBack(env, offer);
	}

	/** Return every expired offer home; returns how many ran out. */
	public synchronized int expire(TradeEnv env, long now) {
		if (owner() == null || env == null || EconomyHealth.frozen()) {
			return 0;
		}
		int returned = 0;
		for (Offer offer : new ArrayList<>(offers.values())) {
			// The loop iterates over a copy because giveBack removes entries. An offer whose
			// giveBack fails stays in the book and is retried on the next pass.
			if (offer.expiresAt() <= now && giveBack(env, offer).ok()) {
				env.alerts().raise(offer.sender(), EconomyAlerts.Kind.OFFER_EXPIRED);
				returned++;
			}
		}
		return returned;
	}

	/**
	 * Unwind an offer: stakes out of escrow back to the sender, goods delivered
	 * back to the sender.
	 */
	private OfferOutcome giveBack(TradeEnv env, Offer offer) {
		EconomyStore store = owner();
		// A credit stake that cannot be given back is booked as a claim rather than stranded.
		boolean toClaim = false;
		if (offer.credits() > 0L) {
			// If the refund fails, the stake becomes a claim for the sender. If that fails too,
			// the method returns before anything changes and the offer stays in the book.
			if (!store.execute(LedgerPlan.of(SystemAccountId.ESCROW, offer.sender(), offer.credits(), TransactionType.ESCROW_REFUND)).ok()) {
				UUID sender = Accounts.player(offer.sender());
				if (sender == null || !store.market().addCreditClaim(sender, offer.credits(), TransactionType.ESCROW_REFUND)) {
					return OfferOutcome.refused(OfferResult.PAYOUT_BLOCKED);
				}
				toClaim = true;
			}
		}
		// Removal comes after the credits are resolved, so a PAYOUT_BLOCKED return never drops an
		// offer whose stake went nowhere.
		remove(offer);
		for (Lot lot : offer.lots()) {
			VaultGoods.deliver(store, env, offer.sender(), lot);
		}
		setDirty();
		return new OfferOutcome(OfferResult.OK, offer, 0L, 0L, 0L, 0L, toClaim);
	}

	// ===== Erasure =====

	/**
	 * Erase a player from the offer book.
	 *
	 * <p>Offers they sent are dropped: their staked goods are destroyed and
	 * their staked credits are swept from escrow. Offers sent to them go back
	 * to the sender; where that is not possible, the offer is re-addressed to
	 * the sender and lapses at once.
	 *
	 * @return every stack destroyed as a side effect of removing an offer sent by
	 *         the erased player
	 */
	public synchronized List<Lot> forgetPlayer(TradeEnv env, UUID player) {
		if (player == null) {
			return List.of();
		}
		EconomyStore store = owner();
		AccountId account = new PlayerAccountId(player);
		List<Lot> destroyed = new ArrayList<>();
		long swept = 0L;
		// Removing the player from the muted set counts as a change even when they have no offers.
		boolean changed = muted.remove(account);
		for (Offer offer : new ArrayList<>(offers.values())) {
			if (offer.sender().equals(account)) {
				remove(offer);
				destroyed.addAll(offer.lots());
				// Staked credits from the erased player's own offers are only totalled here and
				// swept in one call after the loop.
				swept = EscrowMath.total(swept, offer.credits());
				changed = true;
				continue;
			}
			if (offer.recipient().equals(account)) {
				remove(offer);
				changed = true;
				// A stake with nowhere safe to go is carried by a claim, not destroyed: erasure
				// is not permission to lose anyone's money.
				UUID sender = Accounts.player(offer.sender());
				// The offer is treated as booked when it staked no credits or when the credits
				// were recorded as a claim for a player sender.
				boolean booked = offer.credits() <= 0L || (store != null && env != null && sender != null && store.market().addCreditClaim(sender, offer.credits(), TransactionType.ESCROW_REFUND));
				if (store != null && env != null && booked) {
					// The goods were taken from the sender's vault; they go home.
					for (Lot lot : offer.lots()) {
						VaultGoods.deliver(store, env, offer.sender(), lot);
					}
				} else {
					// No route home: keep it as an already expired offer addressed back to the sender.
					put(new Offer(offer.id(), offer.sender(), offer.sender(), offer.lots(), offer.credits(), "", 0, 0L, offer.createdAt(), 1L));
				}
			}
		}
		EconomySavedData ledger = ledger();
		if (ledger != null && swept > 0L) {
			ledger.sweepErasedEscrow(swept);
		}
		if (changed) {
			setDirty();
		}
		return destroyed;
	}

	// ===== Player data =====

	/** What this section knows about the player, as its exports show it. */
	public synchronized JsonObject exportFor(UUID player) {
		JsonObject out = new JsonObject();
		// Accounts.of is used here rather than PlayerAccountId, so lookups match whatever account
		// type it returns.
		AccountId account = Accounts.of(player);
		out.addProperty("offers_muted", muted.contains(account));
		JsonArray sent = new JsonArray();
		JsonArray received = new JsonArray();
		for (Offer offer : offers.values()) {
			if (offer.sender().equals(account)) {
				sent.add(row(offer));
			} else if (offer.recipient().equals(account)) {
				received.add(row(offer));
			}
		}
		out.add("sent", sent);
		out.add("received", received);
		return out;
	}

	private static JsonObject row(Offer offer) {
		JsonObject row = new JsonObject();
		row.addProperty("id", offer.id().toString());
		JsonArray lots = new JsonArray();
		for (Lot lot : offer.lots()) {
			JsonObject item = new JsonObject();
			item.addProperty("item", lot.item());
			item.addProperty("count", lot.count());
			lots.add(item);
		}
		row.add("items", lots);
		row.addProperty("credits", offer.credits());
		if (offer.asksItems()) {
			row.addProperty("ask_item", offer.askItem());
			row.addProperty("ask_count", offer.askCount());
		}
		row.addProperty("ask_credits", offer.askCredits());
		row.addProperty("created_at", offer.createdAt());
		row.addProperty("expires_at", offer.expiresAt());
		return row;
	}

	// ===== Internals =====

	private UUID freshId() {
		UUID id;
		do {
			id = UUID.randomUUID();
		} while (offers.containsKey(id));
		return id;
	}

	private void put(Offer offer) {
		offers.put(offer.id(), offer);
		outgoing.merge(offer.sender(), 1, Integer::sum);
		incoming.merge(offer.recipient(), 1, Integer::sum);
	}

	/**
	 * Removing an absent id returns early, so the counters are never decremented twice for one
	 * offer.
	 */
	private void remove(Offer offer) {
		if (offers.remove(offer.id()) == null) {
			return;
		}
		// A count that reaches zero is dropped from the map, so the maps hold only accounts with
		// live offers.
		outgoing.computeIfPresent(offer.sender(), (account, count) -> count <= 1 ? null : count - 1);
		incoming.computeIfPresent(offer.recipient(), (account, count) -> count <= 1 ? null : count - 1);
	}

	// ===== Persistence =====

	private record LotRow(String item, int count, int payload) {
		static final Codec<LotRow> CODEC = RecordCodecBuilder.create(inst -> inst.group(
				Codec.STRING.fieldOf("item").forGetter(LotRow::item),
				Codec.INT.fieldOf("count").forGetter(LotRow::count),
				Codec.INT.optionalFieldOf("payload", 0).forGetter(LotRow::payload)
		).apply(inst, LotRow::new));
	}

	private record OfferRow(String id, String sender, String recipient, List<LotRow> lots, long credits, String askItem, int askCount, long askCredits, long created, long expires) {
		static final Codec<OfferRow> CODEC = RecordCodecBuilder.create(inst -> inst.group(
				Codec.STRING.fieldOf("id").forGetter(OfferRow::id),
				Codec.STRING.fieldOf("sender").forGetter(OfferRow::sender),
				Codec.STRING.fieldOf("recipient").forGetter(OfferRow::recipient),
				LotRow.CODEC.listOf().optionalFieldOf("lots", List.of()).forGetter(OfferRow::lots),
				Codec.LONG.optionalFieldOf("credits", 0L).forGetter(OfferRow::credits),
				Codec.STRING.optionalFieldOf("ask_item", "").forGetter(OfferRow::askItem),
				Codec.INT.optionalFieldOf("ask_count", 0).forGetter(OfferRow::askCount),
				Codec.LONG.optionalFieldOf("ask_credits", 0L).forGetter(OfferRow::askCredits),
				Codec.LONG.optionalFieldOf("created", 0L).forGetter(OfferRow::created),
				Codec.LONG.fieldOf("expires").forGetter(OfferRow::expires)
		).apply(inst, OfferRow::new));
	}

	private static Codec<OffersSection> codec() {
		return RecordCodecBuilder.create(inst -> inst.group(
				OfferRow.CODEC.listOf().optionalFieldOf("offers", List.of()).forGetter(OffersSection::offerRows),
				Codec.STRING.listOf().optionalFieldOf("muted", List.of()).forGetter(OffersSection::mutedRows)
		).apply(inst, OffersSection::fromRows));
	}

	private synchronized List<OfferRow> offerRows() {
		List<OfferRow> rows = new ArrayList<>(offers.size());
		for (Offer offer : offers.values()) {
			rows.add(new OfferRow(
					offer.id().toString(),
					offer.sender().stableKey(),
					offer.recipient().stableKey(),
					offer.lots().stream().map(lot -> new LotRow(lot.item(), lot.count(), lot.payload())).toList(),
					offer.credits(),
					offer.askItem(),
					offer.askCount(),
					offer.askCredits(),
					offer.createdAt(),
					offer.expiresAt()));
		}
		return rows;
	}

	private synchronized List<String> mutedRows() {
		return muted.stream().map(AccountId::stableKey).toList();
	}

	private static OffersSection fromRows(List<OfferRow> rows, List<String> mutedRows) {
		OffersSection section = new OffersSection();
		for (OfferRow row : rows) {
			try {
				AccountId sender = Accounts.parse(row.sender());
				AccountId recipient = Accounts.parse(row.recipient());
				UUID id = UUID.fromString(row.id());
				// Rows with an unparseable account or a repeated id are skipped, and the first row
				// with a given id wins.
				if (sender == null || recipient == null || section.offers.containsKey(id)) {
					continue;
				}
				List<Lot> lots = new ArrayList<>(row.lots().size());
				for (LotRow lot : row.lots()) {
					// Invalid lots are dropped one by one, and the offer keeps the rest.
					if (Lot.valid(lot.item(), lot.count(), lot.payload())) {
						lots.add(new Lot(lot.item(), lot.count(), lot.payload()));
					}
				}
				// The ask is normalised so that an item is kept only alongside a positive count,
				// matching what send stores.
				boolean asks = row.askCount() > 0 && !row.askItem().isBlank();
				// Negative credit amounts from saved data are clamped to zero.
				section.put(new Offer(id, sender, recipient, lots, Math.max(0L, row.credits()), asks ? row.askItem() : "", asks ? row.askCount() : 0, Math.max(0L, row.askCredits()), row.created(), row.expires()));
			} catch (IllegalArgumentException bad) {
				// Corrupt rows are dropped; the remaining offers survive.
			}
		}
		for (String key : mutedRows) {
			AccountId account = Accounts.parse(key);
			if (account != null) {
				section.muted.add(account);
			}
		}
		return section;
	}
}

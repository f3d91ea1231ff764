package za.co.weldedor.neroeconomy.obligation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.SavedDataType;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.api.EconomyEvents;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.api.SystemAccountId;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomySavedData;
import za.co.weldedor.neroeconomy.economy.EconomySection;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.economy.EscrowHolder;
import za.co.weldedor.neroeconomy.economy.EscrowMath;
import za.co.weldedor.neroeconomy.economy.LedgerPlan;
import za.co.weldedor.neroeconomy.economy.LedgerResult;
import za.co.weldedor.neroeconomy.economy.TransactionType;
import za.co.weldedor.neroeconomy.goods.GoodsSource;
import za.co.weldedor.neroeconomy.goods.Lot;
import za.co.weldedor.neroeconomy.goods.LotHolder;
import za.co.weldedor.neroeconomy.link.EconomyAlerts;
import za.co.weldedor.neroeconomy.market.CancelResult;
import za.co.weldedor.neroeconomy.market.MarketLimits;
import za.co.weldedor.neroeconomy.market.MarketSavedData;
import za.co.weldedor.neroeconomy.market.Settlement;
import za.co.weldedor.neroeconomy.market.StoredStacks;
import za.co.weldedor.neroeconomy.sibling.EconomyEventBus;
import za.co.weldedor.neroeconomy.trade.TradeEnv;
import za.co.weldedor.neroeconomy.trade.Trading;
import za.co.weldedor.neroeconomy.vault.VaultStacks;
import za.co.weldedor.nerolandcore.link.LinkAlert;
import za.co.weldedor.nerolandcore.progression.CoreGates;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;

/**
 * Jobs, bounties and auctions, together with the credits they hold in escrow.
 */
public final class ObligationSavedData extends EconomySection implements EscrowHolder, LotHolder {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("neroeconomy", "obligations");
    /**
     * The codec is built on first use rather than while the class initialises.
     */
    public static final Codec<ObligationSavedData> CODEC = Codec.lazyInitialized(ObligationSavedData::codec);
    public static final SavedDataType<ObligationSavedData> TYPE = new SavedDataType<>(
        ID,
        ObligationSavedData::new,
        CODEC,
        null
    );

    private static final Identifier ORBIT_GATE = CoreGates.REACHED_ORBIT;
    /** Issuer id of jobs the system posts and pays for. */
    public static final UUID SYSTEM_ACCOUNT = new UUID(0L, 0L);
    private static final long MILLIS_PER_DAY = 86_400_000L;
    /** Upper bound on the wait between due checks. */
    private static final long SCHEDULE_INTERVAL_MILLIS = 60L * 60_000L;
    /** Wait before the next due check when the next event is already due. */
    private static final long RETRY_INTERVAL_MILLIS = 60_000L;
    /** Target stored on a player bounty whose target has been erased. */
    private static final String ERASED_TARGET = "player:erased";
    /** Sanity bound on house auction listings. */
    public static final int MAX_HOUSE_AUCTIONS = 1_024;
    /** Sanity bound on the open system jobs. */
    public static final int MAX_SYSTEM_JOBS = 256;

    /**
     * This sentinel means no recorded day. It is the same value DealDayRow loads when the field is
     * absent.
     */
    private static final long NO_DAY = Long.MIN_VALUE;

    /** Jobs by id, terminal ones included until they are pruned. */
    private final Map<UUID, EconomyJob> jobs = new LinkedHashMap<>();
    private final Map<UUID, AuctionRecord> auctions = new LinkedHashMap<>();
    /** Kill counts per bounty job, inner keys are killers. */
    private final Map<UUID, Map<UUID, Integer>> bountyProgress = new LinkedHashMap<>();
    /** Epoch of the next due check, cached so the tick does not scan every time. Not saved, so it starts at 0. */
    private long nextEventAt;
    /** Listings of house stock. */
    private final Map<UUID, HouseAuction> houseAuctions = new LinkedHashMap<>();
    /** System jobs posted for a house, so their goods settle into that house's stock. */
    private final Map<UUID, String> houseJobs = new LinkedHashMap<>();
    /** Per-day quotas, saved so a reload does not reset them. */
    private long dealDay = NO_DAY;
    private int npcAuctionsToday;
    private int bountiesToday;
    private long dealSequence;
    /** High word of every id handed out by {@link #dealId()}. */
    private static final long DEAL_ID_HIGH = 5640004608752697676L;

    /** The obligation section of the server's economy store. */
    public static ObligationSavedData get(final MinecraftServer server) {
        return EconomyStore.get(server).obligations();
    }

    /**
     * Strips every trace of a player from the obligation ledger, then lets the
     * store finish the erasure. See {@link #forgetPlayer(UUID)}.
     */
    public static void eraseFor(final MinecraftServer server, final UUID player) {
        // The obligation records are detached first, then the store completes the erasure.
        if (server == null || player == null) {
            return;
        }
        get(server).forgetPlayer(player);
        EconomyStore.afterErasure(server, player);
    }

    /** The current time, read from the currency provider's clock. */
    private static long now() {
        // Every deadline here is compared against this clock, and MILLIS_PER_DAY treats its values
        // as milliseconds.
        return NeroEconomyCommon.CURRENCY_PROVIDER.now();
    }

    /**
     * Whether a target names something that exists: for a bounty a player id or
     * a registered non-player entity type, otherwise an item tag with at least
     * one item or a tradeable item.
     */
    public static boolean targetUsable(final JobType type, final String target) {
        if (type == null || !JobTargets.wellFormed(target)) {
            return false;
        }
        try {
            if (type == JobType.BOUNTY) {
                if (JobTargets.isPlayer(target)) {
                    // UUID.fromString throws IllegalArgumentException on a malformed id, and the
                    // catch below turns that into false.
                    UUID.fromString(target.substring("player:".length()));
                    return true;
                }
                final Identifier entity = Identifier.tryParse(target);
                return entity != null
                    && BuiltInRegistries.ENTITY_TYPE.containsKey(entity)
                    && !"minecraft:player".equals(entity.toString());
            }
            if (JobTargets.isTag(target)) {
                final Identifier tag = Identifier.tryParse(target.substring("#".length()));
                // A tag target needs at least one item in it. An unknown or empty tag is refused.
                return tag != null && BuiltInRegistries.ITEM
                    .get(TagKey.create(Registries.ITEM, tag))
                    .map(named -> named.size() > 0)
                    .orElse(false);
            }
            final Identifier item = Identifier.tryParse(target);
            final Item value = item == null
                ? null
                : BuiltInRegistries.ITEM.getOptional(item).orElse(null);
            // Air is refused even though it is a registered item.
            return value != null && value != Items.AIR && !MarketSavedData.untradeable(item);
        } catch (final IllegalArgumentException malformed) {
            return false;
        }
    }

    /**
     * Posts a new directed job, escrowing payout after caps and balance checks.
     */
    public synchronized EconomyJob postJob(
        final ServerPlayer issuer,
        final JobType type,
        final String target,
        final int quantity,
        final String destination,
        final long payout,
        final long expiresAt
    ) {
        if (EconomyHealth.frozen() || marketClosed()) {
            return null;
        }
        if (issuer == null
            || type == null
            || target == null
            || target.isBlank()
            || quantity < 1
            || destination == null
            || payout < 1L
            || expiresAt <= now()) {
            return null;
        }
        if (!targetUsable(type, target)) {
            return null;
        }
        if (JobTargets.isPlayer(target) && !EconomyConfig.PLAYER_BOUNTIES_ENABLED.get()) {
            return null;
        }
        // The issuer's unfinished jobs are counted against the configured per-player cap.
        if (!MarketLimits.withinCap(openJobCount(issuer.getUUID()), 1, EconomyConfig.MAX_JOBS_PER_PLAYER.get())) {
            return null;
        }
        // The payout is escrowed last, so every refusal above leaves the issuer's balance
        // untouched. No record exists unless the money moved.
        if (!NeroEconomyCommon.CURRENCY_PROVIDER
            .execute(Settlement.escrow(issuer.getUUID(), payout, TransactionType.MARKET_ESCROW))
            .ok()) {
            return null;
        }
        final UUID id = freshId();
        final EconomyJob job = new EconomyJob(
            id, type, issuer.getUUID(), "", target, quantity, destination, payout, expiresAt, JobState.OPEN
        );
        this.jobs.put(id, job);
        invalidateSchedule();
        this.setDirty();
        return job;
    }

    /**
     * Posts a job the system pays for, escrowing the payout from the Reserve.
     * The job keeps the system account as its issuer. Targets naming a player
     * are refused.
     */
    public synchronized EconomyJob postSystemJob(
        final JobType type,
        final String target,
        final int quantity,
        final String destination,
        final long payout,
        final long expiresAt
    ) {
        final long now = now();
        if (EconomyHealth.frozen() || marketClosed()) {
            return null;
        }
        if (type == null
            || quantity < 1
            || destination == null
            || payout < 1L
            || expiresAt <= now
            || JobTargets.isPlayer(target)
            || !targetUsable(type, target)) {
            return null;
        }
        if (!EconomyConfig.SYSTEM_JOBS_ENABLED.get()) {
            NeroEconomyCommon.LOGGER.debug("[NeroEconomy] System job refused: system jobs are disabled.");
            return null;
        }
        // The Reserve and its daily job budget are checked by the escrow itself.
        final LedgerResult escrowed = this.execute(Settlement.systemJobEscrow(payout));
        if (!escrowed.ok()) {
            NeroEconomyCommon.LOGGER.debug(
                "[NeroEconomy] System job refused: the Reserve or its daily job budget cannot cover the payout."
            );
            return null;
        }
        final UUID id = freshId();
        final EconomyJob job = new EconomyJob(
            id, type, SYSTEM_ACCOUNT, "", target, quantity, destination, payout, expiresAt, JobState.OPEN
        );
        this.jobs.put(id, job);
        invalidateSchedule();
        this.setDirty();
        return job;
    }

    /**
     * Claims an open job for a player at the current time.
     */
    public synchronized boolean claim(final UUID id, final UUID player) {
        return this.claim(id, player, now());
    }

    public synchronized boolean claim(final UUID id, final UUID player, final long now) {
        final EconomyJob job = this.jobs.get(id);
        if (EconomyHealth.frozen() || marketClosed()) {
            return false;
        }
        // An issuer cannot claim their own job. An expired job cannot be claimed, even before the
        // due check marks it.
        if (job == null
            || player == null
            || job.state() != JobState.OPEN
            || job.issuer().equals(player)
            || job.expiresAt() <= now) {
            return false;
        }
        // A player cannot claim the bounty on their own head.
        if (job.target().equals(JobTargets.player(player))) {
            return false;
        }
        // The claim time starts the timeout that releaseStaleClaims and nextEventAt check.
        this.jobs.put(id, job.claimedBy(player, now));
        invalidateSchedule();
        this.setDirty();
        return true;
    }

    /**
     * Hands a claimed job back to the open board. Only the claimant can.
     */
    public synchronized boolean release(final UUID id, final UUID player) {
        final EconomyJob job = this.jobs.get(id);
        if (job == null
            || player == null
            || job.state() != JobState.CLAIMED
            || !player.equals(job.claimantId())) {
            return false;
        }
        this.jobs.put(id, job.reopened());
        invalidateSchedule();
        this.setDirty();
        return true;
    }

    /** Completes a claimed job from the claimant's inventory, taking exactly the stacks it needs. */
    public synchronized FulfillResult fulfill(final ServerPlayer player, final UUID id) {
        if (EconomyHealth.frozen()) {
            return FulfillResult.FROZEN;
        }
        if (marketClosed()) {
            return FulfillResult.MARKET_CLOSED;
        }
        final EconomyJob job = this.jobs.get(id);
        if (player == null
            || job == null
            || job.state() != JobState.CLAIMED
            || !player.getUUID().equals(job.claimantId())
            // A bounty is settled by kills alone, so it takes no delivery.
            || job.type() == JobType.BOUNTY) {
            return FulfillResult.NOT_CLAIMED;
        }
        if (!GoodsSource.allowed(player)) {
            return FulfillResult.CREATIVE;
        }
        if (job.type() == JobType.DELIVERY && !atDestination(player, job.destination())) {
            return FulfillResult.NOT_AT_DESTINATION;
        }
        final EconomyStore store = EconomyStore.get(player.level().getServer());
        final MarketSavedData market = store.market();
        if (!market.canAcceptCreditClaim(player.getUUID(), job.payout())) {
            return FulfillResult.PAYOUT_BLOCKED;
        }

        // Only the main inventory counts, not worn or held equipment.
        final List<ItemStack> slots = player.getInventory().getNonEquipmentItems();
        int usable = 0;
        int modified = 0;
        // The first pass counts pristine and modified matches separately, so a shortfall can say
        // which kind is missing.
        for (final ItemStack stack : slots) {
            if (!matches(stack, job.target())) {
                continue;
            }
            if (MarketSavedData.pristine(stack)) {
                usable += stack.getCount();
            } else {
                modified += stack.getCount();
            }
        }
        // If the player reaches the quantity only by counting modified items, the answer is
        // MODIFIED_ITEMS; otherwise it is MISSING_ITEMS.
        if (usable < job.quantity()) {
            return usable + modified >= job.quantity()
                ? FulfillResult.MODIFIED_ITEMS
                : FulfillResult.MISSING_ITEMS;
        }

        // Tally what will be taken before touching the inventory.
        final Map<Item, Integer> taken = new LinkedHashMap<>();
        int remaining = job.quantity();
        for (final ItemStack stack : slots) {
            if (remaining == 0) {
                break;
            }
            if (matches(stack, job.target()) && MarketSavedData.pristine(stack)) {
                final int take = Math.min(remaining, stack.getCount());
                taken.merge(stack.getItem(), take, Integer::sum);
                remaining -= take;
            }
        }
        final List<ItemStack> goods = new ArrayList<>();
        taken.forEach((item, count) -> {
            // A tally is split into full stacks: 130 of an item that stacks to 64 becomes 64, 64
            // and 2. The max(1, …) keeps the loop stepping for an item that reports a stack size
            // of zero.
            final int perStack = Math.max(1, new ItemStack(item).getMaxStackSize());
            for (int left = count; left > 0; left -= perStack) {
                goods.add(new ItemStack(item, Math.min(perStack, left)));
            }
        });

        // A house job settles its goods into the house's stock.
        if (this.houseJobs.containsKey(id)) {
            final List<Lot> lots = new ArrayList<>();
            taken.forEach((item, count) -> lots.add(Lot.of(
                BuiltInRegistries.ITEM.getKey(item).toString(), count
            )));
            final FulfillResult settled = this.fulfilHouseJob(id, player.getUUID(), lots);
            if (settled != FulfillResult.SUCCESS) {
                return settled;
            }
            // The goods leave the inventory only once the house job has settled.
            remaining = job.quantity();
            for (final ItemStack stack : slots) {
                if (remaining == 0) {
                    break;
                }
                if (matches(stack, job.target()) && MarketSavedData.pristine(stack)) {
                    final int take = Math.min(remaining, stack.getCount());
                    stack.shrink(take);
                    remaining -= take;
                }
            }
            return FulfillResult.SUCCESS;
        }

        // System-issued jobs have no issuer Vault, so the room check and the delivery below are
        // skipped for them.
        final boolean system = ObligationSavedData.SYSTEM_ACCOUNT.equals(job.issuer());
        // Real items never vanish: they need room in the issuer's Vault.
        if (!system && !VaultStacks.canAccept(store, job.issuer(), goods)) {
            return FulfillResult.ISSUER_CLAIMS_FULL;
        }
        // The claimant is credited before anything leaves the inventory.
        if (!market.addCreditClaim(player.getUUID(), job.payout(), TransactionType.CONTRACT_PAYOUT)) {
            return FulfillResult.PAYOUT_BLOCKED;
        }
        remaining = job.quantity();
        for (final ItemStack stack : slots) {
            if (remaining == 0) {
                break;
            }
            if (matches(stack, job.target()) && MarketSavedData.pristine(stack)) {
                final int take = Math.min(remaining, stack.getCount());
                stack.shrink(take);
                remaining -= take;
            }
        }
        if (!system) {
            // Delivery follows the removal. Room for this same goods list was checked before the
            // payout.
            goods.forEach(item -> VaultStacks.deliver(store, job.issuer(), item));
        }
        EconomyAlerts.raise(
            player.level().getServer(),
            job.issuer(),
            EconomyAlerts.Kind.CONTRACT_FULFILLED,
            LinkAlert.Severity.INFO
        );
        this.jobs.put(id, job.withState(JobState.FULFILLED));
        invalidateSchedule();
        this.setDirty();
        return FulfillResult.SUCCESS;
    }

    /** Counts a kill toward every matching bounty, paying out those that reach their quantity. */
    public synchronized int onKill(final ServerPlayer killer, final Entity victim) {
        if (killer == null || victim == null || EconomyHealth.frozen()) {
            return 0;
        }
        final String entityId = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).toString();
        final String playerTarget = victim instanceof ServerPlayer target
            ? JobTargets.player(target.getUUID())
            : "";
        return this.recordKill(MarketSavedData.get(killer.level().getServer()),
            killer.getUUID(), entityId, playerTarget, ObligationSavedData.now());
    }

    public synchronized int recordKill(
        final MarketSavedData market,
        final UUID killer,
        final String entityId,
        final String playerTarget,
        final long now
    ) {
        if (market == null || killer == null || entityId == null
            || EconomyHealth.frozen() || this.marketClosed()) {
            return 0;
        }
        final String victimPlayer = playerTarget == null ? "" : playerTarget;
        int completed = 0;
        boolean changed = false;
        // The loop runs over a copy so that records can be replaced inside it.
        for (final EconomyJob raw : new ArrayList<>(this.jobs.values())) {
            // The issuer's own kills never count. A bounty past its expiry counts nothing, even
            // before the due check marks it EXPIRED.
            if (raw.type() != JobType.BOUNTY
                || ObligationSavedData.terminal(raw.state())
                || raw.issuer().equals(killer)
                || raw.expiresAt() <= now
                || !(raw.target().equals(entityId) || raw.target().equals(victimPlayer))) {
                continue;
            }
            // A claimed bounty only counts its claimant's kills.
            final UUID claimant = raw.claimantId();
            if (claimant != null && !claimant.equals(killer)) {
                continue;
            }
            // Kills are counted per killer.
            final int progress = this.bountyProgress
                .computeIfAbsent(raw.id(), ignored -> new LinkedHashMap<>())
                .merge(killer, 1, Integer::sum);
            changed = true;
            // A count above the quantity still completes the bounty. A payout that failed at 5 of
            // 5 is retried at 6.
            if (progress < raw.quantity()) {
                continue;
            }
            // Progress is kept when the payout cannot be credited, so a later kill retries it.
            if (!market.addCreditClaim(killer, raw.payout(), TransactionType.BOUNTY_PAYOUT)) {
                continue;
            }
            this.bountyProgress.remove(raw.id());
            // An unclaimed bounty is recorded as claimed by the killer who completed it. A claimed
            // one keeps its original claim time.
            this.jobs.put(raw.id(), raw.claimedBy(killer, raw.claimedAt()).withState(JobState.FULFILLED));
            completed++;
        }
        if (changed) {
            invalidateSchedule();
            this.setDirty();
        }
        return completed;
    }

    /**
     * Lists part of the seller's main-hand stack for auction, taking that many
     * items from the hand into the lot.
     */
    public synchronized AuctionRecord createAuction(
        final ServerPlayer seller,
        final int quantity,
        final long minimumBid,
        final long endsAt,
        final boolean requestedInterplanetary
    ) {
        if (EconomyHealth.frozen() || marketClosed()) {
            return null;
        }
        if (seller == null || quantity < 1 || minimumBid < 1L || endsAt <= now()) {
            return null;
        }
        if (!GoodsSource.allowed(seller)) {
            return null;
        }
        // The seller's open auctions are counted against a configured cap, and read before the item is touched.
        final ItemStack held = seller.getMainHandItem();
        // The requested count must fit in the held stack. Listing 5 from a stack of 3 is refused.
        if (held.isEmpty() || held.getCount() < quantity) {
            return null;
        }
        if (!MarketLimits.withinCap(this.openAuctionCount(seller.getUUID()), 1, EconomyConfig.MAX_AUCTIONS_PER_PLAYER.get())) {
            return null;
        }
        // Tradeability is judged on the exact lot being listed, not the whole held stack.
        if (!MarketSavedData.tradeable(held.copyWithCount(quantity), seller.registryAccess())) {
            return null;
        }
        // A seller without the orbit gate gets a domestic listing rather than a refusal.
        final boolean orbit = requestedInterplanetary && ProgressionGates.isOpen(seller, ORBIT_GATE);

        final UUID id = freshId();
        final AuctionRecord auction = new AuctionRecord(
            id,
            seller.getUUID(),
            held.copyWithCount(quantity),
            minimumBid,
            0L,
            "",
            endsAt,
            orbit,
            JobState.OPEN
        );
        this.auctions.put(id, auction);
        // The record holds a copy, so shrinking the held stack afterwards does not change the lot.
        held.shrink(quantity);
        invalidateSchedule();
        this.setDirty();
        return auction;
    }

    /**
     * Places a bid, refunding the bidder it displaces as a credit claim. Refused
     * unless the bidder's Vault can hold the lot, so settlement always has a
     * landing place.
     */
    public synchronized boolean bid(final ServerPlayer bidder, final UUID id, final long amount) {
        // House listings share this entry point. They are routed before the player-auction checks
        // and apply their own checks, the frozen state included.
        if (bidder != null && id != null && this.houseAuctions.containsKey(id)) {
            return this.bidHouse(bidder, id, amount);
        }
        final AuctionRecord auction = this.auctions.get(id);
        final long now = now();
        if (EconomyHealth.frozen() || marketClosed()) {
            return false;
        }
        if (bidder == null
            || auction == null
            || auction.state() != JobState.OPEN
            || auction.endsAt() <= now
            || auction.seller().equals(bidder.getUUID())
            || amount <= auction.highestBid()
            // Not just above: above by at least the configured increment.
            || amount < ObligationRules.minimumNextBid(
                auction.minimumBid(), auction.highestBid(),
                EconomyConfig.AUCTION_MIN_INCREMENT_PERCENT.get()
            )) {
            return false;
        }
        if (auction.interplanetary() && !ProgressionGates.isOpen(bidder, ORBIT_GATE)) {
            return false;
        }
        final UUID previous = auction.bidderId();
        final boolean displaces = previous != null && !previous.equals(bidder.getUUID());
        final EconomyStore store = EconomyStore.get(bidder.level().getServer());
        final MarketSavedData market = store.market();
        // The lot's landing place is checked before any money moves.
        if (!VaultStacks.canAccept(store, bidder.getUUID(), List.of(auction.lot()))) {
            return false;
        }
        // The displaced bidder's refund is checked before escrow, so the credit claim below is not
        // attempted for someone who cannot take it after money has already been taken.
        if (displaces && !market.canAcceptCreditClaim(previous, auction.highestBid())) {
            return false;
        }
        // A bidder raising their own bid only escrows the difference, so the
        // same money is not held twice.
        final long debit = previous != null && previous.equals(bidder.getUUID())
            ? amount - auction.highestBid()
            : amount;
        if (!NeroEconomyCommon.CURRENCY_PROVIDER
            .execute(Settlement.escrow(bidder.getUUID(), debit, TransactionType.AUCTION_BID))
            .ok()) {
            return false;
        }
        if (displaces) {
            // The result is not checked because acceptance was confirmed above.
            market.addCreditClaim(previous, auction.highestBid(), TransactionType.ESCROW_REFUND);
            EconomyAlerts.raise(
                bidder.level().getServer(), previous, EconomyAlerts.Kind.OUTBID, LinkAlert.Severity.WARN
            );
        }
        // A bid inside the anti-snipe window extends the end to a full window from now.
        final long window = EconomyConfig.AUCTION_ANTI_SNIPE_SECONDS.get() * 1_000L;
        // With a 60-second window, a bid 20 seconds before the end moves the end to now + 60 s. A
        // bid with exactly 60 s left leaves the end where it was, and a window of 0 turns
        // extension off.
        final long end = window > 0L && auction.endsAt() - now <= window ? now + window : auction.endsAt();
        this.auctions.put(id, new AuctionRecord(
            id,
            auction.seller(),
            auction.lot(),
            auction.minimumBid(),
            amount,
            bidder.getUUID().toString(),
            end,
            auction.interplanetary(),
            JobState.OPEN
        ));
        invalidateSchedule();
        this.setDirty();
        return true;
    }

    // DUE STATE

    /**
     * The lowest bid worth offering on a listing, so a client can say why an
     * offer will be refused and offer one that will not. Negative when the
     * listing is no longer open, a vanished auction answering the same as a
     * settled one nobody can bid against.
     */
    public synchronized long minimumNextBid(final UUID id) {
        final HouseAuction house = id == null ? null : this.houseAuctions.get(id);
        if (house != null) {
            return minimumNextHouseBid(house, now(), EconomyConfig.AUCTION_MIN_INCREMENT_PERCENT.get());
        }
        final AuctionRecord auction = id == null ? null : this.auctions.get(id);
        return auction == null || auction.state() != JobState.OPEN || auction.endsAt() <= now()
            ? -1L
            : ObligationRules.minimumNextBid(
                auction.minimumBid(), auction.highestBid(), EconomyConfig.AUCTION_MIN_INCREMENT_PERCENT.get()
            );
    }

    /**
     * Runs the due checks when one has come due: expires jobs, releases stale
     * claims, settles auctions that have run out, prunes history, and works out
     * the next time to look. Between those times it does nothing at all.
     */
    public synchronized void tick(final MinecraftServer server, final long now) {
        // A frozen economy returns before the schedule is touched, so the checks run on the first
        // tick after it thaws.
        if (now < this.nextEventAt || EconomyHealth.frozen()) {
            return;
        }
        final MarketSavedData market = MarketSavedData.get(server);
        boolean changed = this.expireJobs(market, now);
        changed |= this.releaseStaleClaims(now);
        changed |= this.settleAuctions(server, market, now);
        // House listings settle on the same schedule.
        final EconomyStore store = this.owner();
        if (store != null) {
            for (final UUID winner : this.settleHouseAuctions(
                Trading.env(store), AuctionTerms.fromConfig(), now
            )) {
                EconomyAlerts.raise(
                    server, winner, EconomyAlerts.Kind.AUCTION_WON, LinkAlert.Severity.INFO
                );
            }
        }
        changed |= this.pruneTerminal(now);
        // This is computed after all settlement, so work left due by a failed payment is picked up
        // by the retry interval.
        this.nextEventAt = this.nextEventAt(now);
        if (changed) {
            this.setDirty();
        }
    }

    /** Refunds escrow on due jobs and marks them EXPIRED. */
    private boolean expireJobs(final MarketSavedData market, final long now) {
        boolean changed = false;
        for (final EconomyJob job : new ArrayList<>(this.jobs.values())) {
            if (ObligationSavedData.terminal(job.state()) || job.expiresAt() > now) {
                continue;
            }
            // A failed refund leaves the job live and unexpired, and nextEventAt retries it a
            // minute later.
            if (!this.releasePayout(market, job)) {
                continue;
            }
            this.bountyProgress.remove(job.id());
            this.jobs.put(job.id(), job.withState(JobState.EXPIRED));
            changed = true;
        }
        return changed;
    }

    /** Returns escrow to the issuer as a credit claim, or to the Reserve for a system job. */
    private boolean releasePayout(final MarketSavedData market, final EconomyJob job) {
        if (!ObligationSavedData.SYSTEM_ACCOUNT.equals(job.issuer())) {
            // Without a market the refund counts as failed, and the job stays live.
            return market != null
                && market.addCreditClaim(job.issuer(), job.payout(), TransactionType.ESCROW_REFUND);
        }
        // An expired system job returns its payout to the Reserve it came from.
        return this.execute(Settlement.escrowToReserve(job.payout(), TransactionType.ESCROW_REFUND)).ok();
    }

    /** Books through the owning store when there is one, directly otherwise. */
    private LedgerResult execute(final LedgerPlan plan) {
        final EconomyStore store = this.owner();
        return store != null ? store.execute(plan) : NeroEconomyCommon.CURRENCY_PROVIDER.execute(plan);
    }

    /** Releases a claim that has been held past the timeout back to OPEN, so another player can take it. */
    private boolean releaseStaleClaims(final long now) {
        final int timeout = EconomyConfig.JOB_CLAIM_TIMEOUT_MINUTES.get();
        boolean changed = false;
        for (final EconomyJob job : new ArrayList<>(this.jobs.values())) {
            if (job.state() != JobState.CLAIMED) {
                continue;
            }
            // A claim without a timestamp is stamped now, which starts its timeout.
            if (job.claimedAt() <= 0L) {
                // A row saved without a claim time loads with zero here.
                this.jobs.put(job.id(), job.withClaimedAt(now));
                changed = true;
            } else if (ObligationRules.claimTimedOut(job.claimedAt(), now, timeout)) {
                this.jobs.put(job.id(), job.reopened());
                changed = true;
            }
        }
        return changed;
    }

    /** Settles auctions whose deadlines have passed, paying out proceeds and delivering the winning stack. */
    private boolean settleAuctions(final MinecraftServer server, final MarketSavedData market, final long now) {
        boolean changed = false;
        for (final AuctionRecord auction : new ArrayList<>(this.auctions.values())) {
            if (auction.state() != JobState.OPEN || auction.endsAt() > now) {
                continue;
            }
            final UUID winner = auction.bidderId();
            if (winner == null) {
                // No bids: the lot goes back to the seller's Vault.
                VaultStacks.deliver(EconomyStore.get(server), auction.seller(), auction.lot());
            } else {
                // The winner's escrowed bid covers both the fee and the proceeds. The fee leaves
                // escrow first, then the proceeds are credited to the seller.
                final Settlement.Sale sale = Settlement.sale(
                    auction.highestBid(),
                    EconomyConfig.AUCTION_FEE_PERCENT.get()
                );
                final long proceeds = sale.proceeds();
                // If the seller cannot take the proceeds the auction stays open,
                // no fee is charged, and the next due check retries it.
                if (proceeds > 0L && !market.canAcceptCreditClaim(auction.seller(), proceeds)) {
                    continue;
                }
                // The fee is taken out of escrow.
                if (!NeroEconomyCommon.CURRENCY_PROVIDER
                    .execute(Settlement.feeFromEscrow(
                        sale.fee(),
                        TransactionType.FEE_AUCTION
                    ))
                    .ok()) {
                    // If the fee cannot be booked, the auction stays open and is retried on the
                    // next due check.
                    continue;
                }
                // The seller's proceeds are credited as a claim.
                if (proceeds > 0L) {
                    // The result is not checked because acceptance was confirmed above, within the
                    // same synchronized call.
                    market.addCreditClaim(auction.seller(), proceeds, TransactionType.AUCTION_PAYOUT);
                }
                VaultStacks.deliver(EconomyStore.get(server), winner, auction.lot());
                EconomyAlerts.raise(server, winner, EconomyAlerts.Kind.AUCTION_WON, LinkAlert.Severity.INFO);
                announceAuction(auction.seller(), winner,
                    BuiltInRegistries.ITEM.getKey(auction.lot().getItem()).toString(),
                    auction.lot().getCount(), auction.highestBid(), now);
            }
            // The record is kept as FULFILLED, with or without a winner, until pruning removes it.
            // A retried settlement continues before reaching this point.
            this.auctions.put(auction.id(), new AuctionRecord(
                auction.id(),
                auction.seller(),
                auction.lot(),
                auction.minimumBid(),
                auction.highestBid(),
                auction.highestBidder(),
                auction.endsAt(),
                auction.interplanetary(),
                JobState.FULFILLED
            ));
            changed = true;
        }
        return changed;
    }

    /**
     * Publishes a settled auction as a sale by the seller and a purchase by the
     * winner, at the per-item price of the winning bid.
     */
    private static void announceAuction(
        final UUID seller, final UUID winner,
        final String item, final long count, final long bid, final long now
    ) {
        if (count <= 0L) {
            return;
        }
        // The per-item price uses integer division. A winning bid of 1_000 for 3 items announces
        // 333 each and drops the remainder. The count check above keeps the divisor positive.
        EconomyEventBus.sold(seller, item, count, bid / count, EconomyEvents.Venue.AUCTION, now);
        EconomyEventBus.bought(winner, item, count, bid / count, EconomyEvents.Venue.AUCTION, now);
    }

    /** Drops terminal records older than the configured history window. */
    private boolean pruneTerminal(final long now) {
        final int days = EconomyConfig.TRANSACTION_RETENTION_DAYS.get();
        // Zero or less keeps terminal records.
        final long cutoff = days <= 0 ? Long.MAX_VALUE : now - days * MILLIS_PER_DAY;
        // Jobs age by their expiry time, not by when they finished. A job fulfilled early stays in
        // history until retention has passed its original expiry.
        boolean changed = this.jobs.entrySet().removeIf(
            entry -> ObligationSavedData.terminal(entry.getValue().state())
                && entry.getValue().expiresAt() < cutoff
        );
        changed |= this.auctions.entrySet().removeIf(
            entry -> ObligationSavedData.terminal(entry.getValue().state())
                && entry.getValue().endsAt() < cutoff
        );
        changed |= this.houseAuctions.entrySet().removeIf(
            entry -> !entry.getValue().open() && entry.getValue().endsAt() < cutoff
        );
        // Kill counts and house links whose job is gone go with it.
        changed |= this.bountyProgress.keySet().removeIf(id -> !this.jobs.containsKey(id));
        changed |= this.houseJobs.keySet().removeIf(id -> !this.jobs.containsKey(id));
        return changed;
    }

    /**
     * The earliest time anything could next fall due: a job expiry, a claim
     * deadline or an auction end, and at most an hour away. If that moment has
     * already passed, a minute from now.
     */
    private long nextEventAt(final long now) {
        // The search starts an hour out (60 × 60_000 = 3_600_000 ms), so the tick looks at least
        // once an hour even with nothing due.
        long next = now + SCHEDULE_INTERVAL_MILLIS;
        final int timeout = EconomyConfig.JOB_CLAIM_TIMEOUT_MINUTES.get();
        for (final EconomyJob job : this.jobs.values()) {
            if (ObligationSavedData.terminal(job.state())) {
                continue;
            }
            if (job.expiresAt() < next) {
                next = job.expiresAt();
            }
            if (job.state() == JobState.CLAIMED) {
                // Claim deadlines count only for CLAIMED jobs. OPEN ones wait on their expiry
                // alone.
                next = Math.min(next, ObligationRules.claimDeadline(job.claimedAt(), timeout));
            }
        }
        for (final AuctionRecord auction : this.auctions.values()) {
            if (auction.state() == JobState.OPEN && auction.endsAt() < next) {
                next = auction.endsAt();
            }
        }
        for (final HouseAuction auction : this.houseAuctions.values()) {
            if (auction.open() && auction.endsAt() < next) {
                next = auction.endsAt();
            }
        }
        // A job or auction that is due but failed to settle leaves next at or before now. The
        // retry is pushed a minute out, so the checks do not run on every tick.
        return next <= now ? now + RETRY_INTERVAL_MILLIS : next;
    }

    /** Called whenever the work changes, so the next check is computed again rather than trusted. */
    private void invalidateSchedule() {
        // Zero lies below any current time, so the next tick runs the due checks and computes a
        // fresh schedule.
        this.nextEventAt = 0L;
    }

    /** Terminal jobs are eligible for history pruning and no longer count against caps. */
    private static boolean terminal(final JobState state) {
        return state == JobState.FULFILLED || state == JobState.EXPIRED;
    }

    // House auctions: listings of a house's stock, paid into the house's account.
    // Unsold stock returns to the house at settlement.

    /** A player's bid on a house listing, through the same escrow rules every other bid uses. */
    private boolean bidHouse(final ServerPlayer bidder, final UUID id, final long amount) {
        final HouseAuction auction = this.houseAuctions.get(id);
        final EconomyStore store = this.owner();
        if (auction == null || store == null) {
            return false;
        }
        // Interplanetary listings need the orbit gate.
        final boolean orbit = !auction.interplanetary() || ProgressionGates.isOpen(bidder, ORBIT_GATE);
        final HouseBid placed = this.bidHouseAuction(
            Trading.env(store),
            AuctionTerms.fromConfig(),
            bidder.getUUID(), id, amount, now(), orbit
        );
        if (placed.displaced() != null) {
            EconomyAlerts.raise(
                bidder.level().getServer(), placed.displaced(),
                EconomyAlerts.Kind.OUTBID, LinkAlert.Severity.WARN
            );
        }
        return placed.ok();
    }

    /**
     * The lowest acceptable next bid on a house listing. Negative once the
     * listing is open no longer.
     */
    private static long minimumNextHouseBid(
        final HouseAuction auction,
        final long now,
        final int incrementPercent
    ) {
        return !auction.open() || auction.endsAt() <= now
            ? -1L
            : ObligationRules.minimumNextBid(
                auction.minimumBid(), auction.highestBid(), incrementPercent
            );
    }

    /** Resets the daily counters when a new economy day starts. */
    private void rollDealDay(final long now) {
        final long day = EconomySavedData.economyDay(now);
        // A day at or before the recorded one keeps the counters, so a clock that steps back does
        // not reset the quotas.
        if (this.dealDay != NO_DAY && day <= this.dealDay) {
            return;
        }
        this.dealDay = day;
        this.npcAuctionsToday = 0;
        this.bountiesToday = 0;
    }

    // How many house auctions and system bounties the current day has already seen.
    public synchronized int npcAuctionsOn(final long now) {
        // These are read-only. A new day reads as zero without resetting the stored counters.
        return this.dealDay == NO_DAY || EconomySavedData.economyDay(now) > this.dealDay
            ? 0 : this.npcAuctionsToday;
    }

    public synchronized int bountiesOn(final long now) {
        return this.dealDay == NO_DAY || EconomySavedData.economyDay(now) > this.dealDay
            ? 0 : this.bountiesToday;
    }

    /**
     * Opens a listing of a house's lot, up to {@code perDay} a day. Nothing is
     * escrowed at opening; unsold stock goes back to the house at settlement.
     */
    public synchronized HouseAuction startHouseAuction(
        final String house,
        final Lot lot,
        final long minimumBid,
        final long endsAt,
        final boolean interplanetary,
        final long now,
        final int perDay
    ) {
        if (EconomyHealth.frozen() || this.marketClosed()
            || house == null || house.isBlank() || lot == null || !lot.pristine()
            || minimumBid < 1L || endsAt <= now
            || this.houseAuctions.size() >= MAX_HOUSE_AUCTIONS) {
            return null;
        }
        this.rollDealDay(now);
        if (this.npcAuctionsToday >= perDay) {
            return null;
        }
        final HouseAuction auction = new HouseAuction(
            this.dealId(), house, lot, minimumBid, 0L, "", endsAt, interplanetary, JobState.OPEN
        );
        this.houseAuctions.put(auction.id(), auction);
        // The listing is counted only once it exists. A perDay of 0 or less refuses every listing.
        this.npcAuctionsToday++;
        invalidateSchedule();
        this.setDirty();
        return auction;
    }

    /**
     * The house-listing counterpart of {@link #bid}, with the same displacement
     * refund and anti-snipe extension.
     */
    public synchronized HouseBid bidHouseAuction(
        final TradeEnv env,
        final AuctionTerms terms,
        final UUID bidder,
        final UUID id,
        final long amount,
        final long now,
        final boolean orbitOpen
    ) {
        if (EconomyHealth.frozen()) {
            return HouseBid.refused(HouseBid.Result.FROZEN);
        }
        if (this.marketClosed()) {
            return HouseBid.refused(HouseBid.Result.MARKET_CLOSED);
        }
        final HouseAuction auction = id == null ? null : this.houseAuctions.get(id);
        final EconomyStore store = this.owner();
        if (auction == null || bidder == null || store == null || env == null || terms == null) {
            return HouseBid.refused(HouseBid.Result.NOT_FOUND);
        }
        // Past the deadline is no longer an auction, a settlement not yet run
        // must not be bid into or refunded.
        if (!auction.open() || auction.endsAt() <= now) {
            return HouseBid.refused(HouseBid.Result.ENDED);
        }
        // Above the current bid by at least the increment.
        if (amount <= auction.highestBid()
            || amount < ObligationRules.minimumNextBid(
            auction.minimumBid(), auction.highestBid(), terms.minIncrementPercent()
        )) {
            return HouseBid.refused(HouseBid.Result.TOO_LOW);
        }
        if (auction.interplanetary() && !orbitOpen) {
            return HouseBid.refused(HouseBid.Result.ORBIT);
        }
        // The winning stack has to be able to land before any money is taken.
        if (!store.vault().canAccept(
            new PlayerAccountId(bidder), List.of(auction.lot()),
            env.settings().vaultTradeCap(), env.limit()
        )) {
            return HouseBid.refused(HouseBid.Result.VAULT_FULL);
        }

        final UUID previous = auction.bidderId();
        final boolean same = bidder.equals(previous);
        final boolean displaces = previous != null && !same;
        // The displaced bidder must be able to take the refund.
        final MarketSavedData market = store.market();
        if (displaces && !market.canAcceptCreditClaim(previous, auction.highestBid())) {
            return HouseBid.refused(HouseBid.Result.REFUND_BLOCKED);
        }
        // A same-bidder raise from 200 to 260 escrows 60, and nothing is displaced.
        final long debit = same ? amount - auction.highestBid() : amount;
        if (!store.execute(Settlement.escrow(bidder, debit, TransactionType.AUCTION_BID)).ok()) {
            return HouseBid.refused(HouseBid.Result.FUNDS);
        }
        if (displaces) {
            market.addCreditClaim(previous, auction.highestBid(), TransactionType.ESCROW_REFUND);
        }
        // A bid inside the anti-snipe window extends the end to a full window from now.
        final long window = terms.antiSnipeMillis();
        final long end = window > 0L && auction.endsAt() - now <= window
            ? now + window
            : auction.endsAt();
        this.houseAuctions.put(id, auction.withBid(amount, bidder, end));
        invalidateSchedule();
        this.setDirty();
        // The displaced bidder is returned so the caller can alert them.
        return new HouseBid(HouseBid.Result.PLACED, displaces ? previous : null);
    }

    /**
     * Settles every listing whose deadline has passed: the escrowed bid pays
     * the fee to the Reserve and the rest to the house, and the stack lands
     * in the winner's Vault. No bidder means the stock goes back to the house.
     */
    public synchronized List<UUID> settleHouseAuctions(
        final TradeEnv env,
        final AuctionTerms terms,
        final long now
    ) {
        final EconomyStore store = this.owner();
        if (store == null || env == null || terms == null || EconomyHealth.frozen()) {
            return List.of();
        }
        final List<UUID> winners = new ArrayList<>();
        boolean changed = false;
        for (final HouseAuction value : new ArrayList<>(this.houseAuctions.values())) {
            if (!value.open() || value.endsAt() > now) {
                continue;
            }
            final UUID winner = value.bidderId();
            if (winner == null) {
                // No bidder: the lot goes back to the house's stock.
                store.houses().returnStock(value.house(), value.lot());
            } else {
                final Settlement.Sale sale = Settlement.sale(value.highestBid(), terms.feePercent());
                // The fee to the Reserve and the rest to the house's account are booked as one
                // plan, paid from the winner's escrowed bid.
                final LedgerPlan plan = LedgerPlan.builder()
                    .move(SystemAccountId.ESCROW, SystemAccountId.RESERVE,
                        sale.fee(), TransactionType.FEE_AUCTION)
                    .move(SystemAccountId.ESCROW, SystemAccountId.house(value.house()),
                        sale.proceeds(), TransactionType.AUCTION_PAYOUT)
                    .build();
                // A failed payment leaves the listing open for the next due check.
                if (!store.execute(plan).ok()) {
                    continue;
                }
                // The stack is delivered only after payment has gone through. Room was checked
                // when the bid was placed.
                store.vault().deliver(
                    new PlayerAccountId(winner), List.of(value.lot()),
                    env.settings().vaultCap(), env.settings().vaultHardBound(), env.limit()
                );
                winners.add(winner);
                // The sale is announced with no player seller.
                announceAuction(
                    null, winner, value.lot().item(), value.lot().count(),
                    value.highestBid(), now
                );
            }
            // A listing with no bidder is marked settled too, so its stock is not returned a
            // second time.
            this.houseAuctions.put(value.id(), value.settled());
            changed = true;
        }
        if (changed) {
            invalidateSchedule();
            this.setDirty();
        }
        return winners;
    }

    /**
     * Posts a job on a house's behalf, its payout escrowed through the system
     * job escrow. A house has at most one open job per target and at most
     * {@code perHouse} open jobs.
     */
    public synchronized EconomyJob postHouseJob(
        final String house,
        final JobType type,
        final String target,
        final int quantity,
        final String destination,
        final long payout,
        final long expiresAt,
        final long now,
        final boolean enabled,
        final int perHouse
    ) {
        if (EconomyHealth.frozen() || this.marketClosed() || !enabled) {
            return null;
        }
        // Houses never post bounties or name players.
        if (house == null || house.isBlank() || type == null || type == JobType.BOUNTY
            || !JobTargets.wellFormed(target) || JobTargets.isPlayer(target)
            || quantity < 1 || destination == null || payout < 1L || expiresAt <= now) {
            return null;
        }
        // One open order per target per house.
        int open = 0;
        // This walks house links rather than all jobs. Links whose job is gone or finished are
        // skipped.
        for (final Map.Entry<UUID, String> entry : this.houseJobs.entrySet()) {
            final EconomyJob job = this.jobs.get(entry.getKey());
            if (job == null || ObligationSavedData.terminal(job.state())
                || !entry.getValue().equals(house)) {
                continue;
            }
            // A second open order for the same target is refused outright, whatever the open
            // count.
            if (job.target().equals(target)) {
                return null;
            }
            open++;
        }
        // There are two caps: perHouse for this house, and MAX_SYSTEM_JOBS over every open
        // system-issued job. A perHouse of 0 or less refuses every post.
        if (open >= perHouse || this.openSystemJobs() >= MAX_SYSTEM_JOBS) {
            return null;
        }
        if (!this.execute(Settlement.systemJobEscrow(payout)).ok()) {
            return null;
        }
        // The system account issues the job. The house is known only through houseJobs, which
        // fulfill uses to send the goods to house stock.
        final EconomyJob job = new EconomyJob(
            this.dealId(), type, SYSTEM_ACCOUNT, "", target, quantity, destination,
            payout, expiresAt, JobState.OPEN
        );
        this.jobs.put(job.id(), job);
        this.houseJobs.put(job.id(), house);
        invalidateSchedule();
        this.setDirty();
        return job;
    }

    /**
     * Posts a system bounty on an entity type, up to {@code perDay} a day. Never
     * names a player or a tag.
     */
    public synchronized EconomyJob postSystemBounty(
        final String entity,
        final int quantity,
        final long payout,
        final long expiresAt,
        final long now,
        final boolean enabled,
        final int perDay
    ) {
        if (EconomyHealth.frozen() || this.marketClosed() || !enabled
            || !JobTargets.wellFormed(entity) || JobTargets.isPlayer(entity) || JobTargets.isTag(entity)
            || "minecraft:player".equals(entity) || quantity < 1 || payout < 1L || expiresAt <= now) {
            return null;
        }
        this.rollDealDay(now);
        if (this.bountiesToday >= perDay || this.openSystemJobs() >= MAX_SYSTEM_JOBS) {
            return null;
        }
        // Open system bounties are held to the daily quota as well.
        int open = 0;
        for (final EconomyJob raw : this.jobs.values()) {
            if (raw.type() == JobType.BOUNTY
                && ObligationSavedData.SYSTEM_ACCOUNT.equals(raw.issuer())
                && !ObligationSavedData.terminal(raw.state())) {
                open++;
            }
        }
        // perDay limits both posts per economy day and bounties open at once. With perDay 3, a
        // fourth is refused whether three were posted today or three from earlier days are still
        // open.
        if (open >= perDay) {
            return null;
        }
        if (!this.execute(Settlement.systemJobEscrow(payout)).ok()) {
            return null;
        }
        final EconomyJob job = new EconomyJob(
            this.dealId(), JobType.BOUNTY, SYSTEM_ACCOUNT, "", entity, quantity, "",
            payout, expiresAt, JobState.OPEN
        );
        this.jobs.put(job.id(), job);
        // The post is counted only after escrow succeeded, so a refused post uses no quota.
        this.bountiesToday++;
        invalidateSchedule();
        this.setDirty();
        return job;
    }

    /** System jobs still open, the figure the system job cap is kept beneath. */
    private int openSystemJobs() {
        int open = 0;
        for (final EconomyJob job : this.jobs.values()) {
            if (ObligationSavedData.SYSTEM_ACCOUNT.equals(job.issuer())
                && !ObligationSavedData.terminal(job.state())) {
                open++;
            }
        }
        return open;
    }

    /**
     * Pays out a house job as {@link #fulfill} does a player job, except the
     * goods land in the house's stock. The caller removes the goods from the
     * worker's inventory only on success.
     */
    public synchronized FulfillResult fulfilHouseJob(
        final UUID id,
        final UUID worker,
        final List<Lot> goods
    ) {
        if (EconomyHealth.frozen()) {
            return FulfillResult.FROZEN;
        }
        if (this.marketClosed()) {
            return FulfillResult.MARKET_CLOSED;
        }
        final EconomyJob job = id == null ? null : this.jobs.get(id);
        final String house = id == null ? null : this.houseJobs.get(id);
        final EconomyStore store = this.owner();
        if (job == null || house == null || worker == null || store == null
            || job.state() != JobState.CLAIMED
            || !worker.equals(job.claimantId())
            || job.type() == JobType.BOUNTY) {
            return FulfillResult.NOT_CLAIMED;
        }
        // The full quantity of pristine matching goods, or nothing.
        long count = 0L;
        if (goods == null) {
            return FulfillResult.MISSING_ITEMS;
        }
        for (final Lot lot : goods) {
            // Every lot must be pristine and name the target exactly. One bad lot refuses the
            // whole delivery.
            if (lot == null || !lot.pristine() || !lot.item().equals(job.target())) {
                return FulfillResult.MISSING_ITEMS;
            }
            count += lot.count();
        }
        // The total must be exactly the quantity: 12 offered for 10 wanted is refused. The sum is
        // a long, so many lots cannot overflow it.
        if (count != job.quantity()) {
            return FulfillResult.MISSING_ITEMS;
        }
        // The worker is paid before the stock is returned. A blocked payout leaves both the job
        // and the goods where they were.
        if (!store.market().addCreditClaim(worker, job.payout(), TransactionType.CONTRACT_PAYOUT)) {
            return FulfillResult.PAYOUT_BLOCKED;
        }
        for (final Lot lot : goods) {
            store.houses().returnStock(house, lot);
        }
        this.jobs.put(id, job.withState(JobState.FULFILLED));
        invalidateSchedule();
        this.setDirty();
        return FulfillResult.SUCCESS;
    }

    /**
     * The due pass without the alerts around it, so it can run with no server
     * behind it. Settles what has ended and expires what is overdue.
     */
    public synchronized List<UUID> settleDue(
        final TradeEnv env,
        final AuctionTerms terms,
        final long now
    ) {
        final EconomyStore store = this.owner();
        if (store == null || EconomyHealth.frozen()) {
            return List.of();
        }
        // Player auctions are not settled here, because settleAuctions needs a server. The tick
        // handles them.
        boolean changed = this.expireJobs(store.market(), now);
        changed |= this.releaseStaleClaims(now);
        final List<UUID> winners = this.settleHouseAuctions(env, terms, now);
        changed |= this.pruneTerminal(now);
        if (changed) {
            invalidateSchedule();
            this.setDirty();
        }
        return winners;
    }

    /** A house listing by id, or null once it has been pruned. */
    public synchronized HouseAuction houseAuction(final UUID id) {
        return id == null ? null : this.houseAuctions.get(id);
    }

    /** Every open house listing, nearest close first; interplanetary ones only with orbit open. */
    public synchronized List<HouseAuction> houseAuctions(final boolean orbitOpen) {
        return this.houseAuctions.values().stream()
            .filter(HouseAuction::open)
            .filter(value -> orbitOpen || !value.interplanetary())
            .sorted(java.util.Comparator.comparingLong(HouseAuction::endsAt))
            .toList();
    }

    public synchronized List<HouseAuction> houseAuctions(final ServerPlayer viewer) {
        // A null viewer sees interplanetary listings as well.
        return this.houseAuctions(
            viewer == null || ProgressionGates.isOpen(viewer, ORBIT_GATE)
        );
    }

    public synchronized List<HouseAuction> houseAuctionHistory() {
        return List.copyOf(this.houseAuctions.values());
    }

    public synchronized List<EconomyJob> systemJobHistory() {
        return this.jobs.values().stream()
            .filter(value -> ObligationSavedData.SYSTEM_ACCOUNT.equals(value.issuer()))
            .toList();
    }

    /** Which house posted a job, or null for one a house did not post. */
    public synchronized String houseOf(final UUID job) {
        return job == null ? null : this.houseJobs.get(job);
    }

    /** Live system-issued work, nearest expiry first. Excludes fulfilled, expired and player work. */
    public synchronized List<EconomyJob> systemJobs(final JobType type) {
        return this.jobs.values().stream()
            .filter(value -> ObligationSavedData.SYSTEM_ACCOUNT.equals(value.issuer()))
            .filter(value -> !ObligationSavedData.terminal(value.state()))
            .filter(value -> type == null || value.type() == type)
            .sorted(java.util.Comparator.comparingLong(EconomyJob::expiresAt))
            .toList();
    }

    public synchronized EconomyJob job(final UUID id) {
        return id == null ? null : this.jobs.get(id);
    }

    public synchronized List<EconomyJob> jobs(final JobType type) {
        return this.jobs.values().stream()
            .filter(value -> type == null || value.type() == type)
            .filter(value -> !ObligationSavedData.terminal(value.state()))
            .sorted(java.util.Comparator.comparingLong(EconomyJob::expiresAt))
            .toList();
    }

    public synchronized List<AuctionRecord> auctions(final ServerPlayer viewer) {
        final boolean orbit = viewer == null || ProgressionGates.isOpen(viewer, ORBIT_GATE);
        final List<AuctionRecord> out = new ArrayList<>();
        this.auctions.values().stream()
            .filter(value -> value.state() == JobState.OPEN)
            .filter(value -> orbit || !value.interplanetary())
            .forEach(out::add);
        // House listings are shown alongside player auctions as their real stacks.
        final EconomyStore store = this.owner();
        if (store != null) {
            for (final HouseAuction house : this.houseAuctions(orbit)) {
                final ItemStack lot = store.goods().stackOf(house.lot());
                // A lot that resolves to no stack is left off the list.
                if (lot.isEmpty()) {
                    continue;
                }
                // A house listing is shown under the house's derived seller id and keeps its
                // listing id, so a bid on it routes to bidHouse.
                out.add(new AuctionRecord(
                    house.id(), ObligationSavedData.houseSeller(house.house()),
                    lot, house.minimumBid(), house.highestBid(),
                    house.highestBidder(), house.endsAt(), house.interplanetary(),
                    house.state()
                ));
            }
        }
        out.sort(java.util.Comparator.comparingLong(AuctionRecord::endsAt));
        return out;
    }

    /** A stable seller id derived from the house name. */
    public static UUID houseSeller(final String house) {
        // A name-based UUID maps the same house name to the same id across restarts.
        return UUID.nameUUIDFromBytes(("neroeconomy:house/" + house).getBytes(
            java.nio.charset.StandardCharsets.UTF_8
        ));
    }

    /** Open jobs a player issued, soonest expiry first. */
    public synchronized List<EconomyJob> jobsIssuedBy(final UUID player) {
        return this.jobs.values().stream()
            .filter(value -> !ObligationSavedData.terminal(value.state()) && value.issuer().equals(player))
            .sorted(java.util.Comparator.comparingLong(EconomyJob::expiresAt))
            .toList();
    }

    /** Open auctions a player listed, soonest close first. */
    public synchronized List<AuctionRecord> auctionsBy(final UUID player) {
        return this.auctions.values().stream()
            .filter(value -> value.state() == JobState.OPEN && value.seller().equals(player))
            .sorted(java.util.Comparator.comparingLong(AuctionRecord::endsAt))
            .toList();
    }

    private int openJobCount(final UUID issuer) {
        return MarketLimits.clampCount(this.jobs.values().stream()
            .filter(value -> !ObligationSavedData.terminal(value.state()) && value.issuer().equals(issuer))
            .count());
    }

    private int openAuctionCount(final UUID seller) {
        return MarketLimits.clampCount(this.auctions.values().stream()
            .filter(value -> value.state() == JobState.OPEN && value.seller().equals(seller))
            .count());
    }

    /**
     * Cancels one of the caller's own jobs and refunds its escrow to their credit ledger.
     */
    public synchronized CancelResult cancelJob(final MinecraftServer server, final UUID id, final UUID actor) {
        if (EconomyHealth.frozen()) {
            return CancelResult.FROZEN;
        }
        final EconomyJob job = id == null ? null : this.jobs.get(id);
        // Another player's job and a finished job both answer NOT_FOUND, the same as a missing id.
        if (server == null || job == null || actor == null || !job.issuer().equals(actor) || ObligationSavedData.terminal(job.state())) {
            return CancelResult.NOT_FOUND;
        }
        // Only open jobs may be withdrawn; a claimed one is being worked.
        if (job.state() != JobState.OPEN) {
            return CancelResult.NOT_CANCELLABLE;
        }
        // Refund before removal.
        final MarketSavedData market = MarketSavedData.get(server);
        // A blocked refund leaves the job open and its payout still held in escrow.
        if (!market.addCreditClaim(actor, job.payout(), TransactionType.ESCROW_REFUND)) {
            return CancelResult.REFUND_BLOCKED;
        }
        // The job is removed outright rather than marked terminal. Its house link, if any, is
        // dropped at the next prune.
        this.jobs.remove(id);
        this.bountyProgress.remove(id);
        invalidateSchedule();
        this.setDirty();
        return CancelResult.CANCELLED;
    }

    /**
     * Withdraws an unbid listing, returning the stack to the seller's Vault.
     */
    public synchronized CancelResult cancelAuction(final MinecraftServer server, final UUID id, final UUID actor) {
        if (EconomyHealth.frozen()) {
            return CancelResult.FROZEN;
        }
        final AuctionRecord auction = id == null ? null : this.auctions.get(id);
        if (server == null || auction == null || actor == null
            || !auction.seller().equals(actor) || auction.state() != JobState.OPEN) {
            return CancelResult.NOT_FOUND;
        }
        // A standing bid cannot be withdrawn, or the bidder's escrow and any
        // high-bid position would be left pointing at nothing.
        if (auction.bidderId() != null || auction.highestBid() > 0L) {
            return CancelResult.NOT_CANCELLABLE;
        }
        // The lot only leaves for a Vault that can hold it.
        final EconomyStore store = EconomyStore.get(server);
        if (!VaultStacks.canAccept(store, actor, List.of(auction.lot()))) {
            return CancelResult.CLAIMS_FULL;
        }
        VaultStacks.deliver(store, actor, auction.lot());
        this.auctions.remove(id);
        invalidateSchedule();
        this.setDirty();
        return CancelResult.CANCELLED;
    }

    // ERASURE CASCADE

    /**
     * Detaches every trace of a player. Active escrow is swept only after jobs,
     * claims, auctions and retained bounty progress have been fully retired.
     */
    public synchronized void forgetPlayer(final UUID player) {
        if (player == null) {
            return;
        }
        final EconomyStore store = this.owner();
        final MarketSavedData market = store == null ? null : store.market();
        final EconomySavedData ledger = this.ledger();
        final String targetKey = JobTargets.player(player);
        long swept = 0L;
        boolean changed = false;

        for (final EconomyJob job : new ArrayList<>(this.jobs.values())) {
            final boolean issuer = job.issuer().equals(player);
            final boolean claimant = player.equals(job.claimantId());
            final boolean targeted = job.type() == JobType.BOUNTY && job.target().equals(targetKey);
            if (!issuer && !claimant && !targeted) {
                continue;
            }
            // Four cases meet here. If the erased player issued the job, or the job is already
            // FULFILLED or EXPIRED, the record goes in the else branch; an unfinished issuer's
            // payout joins the swept escrow. If they only claimed a live job, it goes back to OPEN
            // for someone else. If they are the live target of a bounty, the payout goes back to
            // whoever issued it and the bounty is removed.
            if (!issuer && !ObligationSavedData.terminal(job.state())) {
                if (targeted) {
                    final boolean refunded = ObligationSavedData.SYSTEM_ACCOUNT.equals(job.issuer())
                        ? ledger != null && ledger.apply(Settlement.escrowToReserve(
                            job.payout(), TransactionType.ESCROW_REFUND
                        )).ok()
                        : market != null && market.addCreditClaim(
                            job.issuer(), job.payout(), TransactionType.ESCROW_REFUND
                        );
                    if (refunded) {
                        this.jobs.remove(job.id());
                    } else {
                        // The refund did not go through, so the bounty stays, with its target
                        // replaced by ERASED_TARGET so the erased id is no longer stored. If the
                        // erased player was the claimant, the job returns to OPEN with no claim
                        // time; any other claim is kept as it was.
                        this.jobs.put(job.id(), new EconomyJob(
                            job.id(), job.type(), job.issuer(),
                            claimant ? "" : job.claimant(),
                            ObligationSavedData.ERASED_TARGET, job.quantity(),
                            job.destination(), job.payout(), job.expiresAt(),
                            claimant ? JobState.OPEN : job.state(),
                            claimant ? 0L : job.claimedAt()
                        ));
                    }
                    this.bountyProgress.remove(job.id());
                } else {
                    this.jobs.put(job.id(), job.reopened());
                }
            } else {
                // Only the issuer's own live payout is swept. A FULFILLED or EXPIRED job holds no
                // escrow, because both states are reached in this class only after the payout has
                // left escrow.
                if (issuer && !ObligationSavedData.terminal(job.state())) {
                    swept = EscrowMath.total(swept, job.payout());
                }
                this.jobs.remove(job.id());
                this.bountyProgress.remove(job.id());
            }
            changed = true;
        }

        for (final AuctionRecord auction : new ArrayList<>(this.auctions.values())) {
            final UUID standing = auction.bidderId();
            final boolean seller = auction.seller().equals(player);
            final boolean bidder = player.equals(standing);
            if (!seller && !bidder) {
                continue;
            }
            final boolean running = auction.state() == JobState.OPEN;
            // In a running auction, the erased player's top bid is still escrowed. It is swept
            // rather than refunded, and when they are only the bidder the listing is kept with its
            // bid cleared.
            if (running && bidder) {
                swept = EscrowMath.total(swept, auction.highestBid());
            }
            if (seller) {
                // When the seller is erased while someone else holds the top bid, that bidder is
                // refunded as a credit claim before the listing is dropped.
                if (running && market != null && standing != null && !bidder && auction.highestBid() > 0L) {
                    market.addCreditClaim(
                        standing, auction.highestBid(), TransactionType.ESCROW_REFUND
                    );
                }
                this.auctions.remove(auction.id());
            } else {
                this.auctions.put(auction.id(), new AuctionRecord(
                    auction.id(), auction.seller(), auction.lot(), auction.minimumBid(),
                    0L, "", auction.endsAt(), auction.interplanetary(), auction.state()
                ));
            }
            changed = true;
        }

        for (final HouseAuction auction : new ArrayList<>(this.houseAuctions.values())) {
            if (!player.equals(auction.bidderId())) {
                continue;
            }
            // An open house listing keeps running without the bid, and its escrow is swept. A
            // settled one keeps its record, with only the bidder forgotten.
            if (auction.open()) {
                swept = EscrowMath.total(swept, auction.highestBid());
                this.houseAuctions.put(auction.id(), auction.withoutBid());
            } else {
                // Settled: only the bidder is left to forget.
                this.houseAuctions.put(auction.id(), auction.forgetBidder());
            }
            changed = true;
        }

        // An explicit iterator is used so that a job's kill map can be removed once the erased
        // player was its last killer.
        final Iterator<Map.Entry<UUID, Map<UUID, Integer>>> iterator = this.bountyProgress.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map<UUID, Integer> kills = iterator.next().getValue();
            if (kills.remove(player) == null) {
                continue;
            }
            if (kills.isEmpty()) {
                iterator.remove();
            }
            changed = true;
        }
        // The erased player's escrow is swept in one step.
        if (ledger != null) {
            ledger.sweepErasedEscrow(swept);
        }

        if (changed) {
            // Recompute the schedule without the removed work.
            invalidateSchedule();
            this.setDirty();
        }
    }

    /** Overload for callers holding the server, which is not needed. */
    public synchronized void forgetPlayer(final MinecraftServer server, final UUID player) {
        this.forgetPlayer(player);
    }

    @Override
    public synchronized long escrowObligations() {
        // This is the total escrow should hold for this section: the payout of every unfinished
        // job, plus the standing bid on every open auction and every open house listing that has a
        // bidder.
        long total = 0L;
        for (final EconomyJob job : this.jobs.values()) {
            if (!ObligationSavedData.terminal(job.state())) {
                total = EscrowMath.total(total, job.payout());
            }
        }
        for (final AuctionRecord auction : this.auctions.values()) {
            if (auction.state() == JobState.OPEN && auction.bidderId() != null) {
                total = EscrowMath.total(total, auction.highestBid());
            }
        }
        for (final HouseAuction auction : this.houseAuctions.values()) {
            if (auction.open() && auction.bidderId() != null) {
                total = EscrowMath.total(total, auction.highestBid());
            }
        }
        return total;
    }

    @Override
    public synchronized void forEachLot(final Consumer<Lot> visitor) {
        for (final HouseAuction auction : this.houseAuctions.values()) {
            // Only open listings hold a lot. At settlement it has been delivered to the winner or
            // returned to the house.
            if (auction.open()) {
                visitor.accept(auction.lot());
            }
        }
    }

    @Override
    public synchronized boolean isEmpty() {
        // The counters are state too: a section with a recorded day or a used id sequence is not
        // empty.
        return this.jobs.isEmpty()
            && this.auctions.isEmpty()
            && this.bountyProgress.isEmpty()
            && this.houseAuctions.isEmpty()
            && this.houseJobs.isEmpty()
            && this.dealDay == NO_DAY
            && this.dealSequence == 0L;
    }

    // DATA EXPORT

    /**
     * Exports one player's obligation records as role-labelled rows: a player
     * who posted a job is its "issuer", one who claimed it a "claimant", the
     * target of a bounty its "bounty_target", and an auction participant a
     * "seller" or a "bidder".
     */
    public synchronized JsonObject exportFor(final UUID player) {
        final JsonObject out = new JsonObject();
        final String targetKey = JobTargets.player(player);

        final JsonArray jobRows = new JsonArray();
        for (final EconomyJob job : this.jobs.values()) {
            final boolean targeted = job.type() == JobType.BOUNTY
                && job.target().equals(targetKey);
            // Roles are checked in the order issuer, claimant, bounty target. A player holding
            // more than one is exported under the first.
            final String role = job.issuer().equals(player) ? "issuer"
                : player.equals(job.claimantId()) ? "claimant"
                    : targeted ? "bounty_target" : null;
            if (role == null) {
                continue;
            }
            final JsonObject row = new JsonObject();
            row.addProperty("id", job.id().toString());
            row.addProperty("type", job.type().name());
            row.addProperty("role", role);
            // Another player named as a bounty target is exported as plain "player". The exporting
            // player's own id stays when they are the target.
            row.addProperty("target", JobTargets.isPlayer(job.target()) && !targeted
                ? "player" : job.target());
            row.addProperty("quantity", job.quantity());
            row.addProperty("destination", job.destination());
            row.addProperty("payout", job.payout());
            row.addProperty("expires_at", job.expiresAt());
            row.addProperty("state", job.state().name());
            // A claim time is exported only on claimant rows that have one recorded.
            if ("claimant".equals(role) && job.claimedAt() > 0L) {
                row.addProperty("claimed_at", job.claimedAt());
            }
            jobRows.add(row);
        }
        out.add("jobs", jobRows);

        final JsonArray auctionRows = new JsonArray();
        for (final AuctionRecord auction : this.auctions.values()) {
            final String role = auction.seller().equals(player) ? "seller"
                : player.equals(auction.bidderId()) ? "bidder" : null;
            if (role == null) {
                continue;
            }
            final JsonObject row = new JsonObject();
            row.addProperty("id", auction.id().toString());
            row.addProperty("role", role);
            row.addProperty("item", BuiltInRegistries.ITEM
                .getKey(auction.lot().getItem()).toString());
            row.addProperty("count", auction.lot().getCount());
            row.addProperty("minimum_bid", auction.minimumBid());
            row.addProperty("highest_bid", auction.highestBid());
            row.addProperty("ends_at", auction.endsAt());
            row.addProperty("interplanetary", auction.interplanetary());
            row.addProperty("state", auction.state().name());
            auctionRows.add(row);
        }
        out.add("auctions", auctionRows);

        final JsonArray houseRows = new JsonArray();
        for (final HouseAuction auction : this.houseAuctions.values()) {
            // House listings have no player seller, so only the player's bids are exported.
            if (!player.equals(auction.bidderId())) {
                continue;
            }
            final JsonObject row = new JsonObject();
            row.addProperty("id", auction.id().toString());
            row.addProperty("role", "bidder");
            row.addProperty("house", auction.house());
            row.addProperty("item", auction.lot().item());
            row.addProperty("count", auction.lot().count());
            row.addProperty("minimum_bid", auction.minimumBid());
            row.addProperty("highest_bid", auction.highestBid());
            row.addProperty("ends_at", auction.endsAt());
            row.addProperty("interplanetary", auction.interplanetary());
            row.addProperty("state", auction.state().name());
            houseRows.add(row);
        }
        out.add("house_auctions", houseRows);

        final JsonArray progressRows = new JsonArray();
        this.bountyProgress.forEach((jobId, kills) -> {
            final Integer count = kills.get(player);
            if (count == null) {
                return;
            }
            final JsonObject row = new JsonObject();
            row.addProperty("job", jobId.toString());
            row.addProperty("kills", count);
            progressRows.add(row);
        });
        out.add("bounty_progress", progressRows);
        return out;
    }

    // NEW ROWS

    /** Sequential ids under a fixed high word, for house listings and system-posted deals. */
    private UUID dealId() {
        UUID id;
        do {
            // The counter advances before use, so the first id carries low word 1 and a section
            // that never issued one still reads as empty. The sequence is saved with the daily
            // counters, so ids do not repeat after a reload. The loop still steps past any id
            // already held by a job, auction or listing.
            id = new UUID(DEAL_ID_HIGH, ++this.dealSequence);
        } while (this.jobs.containsKey(id)
            || this.auctions.containsKey(id)
            || this.houseAuctions.containsKey(id));
        return id;
    }

    /** A random id not already used by any job or auction. */
    private UUID freshId() {
        UUID id;
        do {
            id = UUID.randomUUID();
        } while (this.jobs.containsKey(id)
            || this.auctions.containsKey(id)
            || this.houseAuctions.containsKey(id));
        return id;
    }

    // FULFILLMENT HELPERS

    /** Whether the player stands within four blocks of a "dimension|x|y|z" destination. */
    private static boolean atDestination(final ServerPlayer player, final String destination) {
        // The split limit of 4 keeps any extra bars inside the fourth field. That field then fails
        // to parse, and the answer is false.
        final String[] parts = destination.split("\\|", 4);
        if (parts.length != 4 || !player.level().dimension().identifier().toString().equals(parts[0])) {
            return false;
        }
        try {
            final BlockPos target = new BlockPos(
                Integer.parseInt(parts[1]),
                Integer.parseInt(parts[2]),
                Integer.parseInt(parts[3])
            );
            // A squared distance of 16 is 4 blocks in a straight line between block positions.
            // Being 3 and 3 apart on two axes gives 18, which is too far.
            return player.blockPosition().distSqr(target) <= 16.0D;
        } catch (final NumberFormatException ignored) {
            return false;
        }
    }

    /** Matches an inventory stack against an item id target or a tag target (#namespace:path). */
    private static boolean matches(final ItemStack stack, final String target) {
        // Empty stacks and anything tagged untradeable never match, even when the target names
        // them.
        if (stack.isEmpty() || stack.is(MarketSavedData.UNTRADEABLE)) {
            return false;
        }
        if (JobTargets.isTag(target)) {
            final Identifier tag = Identifier.tryParse(target.substring("#".length()));
            return tag != null && stack.is(TagKey.create(Registries.ITEM, tag));
        }
        // Without the "#" marker, the target must equal the item's full registry id.
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(target);
    }

    // STATE RECORDS

    /** Saved form of a job, identifiers as text, state by name. */
    private record JobRow(
        String id,
        String type,
        String issuer,
        String claimant,
        String target,
        int quantity,
        String destination,
        long payout,
        long expires,
        String state,
        long claimedAt
    ) {
        static final Codec<JobRow> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("id").forGetter(JobRow::id),
            Codec.STRING.fieldOf("type").forGetter(JobRow::type),
            Codec.STRING.fieldOf("issuer").forGetter(JobRow::issuer),
            Codec.STRING.optionalFieldOf("claimant", "").forGetter(JobRow::claimant),
            Codec.STRING.fieldOf("target").forGetter(JobRow::target),
            Codec.INT.fieldOf("quantity").forGetter(JobRow::quantity),
            Codec.STRING.optionalFieldOf("destination", "").forGetter(JobRow::destination),
            Codec.LONG.fieldOf("payout").forGetter(JobRow::payout),
            Codec.LONG.fieldOf("expires").forGetter(JobRow::expires),
            Codec.STRING.fieldOf("state").forGetter(JobRow::state),
            // Rows saved without a claim time load as zero.
            Codec.LONG.optionalFieldOf("claimed_at", 0L).forGetter(JobRow::claimedAt)
        ).apply(instance, JobRow::new));
    }

    /** Saved form of a player auction, the lot stays a real ItemStack. */
    private record AuctionRow(
        String id,
        String seller,
        ItemStack lot,
        long minimum,
        long highest,
        String bidder,
        long ends,
        boolean interplanetary,
        String state
    ) {
        static final Codec<AuctionRow> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("id").forGetter(AuctionRow::id),
            Codec.STRING.fieldOf("seller").forGetter(AuctionRow::seller),
            StoredStacks.CODEC.fieldOf("lot").forGetter(AuctionRow::lot),
            Codec.LONG.fieldOf("minimum").forGetter(AuctionRow::minimum),
            Codec.LONG.optionalFieldOf("highest", 0L).forGetter(AuctionRow::highest),
            Codec.STRING.optionalFieldOf("bidder", "").forGetter(AuctionRow::bidder),
            Codec.LONG.fieldOf("ends").forGetter(AuctionRow::ends),
            Codec.BOOL.optionalFieldOf("interplanetary", false).forGetter(AuctionRow::interplanetary),
            Codec.STRING.fieldOf("state").forGetter(AuctionRow::state)
        ).apply(instance, AuctionRow::new));
    }

    /** One {@code (job, player)} kill count. */
    private record ProgressRow(String job, String player, int kills) {
        static final Codec<ProgressRow> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("job").forGetter(ProgressRow::job),
            Codec.STRING.fieldOf("player").forGetter(ProgressRow::player),
            Codec.INT.fieldOf("kills").forGetter(ProgressRow::kills)
        ).apply(instance, ProgressRow::new));
    }

    // PERSISTENCE

    private static Codec<ObligationSavedData> codec() {
        return RecordCodecBuilder.create(instance -> instance.group(
            // Absent tables are empty rather than a failed load.
            JobRow.CODEC.listOf().optionalFieldOf("jobs", List.of()).forGetter(ObligationSavedData::jobRows),
            AuctionRow.CODEC.listOf().optionalFieldOf("auctions", List.of()).forGetter(ObligationSavedData::auctionRows),
            ProgressRow.CODEC.listOf().optionalFieldOf("bounty_progress", List.of()).forGetter(ObligationSavedData::progressRows),
            HouseAuctionRow.CODEC.listOf().optionalFieldOf("house_auctions", List.of()).forGetter(ObligationSavedData::houseAuctionRows),
            HouseJobRow.CODEC.listOf().optionalFieldOf("house_jobs", List.of()).forGetter(ObligationSavedData::houseJobRows),
            DealDayRow.CODEC.optionalFieldOf("deal_day", DealDayRow.NONE).forGetter(ObligationSavedData::dealDayRow)
        ).apply(instance, ObligationSavedData::fromRows));
    }

    /** The per-day quota counters and the deal id sequence. */
    private record DealDayRow(long day, int auctions, int bounties, long sequence) {
        /**
         * A save without "deal_day" loads as no recorded day.
         */
        static final DealDayRow NONE = new DealDayRow(NO_DAY, 0, 0, 0L);

        static final Codec<DealDayRow> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.LONG.optionalFieldOf("day", NO_DAY).forGetter(DealDayRow::day),
            Codec.INT.optionalFieldOf("auctions", 0).forGetter(DealDayRow::auctions),
            Codec.INT.optionalFieldOf("bounties", 0).forGetter(DealDayRow::bounties),
            Codec.LONG.optionalFieldOf("sequence", 0L).forGetter(DealDayRow::sequence)
        ).apply(instance, DealDayRow::new));
    }

    /** Links a house job to the house that posted it. */
    private record HouseJobRow(String job, String house) {
        static final Codec<HouseJobRow> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("job").forGetter(HouseJobRow::job),
            Codec.STRING.fieldOf("house").forGetter(HouseJobRow::house)
        ).apply(instance, HouseJobRow::new));
    }

    private List<HouseAuctionRow> houseAuctionRows() {
        return this.houseAuctions.values().stream()
            .map(value -> new HouseAuctionRow(
                value.id().toString(),
                value.house(),
                value.lot().item(),
                value.lot().count(),
                value.minimumBid(),
                value.highestBid(),
                value.highestBidder(),
                value.endsAt(),
                value.interplanetary(),
                value.state().name()
            ))
            .toList();
    }

    private List<HouseJobRow> houseJobRows() {
        final List<HouseJobRow> rows = new ArrayList<>();
        this.houseJobs.forEach((job, house) -> rows.add(new HouseJobRow(job.toString(), house)));
        return rows;
    }

    private DealDayRow dealDayRow() {
        return new DealDayRow(this.dealDay, this.npcAuctionsToday, this.bountiesToday, this.dealSequence);
    }

    /** Saved form of a house listing. */
    private record HouseAuctionRow(
        String id,
        String house,
        String item,
        int count,
        long minimum,
        long highest,
        String bidder,
        long ends,
        boolean interplanetary,
        String state
    ) {
        static final Codec<HouseAuctionRow> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("id").forGetter(HouseAuctionRow::id),
            Codec.STRING.fieldOf("house").forGetter(HouseAuctionRow::house),
            Codec.STRING.fieldOf("item").forGetter(HouseAuctionRow::item),
            Codec.INT.fieldOf("count").forGetter(HouseAuctionRow::count),
            Codec.LONG.fieldOf("minimum").forGetter(HouseAuctionRow::minimum),
            Codec.LONG.optionalFieldOf("highest", 0L).forGetter(HouseAuctionRow::highest),
            Codec.STRING.optionalFieldOf("bidder", "").forGetter(HouseAuctionRow::bidder),
            Codec.LONG.fieldOf("ends").forGetter(HouseAuctionRow::ends),
            Codec.BOOL.optionalFieldOf("interplanetary", false).forGetter(HouseAuctionRow::interplanetary),
            Codec.STRING.fieldOf("state").forGetter(HouseAuctionRow::state)
        ).apply(instance, HouseAuctionRow::new));
    }

    private List<JobRow> jobRows() {
        return this.jobs.values().stream()
            .map(
                value -> new JobRow(
                    value.id().toString(),
                    value.type().name(),
                    value.issuer().toString(),
                    value.claimant(),
                    value.target(),
                    value.quantity(),
                    value.destination(),
                    value.payout(),
                    value.expiresAt(),
                    value.state().name(),
                    value.claimedAt()
                )
            )
            .toList();
    }

    private List<AuctionRow> auctionRows() {
        return this.auctions.values().stream()
            .map(value -> new AuctionRow(
                value.id().toString(),
                value.seller().toString(),
                value.lot().copy(),
                value.minimumBid(),
                value.highestBid(),
                value.highestBidder(),
                value.endsAt(),
                value.interplanetary(),
                value.state().name()
            ))
            .toList();
    }

    private List<ProgressRow> progressRows() {
        final List<ProgressRow> rows = new ArrayList<>();
        this.bountyProgress.forEach((job, kills) -> kills.forEach(
            (player, count) -> rows.add(new ProgressRow(job.toString(), player.toString(), count))
        ));
        return rows;
    }

    private static ObligationSavedData fromRows(
        final List<JobRow> jobs,
        final List<AuctionRow> auctions,
        final List<ProgressRow> progress,
        final List<HouseAuctionRow> houseAuctions,
        final List<HouseJobRow> houseJobs,
        final DealDayRow dealDay
    ) {
        final ObligationSavedData data = new ObligationSavedData();
        // House listings beyond MAX_HOUSE_AUCTIONS are dropped on load; the earliest rows are
        // kept.
        for (final HouseAuctionRow row : houseAuctions) {
            try {
                if (data.houseAuctions.size() < MAX_HOUSE_AUCTIONS
                    && Lot.valid(row.item(), row.count(), 0)) {
                    final HouseAuction value = new HouseAuction(
                        UUID.fromString(row.id()),
                        row.house(),
                        Lot.of(row.item(), row.count()),
                        row.minimum(),
                        row.highest(),
                        row.bidder(),
                        row.ends(),
                        row.interplanetary(),
                        JobState.valueOf(row.state())
                    );
                    data.houseAuctions.put(value.id(), value);
                }
            } catch (final IllegalArgumentException ignored) {
                // A damaged listing is dropped, the rest still load.
            }
        }
        // The day is taken as saved. The counters and the sequence are clamped at zero.
        data.dealDay = dealDay.day();
        data.npcAuctionsToday = Math.max(0, dealDay.auctions());
        data.bountiesToday = Math.max(0, dealDay.bounties());
        data.dealSequence = Math.max(0L, dealDay.sequence());
        // Jobs load before progress and house links, which are kept only for jobs that loaded. A
        // repeated id keeps the later row.
        for (final JobRow row : jobs) {
            try {
                final EconomyJob value = new EconomyJob(
                    UUID.fromString(row.id()),
                    JobType.valueOf(row.type()),
                    UUID.fromString(row.issuer()),
                    row.claimant(),
                    row.target(),
                    row.quantity(),
                    row.destination(),
                    row.payout(),
                    row.expires(),
                    JobState.valueOf(row.state()),
                    row.claimedAt()
                );
                data.jobs.put(value.id(), value);
            } catch (final IllegalArgumentException ignored) {
                // A malformed row is dropped, the rest load.
            }
        }
        for (final AuctionRow row : auctions) {
            try {
                final AuctionRecord value = new AuctionRecord(
                    UUID.fromString(row.id()),
                    UUID.fromString(row.seller()),
                    row.lot(),
                    row.minimum(),
                    row.highest(),
                    row.bidder(),
                    row.ends(),
                    row.interplanetary(),
                    JobState.valueOf(row.state())
                );
                data.auctions.put(value.id(), value);
            } catch (final IllegalArgumentException ignored) {
                // as above
            }
        }
        for (final ProgressRow row : progress) {
            // Progress on a job that did not survive loading is orphaned, and must not survive it either.
            try {
                final UUID job = UUID.fromString(row.job());
                // A kill count of zero or less is dropped.
                if (row.kills() > 0 && data.jobs.containsKey(job)) {
                    data.bountyProgress.computeIfAbsent(job, ignored -> new LinkedHashMap<>())
                        .put(UUID.fromString(row.player()), row.kills());
                }
            } catch (final IllegalArgumentException ignored) {
                // A malformed row is dropped.
            }
        }
        for (final HouseJobRow row : houseJobs) {
            try {
                final UUID job = UUID.fromString(row.job());
                // A link to a job that did not survive loading is dropped.
                if (data.jobs.containsKey(job) && row.house() != null && !row.house().isBlank()) {
                    data.houseJobs.put(job, row.house());
                }
            } catch (final IllegalArgumentException ignored) {
                // A damaged row costs one job its house link, not the whole table.
            }
        }
        return data;
    }
}

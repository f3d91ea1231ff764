package za.co.weldedor.neroeconomy.economy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.admin.AdminSection;
import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.api.SystemAccountId;
import za.co.weldedor.neroeconomy.book.BookSection;
import za.co.weldedor.neroeconomy.book.BuyOrder;
import za.co.weldedor.neroeconomy.book.HouseOrders;
import za.co.weldedor.neroeconomy.book.RuleOrders;
import za.co.weldedor.neroeconomy.book.SellOrder;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.direct.TradeEscrowSection;
import za.co.weldedor.neroeconomy.exchange.ExchangeSection;
import za.co.weldedor.neroeconomy.gallery.GallerySandbox;
import za.co.weldedor.neroeconomy.goods.GoodsSection;
import za.co.weldedor.neroeconomy.goods.Lot;
import za.co.weldedor.neroeconomy.goods.LotHolder;
import za.co.weldedor.neroeconomy.house.HouseSection;
import za.co.weldedor.neroeconomy.link.RemoteSpendSection;
import za.co.weldedor.neroeconomy.market.ListingSource;
import za.co.weldedor.neroeconomy.market.MarketBuyOffer;
import za.co.weldedor.neroeconomy.market.MarketListing;
import za.co.weldedor.neroeconomy.market.MarketSavedData;
import za.co.weldedor.neroeconomy.market.StoredStacks;
import za.co.weldedor.neroeconomy.obligation.ObligationSavedData;
import za.co.weldedor.neroeconomy.offers.OffersSection;
import za.co.weldedor.neroeconomy.rules.RulesSection;
import za.co.weldedor.neroeconomy.shop.ShopOwnershipState;
import za.co.weldedor.neroeconomy.sibling.MilestoneSection;
import za.co.weldedor.neroeconomy.sibling.PerkSection;
import za.co.weldedor.neroeconomy.sibling.SiblingSection;
import za.co.weldedor.neroeconomy.simulation.SimulationSection;
import za.co.weldedor.neroeconomy.trade.Trading;
import za.co.weldedor.neroeconomy.trader.AutoTraderSection;
import za.co.weldedor.neroeconomy.vault.VaultSection;
import za.co.weldedor.neroeconomy.vault.VaultStacks;
import za.co.weldedor.nerolandcore.data.SavedDataCompat;
import za.co.weldedor.nerolandcore.data.SavedDataRecovery;

/**
 * The economy's one saved file: every ledger, market, obligation and item
 * record below is a section of this class (see {@link EconomySection}).
 *
 * <p>{@link #execute}, {@link #payProRata} and {@link #escrowObligations}
 * operate across sections; obligation-vs-ledger agreement is checkable in
 * one place ({@link #checkInvariants}).
 */
public final class EconomyStore extends SavedData {
	public static final Identifier ID = Identifier.fromNamespaceAndPath("neroeconomy", "economy");
	/**
	 * Stored in the file. open freezes the economy for a file above this and upgrades one below
	 * it.
	 */
	public static final int SCHEMA = 1;

	/** The currency stores: ledger, market items and trades, obligations. */
	private record Core(
			int schema,
			Optional<EconomySavedData> ledger,
			Optional<MarketSavedData> market,
			Optional<ObligationSavedData> obligations,
			Optional<ShopOwnershipState> shopOwners,
			Optional<GoodsSection> goods,
			Optional<VaultSection> vault,
			Optional<SimulationSection> simulation) {
		/**
		 * Schema 0 makes a freshly created store look un-upgraded, so open runs setUp on it.
		 */
		static final Core EMPTY = new Core(
				0,
				Optional.empty(),
				Optional.empty(),
				Optional.empty(),
				Optional.empty(),
				Optional.empty(),
				Optional.empty(),
				Optional.empty());
		static final MapCodec<Core> CODEC = RecordCodecBuilder.mapCodec(core -> core.group(
						Codec.INT
								.optionalFieldOf("schema", 0)
								.forGetter(Core::schema),
						EconomySavedData.CODEC
								.optionalFieldOf("ledger")
								.forGetter(Core::ledger),
						Codec.lazyInitialized(() -> MarketSavedData.CODEC)
								.optionalFieldOf("market")
								.forGetter(Core::market),
						Codec.lazyInitialized(() -> ObligationSavedData.CODEC)
								.optionalFieldOf("obligations")
								.forGetter(Core::obligations),
						Codec.lazyInitialized(() -> ShopOwnershipState.CODEC)
								.optionalFieldOf("shop_owners")
								.forGetter(Core::shopOwners),
						Codec.lazyInitialized(() -> GoodsSection.CODEC)
								.optionalFieldOf("goods")
								.forGetter(Core::goods),
						VaultSection.CODEC
								.optionalFieldOf("vault")
								.forGetter(Core::vault),
						SimulationSection.CODEC
								.optionalFieldOf("simulation")
								.forGetter(Core::simulation))
				.apply(core, Core::new));

		static Core of(EconomyStore store) {
			return new Core(
					store.schema,
					Optional.of(store.ledger),
					present(store.market),
					present(store.obligations),
					present(store.shopOwners),
					present(store.goods),
					present(store.vault),
					present(store.simulation));
		}
	}

	/** The trading stores: book, offers, rules, admin, galleries and the rest. */
	private record MarketGroup(
			Optional<BookSection> book,
			Optional<OffersSection> offers,
			Optional<RulesSection> rules,
			Optional<TradeEscrowSection> tradeEscrow,
			Optional<AutoTraderSection> autoTraders,
			Optional<ExchangeSection> exchange,
			Optional<HouseSection> houses,
			Optional<AdminSection> admin,
			Optional<GallerySandbox> gallery,
			Optional<RemoteSpendSection> remoteSpend,
			Optional<SiblingSection> sibling,
			Optional<MilestoneSection> milestones,
			Optional<PerkSection> perks) {
		static final MarketGroup EMPTY = new MarketGroup(
				Optional.empty(),
				Optional.empty(),
				Optional.empty(),
				Optional.empty(),
				Optional.empty(),
				Optional.empty(),
				Optional.empty(),
				Optional.empty(),
				Optional.empty(),
				Optional.empty(),
				Optional.empty(),
				Optional.empty(),
				Optional.empty());
		static final MapCodec<MarketGroup> CODEC = RecordCodecBuilder.mapCodec(market -> market.group(
						BookSection.CODEC
								.optionalFieldOf("book")
								.forGetter(MarketGroup::book),
						OffersSection.CODEC
								.optionalFieldOf("offers")
								.forGetter(MarketGroup::offers),
						RulesSection.CODEC
								.optionalFieldOf("rules")
								.forGetter(MarketGroup::rules),
						TradeEscrowSection.CODEC
								.optionalFieldOf("trade_escrow")
								.forGetter(MarketGroup::tradeEscrow),
						AutoTraderSection.CODEC
								.optionalFieldOf("auto_traders")
								.forGetter(MarketGroup::autoTraders),
						ExchangeSection.CODEC
								.optionalFieldOf("exchange")
								.forGetter(MarketGroup::exchange),
						HouseSection.CODEC
								.optionalFieldOf("houses")
								.forGetter(MarketGroup::houses),
						AdminSection.CODEC
								.optionalFieldOf("admin")
								.forGetter(MarketGroup::admin),
						GallerySandbox.CODEC
								.optionalFieldOf("gallery")
								.forGetter(MarketGroup::gallery),
						RemoteSpendSection.CODEC
								.optionalFieldOf("remote_spend")
								.forGetter(MarketGroup::remoteSpend),
						SiblingSection.CODEC
								.optionalFieldOf("sibling")
								.forGetter(MarketGroup::sibling),
						MilestoneSection.CODEC
								.optionalFieldOf("milestones")
								.forGetter(MarketGroup::milestones),
						PerkSection.CODEC
								.optionalFieldOf("perks")
								.forGetter(MarketGroup::perks))
				.apply(market, MarketGroup::new));

		static MarketGroup of(EconomyStore store) {
			return new MarketGroup(
					present(store.book),
					present(store.offers),
					present(store.rules),
					present(store.tradeEscrow),
					present(store.autoTraders),
					present(store.exchange),
					present(store.houses),
					present(store.admin),
					present(store.gallery),
					present(store.remoteSpend),
					present(store.sibling),
					present(store.milestones),
					present(store.perks));
		}
	}

	/**
	 * One flat map built from two halves. Twenty sections plus the schema exceed the sixteen
	 * fields a single RecordCodecBuilder group takes. Field names must stay unique across Core and
	 * MarketGroup.
	 */
	static final Codec<EconomyStore> CODEC = RecordCodecBuilder.create(root -> root.group(
					Core.CODEC.forGetter(Core::of),
					MarketGroup.CODEC.forGetter(MarketGroup::of))
			.apply(root, EconomyStore::new));

	public static final SavedDataType<EconomyStore> TYPE = SavedDataCompat.type(ID, EconomyStore::new, CODEC);

	/** The store's binding to the running server, opened on first access. */
	private static volatile Session session;

	private static final class Session {
		// Compared, never dereferenced: a restart hands back a new server.
		private final WeakReference<MinecraftServer> server;
		/** The instance returned instead of the one on disk, until a fresh
		 * start is accepted. */
		private EconomyStore frozen;

		private Session(MinecraftServer server) {
			this.server = new WeakReference<>(server);
		}
	}

	private int schema;

	/**
	 * This instance was decoded from disk rather than created fresh; only
	 * then is the marker written when the store opens.
	 */
	private final boolean loadedFromDisk;

	// Adopted sections report every change into this file's dirty flag.
	private EconomySavedData ledger;
	private MarketSavedData market;
	private ObligationSavedData obligations;
	private ShopOwnershipState shopOwners;
	private final GoodsSection goods;
	private final VaultSection vault;
	private final SimulationSection simulation;
	private final BookSection book;
	private final OffersSection offers;
	private final RulesSection rules;
	private final TradeEscrowSection tradeEscrow;
	private final AutoTraderSection autoTraders;
	private final ExchangeSection exchange;
	private final HouseSection houses;
	private final AdminSection admin;
	private final GallerySandbox gallery;
	private final RemoteSpendSection remoteSpend;
	private final SiblingSection sibling;
	private final MilestoneSection milestones;
	private final PerkSection perks;

	public EconomyStore() {
		this(Core.EMPTY, MarketGroup.EMPTY, false);
	}

	private EconomyStore(Core core, MarketGroup trading) {
		this(core, trading, true);
	}

	private EconomyStore(Core core, MarketGroup trading, boolean loadedFromDisk) {
		// A negative stored schema is treated as 0.
		this.schema = Math.max(0, core.schema());
		this.loadedFromDisk = loadedFromDisk;
		this.ledger = adopt(core.ledger().orElseGet(EconomySavedData::new));
		this.market = adopt(core.market().orElseGet(MarketSavedData::new));
		this.obligations = adopt(core.obligations().orElseGet(ObligationSavedData::new));
		this.shopOwners = adopt(core.shopOwners().orElseGet(ShopOwnershipState::new));
		this.goods = adopt(core.goods().orElseGet(GoodsSection::new));
		this.vault = adopt(core.vault().orElseGet(VaultSection::new));
		this.simulation = adopt(core.simulation().orElseGet(SimulationSection::new));
		this.book = adopt(trading.book().orElseGet(BookSection::new));
		this.offers = adopt(trading.offers().orElseGet(OffersSection::new));
		this.rules = adopt(trading.rules().orElseGet(RulesSection::new));
		this.tradeEscrow = adopt(trading.tradeEscrow().orElseGet(TradeEscrowSection::new));
		this.autoTraders = adopt(trading.autoTraders().orElseGet(AutoTraderSection::new));
		this.exchange = adopt(trading.exchange().orElseGet(ExchangeSection::new));
		this.houses = adopt(trading.houses().orElseGet(HouseSection::new));
		this.admin = adopt(trading.admin().orElseGet(AdminSection::new));
		this.gallery = adopt(trading.gallery().orElseGet(GallerySandbox::new));
		this.remoteSpend = adopt(trading.remoteSpend().orElseGet(RemoteSpendSection::new));
		this.sibling = adopt(trading.sibling().orElseGet(SiblingSection::new));
		this.milestones = adopt(trading.milestones().orElseGet(MilestoneSection::new));
		this.perks = adopt(trading.perks().orElseGet(PerkSection::new));
		// Every construction drains legacy item claims and board rows from the market section,
		// passing false. setUpFrom passes true for an adopted market file.
		adoptItemClaims(false);
		adoptBoardRows(false);
	}

	/**
	 * Every section, including one swapped in by setUpFrom, must go through here so its changes
	 * mark this file dirty.
	 */
	private <T extends EconomySection> T adopt(T section) {
		section.attach(this);
		return section;
	}

	/** An empty section is not written. */
	private static <T extends EconomySection> Optional<T> present(T section) {
		return section.isEmpty() ? Optional.empty() : Optional.of(section);
	}

	public EconomySavedData ledger() {
		return ledger;
	}

	public MarketSavedData market() {
		return market;
	}

	public ObligationSavedData obligations() {
		return obligations;
	}

	public ShopOwnershipState shopOwners() {
		return shopOwners;
	}

	public GoodsSection goods() {
		return goods;
	}

	public VaultSection vault() {
		return vault;
	}

	public SimulationSection simulation() {
		return simulation;
	}

	public BookSection book() {
		return book;
	}

	public OffersSection offers() {
		return offers;
	}

	public RulesSection rules() {
		return rules;
	}

	public TradeEscrowSection tradeEscrow() {
		return tradeEscrow;
	}

	public AutoTraderSection autoTraders() {
		return autoTraders;
	}

	public ExchangeSection exchange() {
		return exchange;
	}

	public HouseSection houses() {
		return houses;
	}

	public HouseOrders houseOrders() {
		return houses;
	}

	public RuleOrders ruleOrders() {
		return rules;
	}

	public AdminSection admin() {
		return admin;
	}

	public GallerySandbox gallery() {
		return gallery;
	}

	public RemoteSpendSection remoteSpend() {
		return remoteSpend;
	}

	public SiblingSection sibling() {
		return sibling;
	}

	public MilestoneSection milestones() {
		return milestones;
	}

	public PerkSection perks() {
		return perks;
	}

	public boolean marketClosed() {
		return admin.marketFrozen();
	}

	public int schema() {
		return schema;
	}

	/**
	 * Runs the plan against the ledger on THIS store — convenience over
	 * {@code NeroEconomyCommon.CURRENCY_PROVIDER.executeOn(store.ledger(), plan)}.
	 */
	public LedgerResult execute(LedgerPlan plan) {
		return NeroEconomyCommon.CURRENCY_PROVIDER.executeOn(ledger, plan);
	}

	/**
	 * Convenience over {@code NeroEconomyCommon.CURRENCY_PROVIDER.payProRataOn(store.ledger(), ...)}.
	 */
	public Reserve.ProRata payProRata(
			BudgetKind kind, Map<UUID, Long> amounts, TransactionType type) {
		return NeroEconomyCommon.CURRENCY_PROVIDER.payProRataOn(ledger, kind, amounts, type);
	}

	/** Every section, in file order. */
	private List<EconomySection> sections() {
		// Order must match the codec and sectionsPresent. forEachLot and escrowObligations walk
		// this list.
		return List.of(
				ledger, market, obligations, shopOwners, goods, vault, simulation,
				book, offers, rules, tradeEscrow, autoTraders, exchange, houses, admin, gallery,
				remoteSpend, sibling, milestones, perks);
	}

	/** The names of the sections carrying data, in file order. */
	public List<String> sectionsPresent() {
		List<String> names = new ArrayList<>();
		// These names must match the codec field names.
		if (!ledger.isEmpty()) names.add("ledger");
		if (!market.isEmpty()) names.add("market");
		if (!obligations.isEmpty()) names.add("obligations");
		if (!shopOwners.isEmpty()) names.add("shop_owners");
		if (!goods.isEmpty()) names.add("goods");
		if (!vault.isEmpty()) names.add("vault");
		if (!simulation.isEmpty()) names.add("simulation");
		if (!book.isEmpty()) names.add("book");
		if (!offers.isEmpty()) names.add("offers");
		if (!rules.isEmpty()) names.add("rules");
		if (!tradeEscrow.isEmpty()) names.add("trade_escrow");
		if (!autoTraders.isEmpty()) names.add("auto_traders");
		if (!exchange.isEmpty()) names.add("exchange");
		if (!houses.isEmpty()) names.add("houses");
		if (!admin.isEmpty()) names.add("admin");
		if (!gallery.isEmpty()) names.add("gallery");
		if (!remoteSpend.isEmpty()) names.add("remote_spend");
		if (!sibling.isEmpty()) names.add("sibling");
		if (!milestones.isEmpty()) names.add("milestones");
		if (!perks.isEmpty()) names.add("perks");
		return names;
	}

	/**
	 * Visits every lot the store holds, in every section that implements
	 * {@link LotHolder}.
	 */
	public void forEachLot(Consumer<Lot> visitor) {
		for (EconomySection section : sections()) {
			if (section instanceof LotHolder holder) holder.forEachLot(visitor);
		}
	}

	/** Folds an older market file's item claims into {@link #vault} — see
	 * {@link MarketSavedData#drainLegacyItemClaims}. */
	private void adoptItemClaims(boolean evenMirrored) {
		var claims = market.drainLegacyItemClaims(evenMirrored);
		if (claims.isEmpty()) return;
		claims.forEach((uuid, stacks) ->
				stacks.forEach(stack -> VaultStacks.deliver(this, uuid, stack)));
		setDirty();
	}

	/** Moves an older market file's board into {@link #book} —
	 * {@link MarketSavedData#drainLegacyBoardRows}. An order the book
	 * refuses falls back to a claim. */
	private void adoptBoardRows(boolean evenMirrored) {
		MarketSavedData.LegacyBoardRows rows = market.drainLegacyBoardRows(evenMirrored);
		if (rows.isEmpty()) return;
		for (MarketListing listing : rows.listings()) {
			// A listing whose stock has no lot is neither adopted nor delivered.
			var lot = goods.lotOf(listing.stock());
			if (lot != null && !book.adoptSell(listing.listingId(), new PlayerAccountId(listing.seller()),
					lot, listing.baseUnitPrice(), listing.expiresAt())) {
				VaultStacks.deliver(this, listing.seller(), listing.stock());
			}
		}
		for (MarketBuyOffer offer : rows.buyOffers()) {
			if (book.adoptBuy(offer.offerId(), new PlayerAccountId(offer.buyer()),
					offer.itemId().toString(), offer.remaining(), offer.unitPrice(),
					offer.escrow(), offer.expiresAt())) continue;
			// A buy order the book refuses gets its escrow back as a credit claim.
			market.addCreditClaim(offer.buyer(), offer.escrow(), TransactionType.ESCROW_REFUND);
		}
		setDirty();
	}

	/**
	 * The book written back as old-format board rows, for
	 * {@link MarketSavedData#mirrorBookInOldFile}. Each sell order is split
	 * into listings of at most one stack.
	 */
	private MarketSavedData.LegacyBoardRows bookAsBoardRows() {
		List<MarketListing> listings = new ArrayList<>();
		List<MarketBuyOffer> offers = new ArrayList<>();
		for (AccountId owner : book.owners()) {
			// Only player-owned orders have an old-format form; system accounts are skipped.
			if (!(owner instanceof PlayerAccountId player)) continue;
			for (SellOrder sell : book.sellsOf(owner)) {
				var whole = goods.stackOf(sell.lot());
				if (whole.isEmpty()) continue;
				// Clamped to 1 so an item reporting a zero stack size cannot loop forever.
				int perStack = Math.max(1, whole.getMaxStackSize());
				// Example: 150 items at 64 per stack become listings of 64, 64 and 22. The first
				// keeps the order id; the rest get random ids.
				int left = sell.lot().count();
				UUID id = sell.id();
				while (left > 0) {
					listings.add(new MarketListing(id, player.playerId(), ListingSource.MARKET_BOARD,
							whole.copyWithCount(Math.min(perStack, left)), sell.unitPrice(),
							Math.max(1L, sell.expiresAt()), "", false, 0L));
					left -= perStack;
					id = UUID.randomUUID();
				}
			}
			for (BuyOrder buy : book.buysOf(owner)) {
				// Buy orders whose item id does not parse are left out of the mirror.
				Identifier item = Identifier.tryParse(buy.item());
				if (item != null) offers.add(new MarketBuyOffer(buy.id(), player.playerId(), item,
						buy.remaining(), buy.unitPrice(), buy.escrow(), buy.expiresAt()));
			}
		}
		return new MarketSavedData.LegacyBoardRows(listings, offers);
	}

	/** The player vaults written back as old-format item claims, for
	 * {@link MarketSavedData#mirrorVaultInOldFile}. */
	private Map<UUID, List<ItemStack>> vaultsAsClaims() {
		// Keeps the vault's account order; players with empty vaults are left out.
		Map<UUID, List<ItemStack>> claims = new LinkedHashMap<>();
		for (AccountId account : vault.accounts()) {
			if (!(account instanceof PlayerAccountId player)) continue;
			List<ItemStack> stacks = VaultStacks.stacks(this, player.playerId());
			if (!stacks.isEmpty()) claims.put(player.playerId(), stacks);
		}
		return claims;
	}

	/**
	 * Settles trades left stranded in escrow; returns how many were
	 * recovered. Runs when the store is opened.
	 */
	public int recoverTradeEscrow() {
		return tradeEscrow.isEmpty() ? 0 : tradeEscrow.recover(Trading.env(this));
	}

	/**
	 * Everything still owed out of escrow, summed over the sections, so the
	 * escrow balance must equal this.
	 */
	public long escrowObligations() {
		long total = 0;
		for (EconomySection section : sections()) {
			if (section instanceof EscrowHolder holder) {
				// Summed through EscrowMath.total rather than plain addition.
				total = EscrowMath.total(total, holder.escrowObligations());
			}
		}
		return total;
	}

	/** What the exchange is owed — see {@link ExchangeSection}. */
	public long exchangeObligations() {
		return exchange.held();
	}

	/** The ledger's supply report, with escrow and exchange obligations. */
	public SupplyReport supplyReport() {
		return ledger.supplyReport(escrowObligations(), exchangeObligations());
	}

	/**
	 * The ledger's own check ({@link EconomySavedData#supplyBalanced}) plus
	 * the escrow and exchange balances matching what is owed.
	 */
	public boolean checkInvariants() {
		// All three must hold. The escrow and exchange system balances must equal what the
		// sections say is still owed.
		return ledger.supplyBalanced()
				&& ledger.balance(SystemAccountId.ESCROW) == escrowObligations()
				&& ledger.balance(SystemAccountId.EXCHANGE) == exchangeObligations();
	}

	/**
	 * Returns the overworld store, opening it on first access for this
	 * server. While the economy is frozen, the frozen instance is returned
	 * instead.
	 */
	public static EconomyStore get(MinecraftServer server) {
		// Lock-free fast path. The server is compared by identity, so a new server, or one whose
		// reference has been collected, goes through open.
		Session current = session;
		if (current == null || current.server.get() != server) current = open(server);
		EconomyStore frozen = current.frozen;
		// While frozen, callers get an instance that was never put into storage, so nothing done
		// to it is saved.
		if (frozen != null) return frozen;
		return SavedDataRecovery.get(server.overworld(), TYPE, EconomyStore::new, ID.toString());
	}

	/**
	 * Binds the store to the server once. A store that the marker says
	 * should exist but is missing, or one written by a newer schema, freezes
	 * the economy instead of being loaded.
	 */
	private static synchronized Session open(MinecraftServer server) {
		// Checked again under the lock, because two threads can both miss in get and reach here.
		Session current = session;
		if (current != null && current.server.get() == server) return current;
		ServerLevel level = server.overworld();
		SavedDataStorage storage = level.getDataStorage();
		Session opened = new Session(server);
		// Bound before any store file is read, since decoding stored stacks may need this server's
		// registries.
		StoredStacks.bind(server.registryAccess());
		EconomyMarker marker = SavedDataRecovery.get(
				level,
				EconomyMarker.TYPE,
				EconomyMarker::new,
				EconomyMarker.ID.toString());
		EconomyStore onDisk = peek(level, TYPE);
		// A missing store only freezes when the marker says one was written before. A brand-new
		// world has no marker, so it gets a fresh store.
		boolean missing = onDisk == null && marker.exists();
		// A lower schema is upgraded below; only a higher one is refused.
		boolean newer = onDisk != null && onDisk.schema > SCHEMA;
		if (missing || newer) {
			opened.frozen = new EconomyStore();
			EconomyHealth.freeze();
			// The session is published even when frozen, so later calls to get return the frozen
			// instance instead of retrying the load.
			session = opened;
			NeroEconomyCommon.LOGGER.warn(
					"[NeroEconomy] This world has an economy, but its store {}. The economy is FROZEN: nothing can be spent, earned or traded until the store is restored and the server restarted, or an operator runs '/eco admin health accept' to start a fresh economy.",
					newer ? "was written by a newer version of the mod" : "is missing or unreadable");
			return opened;
		}
		EconomyHealth.clear();
		EconomyStore store = SavedDataRecovery.get(level, TYPE, EconomyStore::new, ID.toString());
		// Published before setUp and escrow recovery, so a call to get made during them finds this
		// session instead of opening again.
		session = opened;
		// An older store adopts the legacy files; a store read from disk
		// marks the world as having one and empties the legacy files.
		if (store.schema < SCHEMA) store.setUp(level, true);
		else if (store.loadedFromDisk) {
			marker.markExists(store.schema);
			clearLegacy(level, storage);
		}
		if (store.recoverTradeEscrow() > 0) store.setDirty();
		return opened;
	}

	/**
	 * Forgets the binding, so restarting in one JVM starts from the new
	 * server's files rather than this one's.
	 */
	public static synchronized void close(MinecraftServer server) {
		Session current = session;
		// Only the session for this server is dropped, so a late close from an old server cannot
		// unbind a newer one.
		if (current != null && current.server.get() == server) {
			session = null;
			EconomyHealth.clear();
			StoredStacks.unbind();
		}
	}

	/**
	 * Backs up the current store under this file's id. Does nothing while
	 * frozen, so the frozen instance cannot roll over the good copies.
	 */
	public static void backupNow(MinecraftServer server) {
		if (server == null) return;
		// May open the store if this is the first access.
		EconomyStore store = get(server);
		Session current = session;
		// Identity check: a frozen instance must never overwrite the backups of the real store.
		if (current != null && current.frozen == store) return;
		// Due sweeps run before the snapshot is taken.
		store.goods.sweepIfDue(System.currentTimeMillis());
		SavedDataRecovery.backupNow(server.overworld(), TYPE, store, ID.toString());
	}

	/**
	 * A player's data was erased: purge them from the legacy files too, then
	 * take a fresh backup.
	 */
	public static void afterErasure(MinecraftServer server, UUID player) {
		if (server == null || player == null) return;
		ServerLevel level = server.overworld();
		SavedDataStorage storage = level.getDataStorage();
		eraseLegacy(level, storage, EconomySavedData.TYPE, data -> data.forgetPlayer(player));
		eraseLegacy(level, storage, MarketSavedData.TYPE, data -> data.forgetPlayer(player));
		eraseLegacy(level, storage, ObligationSavedData.TYPE, data -> data.forgetPlayer(player));
		eraseLegacy(level, storage, ShopOwnershipState.TYPE, data -> data.forgetPlayer(player));
		backupNow(server);
	}

	private static <T extends EconomySection> void eraseLegacy(
			ServerLevel level, SavedDataStorage storage, SavedDataType<T> type, Consumer<T> purge) {
		T old = peek(level, type);
		if (old == null) return;
		// An adopted section is live in this store, so its file is written from there rather than
		// purged separately.
		if (old.owner() != null) {
			// Adopted into this store: rewrite its standalone file from the
			// live section.
			old.rewriteStandaloneFile();
		} else {
			// An empty file is left as is and gets no new backup.
			if (old.isEmpty()) return;
			purge.accept(old);
			old.setDirty();
		}
		SavedDataRecovery.backupNow(level, type, old, type.id().toString());
	}

	/**
	 * Replaces a frozen economy with a fresh one, on an operator's word.
	 * Returns whether there was anything frozen to accept, so a command can
	 * say "nothing to accept" rather than "done".
	 */
	public static synchronized boolean acceptFreshStart(MinecraftServer server) {
		Session current = session;
		// False when there is no session for this server or nothing is frozen.
		if (server == null || current == null || current.server.get() != server
				|| current.frozen == null) return false;
		ServerLevel level = server.overworld();
		SavedDataStorage storage = level.getDataStorage();
		EconomyStore store = current.frozen;
		// The frozen instance goes into storage first, so it is the one saved from now on. Only
		// then is the frozen slot cleared.
		put(level, TYPE, store);
		current.frozen = null;
		EconomyHealth.clear();
		clearLegacy(level, storage);
		// No legacy import. The legacy files were just cleared, and the operator chose a fresh
		// start.
		store.setUp(level, false);
		// Written now, so a later start finds the marker and can tell a lost store from a new
		// world.
		SavedDataRecovery.get(level, EconomyMarker.TYPE, EconomyMarker::new, EconomyMarker.ID.toString())
				.markExists(store.schema);
		NeroEconomyCommon.LOGGER.warn(
				"[NeroEconomy] An operator accepted a fresh start; the economy is running again.");
		return true;
	}

	/** Brings the store up to the current schema, optionally adopting the legacy files. */
	private void setUp(ServerLevel level, boolean importLegacy) {
		if (importLegacy) {
			setUpFrom(
					peek(level, EconomySavedData.TYPE),
					peek(level, MarketSavedData.TYPE),
					peek(level, ObligationSavedData.TYPE),
					peek(level, ShopOwnershipState.TYPE));
		} else {
			setUpFrom(null, null, null, null);
		}
	}

	/**
	 * Adopts the non-empty legacy stores by reference, then measures the
	 * legacy escrow into the ledger, seeds the reserve and stamps the
	 * current schema.
	 */
	void setUpFrom(EconomySavedData oldLedger,
			MarketSavedData oldMarket,
			ObligationSavedData oldObligations,
			ShopOwnershipState oldShopOwners) {
		boolean adopted = false;
		// With all four null, only the supply measure, reserve seed and schema stamp below run.
		if (oldLedger != null || oldMarket != null || oldObligations != null || oldShopOwners != null) {
			// Empty legacy stores are not adopted; the store's own section stays in place.
			if (oldLedger != null && !oldLedger.isEmpty()) {
				this.ledger = adopt(oldLedger);
				adopted = true;
			}
			if (oldMarket != null && !oldMarket.isEmpty()) {
				this.market = adopt(oldMarket);
				adopted = true;
			}
			if (oldObligations != null && !oldObligations.isEmpty()) {
				this.obligations = adopt(oldObligations);
				adopted = true;
			}
			if (oldShopOwners != null && !oldShopOwners.isEmpty()) {
				this.shopOwners = adopt(oldShopOwners);
				adopted = true;
			}
			// Only an adopted market file is drained, and it is left holding a
			// mirror of the vaults and the book.
			if (this.market == oldMarket) {
				// Claims are drained into the vaults before the vaults are mirrored back. Board
				// rows go into the book before the book is mirrored, so each mirror includes what
				// was just moved.
				adoptItemClaims(true);
				market.mirrorVaultInOldFile(this::vaultsAsClaims);
				adoptBoardRows(true);
				market.mirrorBookInOldFile(this::bookAsBoardRows);
			}
		}
		// Runs after adoption, so the escrow owed by adopted sections counts.
		ledger.adoptLegacySupply(escrowObligations());
		ledger.seedReserve(EconomyConfig.RESERVE_INITIAL.get());
		// Stamped last. open only skips setUp once the schema reaches SCHEMA.
		schema = SCHEMA;
		setDirty();
		if (adopted) {
			NeroEconomyCommon.LOGGER.info(
					"[NeroEconomy] Older economy stores were adopted into the combined store; their files are emptied once the new store has been saved and read back.");
		}
	}

	/**
	 * Empties the legacy files once the combined store has been read back,
	 * so they cannot be adopted again later.
	 */
	private static void clearLegacy(ServerLevel level, SavedDataStorage storage) {
		clearLegacy(level, storage, EconomySavedData.TYPE, new EconomySavedData());
		clearLegacy(level, storage, MarketSavedData.TYPE, new MarketSavedData());
		clearLegacy(level, storage, ObligationSavedData.TYPE, new ObligationSavedData());
		clearLegacy(level, storage, ShopOwnershipState.TYPE, new ShopOwnershipState());
	}

	private static <T extends EconomySection> void clearLegacy(
			ServerLevel level, SavedDataStorage storage, SavedDataType<T> type, T empty) {
		T old = peek(level, type);
		// A section adopted into this store is never cleared.
		if (old == null || old.isEmpty() || old.owner() != null) return;
		put(level, type, empty);
		// The empty copy is backed up too, so the backup under the legacy id matches the emptied
		// file.
		SavedDataRecovery.backupNow(level, type, empty, type.id().toString());
	}

	/** Reads a saved file without creating it. */
	private static <T extends SavedData> T peek(ServerLevel level, SavedDataType<T> type) {
		SavedDataStorage storage = level.getDataStorage();
		// Null when the file is not there.
		return storage.get(type);
	}

	private static <T extends SavedData> void put(ServerLevel level, SavedDataType<T> type, T instance) {
		SavedDataCompat.set(level, type, instance);
	}
}

/*
 * Keeps the marketplace's saved section and fronts the shared order book for posting, filling,
 * buying, cancelling and browsing. It stores player-shop listings, non-board hand posts, buy
 * offers loaded from file, queued item returns, per-reason credit claims and recent request ids.
 * Board sells, buy orders and fills go to BookStacks and the owning store's book. Stored listings
 * settle here through Settlement and the currency provider, with goods sent to the inventory or
 * the vault. Searches run expire first, then merge stored rows, gallery sandbox rows and book
 * orders into one sorted list before paging. Every public instance method is synchronized,
 * mutations call setDirty, and two optional suppliers add vault and book rows to each save.
 */
package za.co.weldedor.neroeconomy.market;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedDataType;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.EconomyEvents;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.api.PriceQuote;
import za.co.weldedor.neroeconomy.api.PricingEngine;
import za.co.weldedor.neroeconomy.api.SystemAccountId;
import za.co.weldedor.neroeconomy.book.BookResult;
import za.co.weldedor.neroeconomy.book.BookStacks;
import za.co.weldedor.neroeconomy.book.BuyOrder;
import za.co.weldedor.neroeconomy.book.Fill;
import za.co.weldedor.neroeconomy.book.Placed;
import za.co.weldedor.neroeconomy.book.SellOrder;
import za.co.weldedor.neroeconomy.book.Traded;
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
import za.co.weldedor.neroeconomy.gallery.GallerySandbox;
import za.co.weldedor.neroeconomy.goods.GoodsSource;
import za.co.weldedor.neroeconomy.link.EconomyAlerts;
import za.co.weldedor.neroeconomy.sibling.EconomyEventBus;
import za.co.weldedor.neroeconomy.trade.Trading;
import za.co.weldedor.neroeconomy.vault.VaultStacks;
import za.co.weldedor.nerolandcore.link.LinkAlert;

/** Player listings, buyer-protecting buy offers and claimable item returns. */
public final class MarketSavedData extends EconomySection implements EscrowHolder {
    /**
     * Key under which this section's saved data is registered, in the neroeconomy namespace.
     */
    public static final Identifier ID =
            Identifier.fromNamespaceAndPath("neroeconomy", "market");
    /**
     * The codec is built by codec() on first use, not when the class loads.
     */
    public static final Codec<MarketSavedData> CODEC = Codec.lazyInitialized(MarketSavedData::codec);
    /**
     * A fresh, empty section comes from the no-argument constructor; a saved one is decoded
     * through CODEC and fromRows.
     */
    public static final SavedDataType<MarketSavedData> TYPE =
            new SavedDataType<>(ID, MarketSavedData::new, CODEC, null);

    /** Items that can never enter a board or shop escrow. */
    public static final TagKey<Item> UNTRADEABLE = TagKey.create(Registries.ITEM,
            Identifier.fromNamespaceAndPath("neroeconomy", "untradeable"));
    /**
     * Fixed account id given to sandbox rows and to book orders whose owner is not a player
     * account; see ownerId.
     */
    private static final UUID DEMO_ACCOUNT = new UUID(0L, 0L);
    /**
     * Turns the configured shop idle days into milliseconds, e.g. 3 days is 259,200,000 ms.
     */
    private static final long MILLIS_PER_DAY = 86_400_000L;

    /**
     * Stored sell rows by listing id, kept in insertion order so saves and exports list them as
     * added. Board hand posts go to the book, not here, so this map holds shop rows from
     * replaceShopStock, non-board hand posts and rows decoded from file.
     */
    private final Map<UUID, MarketListing> listings = new LinkedHashMap<>();
    /**
     * Only fromRows fills this map; new buy offers go to the book. Non-sandbox escrow here counts
     * toward escrowObligations and is refunded as a credit claim when the offer expires.
     */
    private final Map<UUID, MarketBuyOffer> buyOffers = new LinkedHashMap<>();
    /** Legacy pending item returns, used only while no owning store exists. */
    private final Map<UUID, List<ItemStack>> legacyItemClaims = new LinkedHashMap<>();
    /** When true the old file's claim rows were already copies of the vault,
     *  so importing them would duplicate the items. */
    private boolean legacyClaimsMirrorVault;

    /** The owned vault, exposed so the legacy claims file mirrors it (dual-write). */
    private Supplier<Map<UUID, List<ItemStack>>> vaultMirror;

    /** Same convention as `legacyClaimsMirrorVault`, for the board rows that the
     *  book imported. */
    private boolean legacyBoardMirrorsBook;

    /** The order book, exposed so the legacy file mirrors the imported board rows. */
    private Supplier<LegacyBoardRows> bookMirror;

    /** Escrowed credits waiting to be collected by their owners. */
    private final CreditClaims creditClaims = new CreditClaims();

    /** Short-lived idempotency history for posts and purchases. */
    private final RequestLedger requests = new RequestLedger();

    /**
     * Goes through the server's EconomyStore, so every caller gets the one section that store
     * owns.
     */
    public static MarketSavedData get(MinecraftServer server) {
        return EconomyStore.get(server).market();
    }

    /** Erase a player's marketplace rows (see `MarketSavedData.forgetPlayer`). */
    public static void eraseFor(MinecraftServer server, UUID player) {
        // A null server or player erases nothing, and afterErasure is not run.
        if (server == null || player == null) return;
        get(server).forgetPlayer(player);
        // Runs only after forgetPlayer has removed the rows and swept the escrow.
        EconomyStore.afterErasure(server, player);
    }

    /** The core clock, read on every call. */
    private static long now() {
        // Read on each call, so expiry checks and request timestamps follow the provider's clock.
        return NeroEconomyCommon.CURRENCY_PROVIDER.now();
    }

    /** True when a stack may enter the marketplace: not denied by the
     *  `#neroeconomy:untradeable` tag and small enough to encode. */
    public static boolean tradeable(ItemStack stack, HolderLookup.Provider registries) {
        // Null or empty stacks and a missing registry context are refused before any encoding
        // work.
        if (stack == null || stack.isEmpty() || registries == null) return false;
        // The encoded NBT size is checked against the configured byte cap together with the tag
        // test; a stack that cannot be encoded reports Integer.MAX_VALUE bytes.
        return MarketLimits.stackAllowed(encodedBytes(stack, registries),
                EconomyConfig.MAX_STACK_DATA_BYTES.get(), stack.is(UNTRADEABLE));
    }

    /** True only for Creative players with admin permission. */
    public static boolean seesDemo(ServerPlayer viewer) {
        // Both checks must pass: a Creative player without admin permission, or an admin outside
        // Creative, does not see sandbox rows.
        return viewer != null && viewer.isCreative()
                && Commands.LEVEL_ADMINS.check(viewer.permissions());
    }

    /** Same deny rule for item ids with no live stack. */
    public static boolean untradeable(Identifier itemId) {
        // An id the registry does not know gives false, so unknown items are not reported as
        // untradeable by this check.
        return BuiltInRegistries.ITEM.get(itemId).map(holder -> holder.is(UNTRADEABLE)).orElse(false);
    }

    /** True when the stack is exactly as its registered item ships: no locally
     *  patched components and full durability. */
    public static boolean pristine(ItemStack stack) {
        // A renamed or enchanted stack has a non-empty components patch and fails, and so does any
        // stack that has taken damage.
        return stack != null && !stack.isEmpty()
                && stack.getComponentsPatch().isEmpty()
                && !stack.isDamaged();
    }

    /**
     * Measures the stack as the bytes NbtIo would write, without keeping them; any failure is
     * reported as Integer.MAX_VALUE so the size check sees the largest possible size.
     */
    private static int encodedBytes(ItemStack stack, HolderLookup.Provider registries) {
        try {
            // Registry-aware NBT ops are used so registry-backed components encode as they would
            // when saved.
            Tag tag = ItemStack.CODEC.encodeStart(
                    registries.createSerializationContext(NbtOps.INSTANCE), stack)
                    .result().orElse(null);
            // An encoding that returns an error result gives no tag and is treated as oversized.
            if (tag == null) return Integer.MAX_VALUE;
            ByteCounter counter = new ByteCounter();
            // writeAnyTag writes the tag type and payload through DataOutputStream, and the
            // counter only adds up the length.
            NbtIo.writeAnyTag(tag, new DataOutputStream(counter));
            return counter.count;
        } catch (IOException | RuntimeException unencodable) {
            return Integer.MAX_VALUE;
        }
    }

    /** Counts bytes instead of storing them; very large stacks saturate safely. */
    private static final class ByteCounter extends OutputStream {
        /**
         * Running byte total; it stops at Integer.MAX_VALUE and never wraps to a negative value.
         */
        private int count;

        @Override public void write(int value) {
            if (count < Integer.MAX_VALUE) count++;
        }

        @Override public void write(byte[] bytes, int offset, int length) {
            // The sum is done in long and clamped, e.g. a count of 2,147,483,000 plus a 1,000-byte
            // write stays at 2,147,483,647; a negative length adds nothing.
            count = (int) Math.min(Integer.MAX_VALUE, (long) count + Math.max(0, length));
        }
    }

    /**
     * Same checks as postFromHandChecked, returning only the row held by its result, without the
     * refusal reason or the fee.
     */
    public synchronized MarketListing postFromHand(ServerPlayer seller, int quantity,
                                                   long unitPrice, long expiresAt,
                                                   ListingSource source, String location,
                                                   UUID requestId) {
        return postFromHandChecked(seller, quantity, unitPrice, expiresAt, source, location,
                requestId).row();
    }

    /**
     * Move held stock into one listing. A duplicate request is refused before any
     * item leaves the hand.
     */
    public synchronized Posted<MarketListing> postFromHandChecked(
            ServerPlayer seller, int quantity, long unitPrice, long expiresAt,
            ListingSource source, String location, UUID requestId) {
        // A frozen economy refuses before validation, so no request id is used up.
        if (EconomyHealth.frozen()) return Posted.refused(PostResult.FROZEN);
        // Expiry must be strictly after now, and quantity and price must be at least 1; a zero in
        // either is INVALID.
        if (seller == null || quantity < 1 || unitPrice < 1 || expiresAt <= now()
                || source == null || location == null || requestId == null) {
            return Posted.refused(PostResult.INVALID);
        }
        // Board posts become book sell orders, and nothing is stored in listings. The listing
        // returned is only a view built from the placed order.
        if (source == ListingSource.MARKET_BOARD) {
            // Without an owning store there is no book to post into.
            if (owner() == null) return Posted.refused(PostResult.INVALID);
            // BookStacks takes the stock from the hand and handles the request id itself; this
            // path does not call rememberRequest.
            BookStacks.HandSale sale = BookStacks.sellFromHand(
                    seller, quantity, unitPrice, requestId);
            Placed placed = sale.placed();
            if (!placed.ok()) return Posted.refused(postResult(placed.result()));
            // The view uses the book's order id and sale.offered() as its stock, and passes on the
            // listing fee the book charged.
            return Posted.success(new MarketListing(placed.orderId(), seller.getUUID(),
                    source, sale.offered(), unitPrice, expiresAt, location, false, now()),
                    placed.listingFee());
        }
        // The goods-source check runs before the request id is recorded, so a CREATIVE refusal can
        // be retried with the same id.
        if (!GoodsSource.allowed(seller)) return Posted.refused(PostResult.CREATIVE);
        // The id is recorded before the hand is checked, so a later NOT_HOLDING, UNTRADEABLE or
        // OVERSIZED refusal still uses it up and a retry needs a new id.
        if (!rememberRequest(seller.getUUID(), requestId)) {
            return Posted.refused(PostResult.STALE_REQUEST);
        }
        // The main-hand stack is the live inventory object, so shrinking it below removes the
        // items from the player.
        ItemStack held = seller.getMainHandItem();
        if (held.isEmpty() || held.getCount() < quantity) {
            return Posted.refused(PostResult.NOT_HOLDING);
        }
        // The escrow is a separate stack of exactly quantity items, checked for tradeability
        // before the hand changes.
        ItemStack escrow = held.copyWithCount(quantity);
        if (!tradeable(escrow, seller.registryAccess())) {
            // A stack with the deny tag reports UNTRADEABLE; any other rejection here is the size
            // limit and reports OVERSIZED.
            return Posted.refused(escrow.is(UNTRADEABLE)
                    ? PostResult.UNTRADEABLE : PostResult.OVERSIZED);
        }

        // freshId avoids ids already used by stored listings or buy offers.
        UUID id = freshId();
        MarketListing listing = new MarketListing(id, seller.getUUID(), source, escrow,
                unitPrice, expiresAt, location, false, now());
        listings.put(id, listing);
        // The hand shrinks only after the listing is stored, so the quantity moves from the player
        // to the listing; these posts charge no fee, so the success reports 0.
        held.shrink(quantity);
        setDirty();
        return Posted.success(listing, 0L);
    }

    /**
     * Same checks as postBuyOfferChecked, returning only the row held by its result.
     */
    public synchronized MarketBuyOffer postBuyOffer(ServerPlayer buyer, Identifier itemId,
                                                    int quantity, long unitPrice,
                                                    long expiresAt, UUID requestId) {
        return postBuyOfferChecked(buyer, itemId, quantity, unitPrice, expiresAt,
                requestId).row();
    }

    /** Place a standing buy order through the book. */
    public synchronized Posted<MarketBuyOffer> postBuyOfferChecked(
            ServerPlayer buyer, Identifier itemId, int quantity, long unitPrice,
            long expiresAt, UUID requestId) {
        if (EconomyHealth.frozen()) return Posted.refused(PostResult.FROZEN);
        // Every buy offer needs an owning store, since the book holds the order and its escrow.
        if (buyer == null || itemId == null || quantity < 1 || unitPrice < 1
                || expiresAt <= now() || requestId == null || owner() == null) {
            return Posted.refused(PostResult.INVALID);
        }
        // The item is passed to the book as its string form, together with the live player and the
        // request id.
        Placed placed = BookStacks.buyOrder(buyer.level().getServer(),
                buyer.getUUID(), buyer, itemId.toString(),
                quantity, unitPrice, requestId);
        if (!placed.ok()) return Posted.refused(postResult(placed.result()));
        // The view's escrow is the unit price times the quantity left standing after placement,
        // e.g. 40 rested at 5 gives 200; the book's listing fee is reported separately.
        return Posted.success(new MarketBuyOffer(placed.orderId(), buyer.getUUID(),
                        itemId, placed.rested(), unitPrice, unitPrice * placed.rested(),
                        expiresAt), placed.listingFee());
    }

    /** Sell items from the seller's hand into one standing offer. */
    public synchronized FillResult fillBuyOffer(ServerPlayer seller, UUID offerId,
                                                int quantity, UUID requestId) {
        // Same checks as fillBuyOfferOutcome, returning only its result code.
        return fillBuyOfferOutcome(seller, offerId, quantity, requestId).result();
    }

    /** Fill a standing offer from the seller's hand through the book. */
    public synchronized FillOutcome fillBuyOfferOutcome(ServerPlayer seller,
                                                        UUID offerId, int quantity,
                                                        UUID requestId) {
        if (EconomyHealth.frozen()) return FillOutcome.refused(FillResult.FROZEN);
        if (seller == null || offerId == null || quantity < 1
                || requestId == null || owner() == null) {
            return FillOutcome.refused(FillResult.INVALID);
        }
        // BookStacks takes the items from the seller's hand, matches them against the offer,
        // settles payment and checks the request id.
        Traded traded = BookStacks.fillFromHand(seller, offerId, quantity, requestId);
        if (!traded.ok()) return FillOutcome.refused(fillResult(traded.result()));
        Fill fill = traded.fill();
        // Base, fee and the seller's share are taken from the book's fill as they are, not worked
        // out again here.
        return new FillOutcome(FillResult.SUCCESS, fill.base(),
                fill.fee(), fill.sellerReceives());
    }

    /**
     * Turns a book outcome into a post result; any outcome without a match here, such as
     * NOT_FOUND, becomes INVALID.
     */
    private static PostResult postResult(BookResult result) {
        return switch (result) {
            case OK -> PostResult.SUCCESS;
            case STALE_REQUEST -> PostResult.STALE_REQUEST;
            case LIMIT_REACHED -> PostResult.LIMIT_REACHED;
            case NOT_HOLDING -> PostResult.NOT_HOLDING;
            case UNKNOWN_ITEM -> PostResult.UNKNOWN_ITEM;
            case UNTRADEABLE -> PostResult.UNTRADEABLE;
            case OVERSIZED -> PostResult.OVERSIZED;
            case INSUFFICIENT_FUNDS -> PostResult.INSUFFICIENT_FUNDS;
            case FUNDS_LOCKED -> PostResult.FUNDS_LOCKED;
            case FEE_UNPAID -> PostResult.FEE_UNPAID;
            case STORAGE_FULL -> PostResult.STORAGE_FULL;
            case PAYOUT_BLOCKED -> PostResult.PAYOUT_BLOCKED;
            case CREATIVE -> PostResult.CREATIVE;
            case FROZEN -> PostResult.FROZEN;
            case MARKET_CLOSED -> PostResult.MARKET_CLOSED;
            default -> PostResult.INVALID;
        };
    }

    /**
     * NOT_HOLDING and NOT_ENOUGH both report NOT_ENOUGH, OWN_ORDER becomes OWN_OFFER, and any
     * other outcome becomes INVALID.
     */
    private static FillResult fillResult(BookResult result) {
        return switch (result) {
            case OK -> FillResult.SUCCESS;
            case STALE_REQUEST -> FillResult.STALE_REQUEST;
            case NOT_HOLDING, NOT_ENOUGH -> FillResult.NOT_ENOUGH;
            case UNTRADEABLE -> FillResult.UNTRADEABLE;
            case PAYOUT_BLOCKED -> FillResult.PAYOUT_BLOCKED;
            case CREATIVE -> FillResult.CREATIVE;
            case FROZEN -> FillResult.FROZEN;
            case MARKET_CLOSED -> FillResult.MARKET_CLOSED;
            case NOT_FOUND -> FillResult.NOT_FOUND;
            case OWN_ORDER -> FillResult.OWN_OFFER;
            case WRONG_ITEM -> FillResult.WRONG_ITEM;
            case MODIFIED_ITEM -> FillResult.MODIFIED_ITEM;
            default -> FillResult.INVALID;
        };
    }

    /** Map the shared book outcome to the older marketplace command contract. */
    private static PurchaseResult purchaseResult(BookResult result, boolean live) {
        // STORAGE_FULL depends on live: a live buyer's inventory is full, otherwise the claim
        // vault is. The book's INVALID is reported as INVALID_QUANTITY, and any outcome not listed
        // becomes INTERNAL_ERROR.
        return switch (result) {
            case OK -> PurchaseResult.SUCCESS;
            case STALE_REQUEST -> PurchaseResult.STALE_REQUEST;
            case INSUFFICIENT_FUNDS -> PurchaseResult.INSUFFICIENT_FUNDS;
            case FUNDS_LOCKED -> PurchaseResult.FUNDS_LOCKED;
            case STORAGE_FULL -> live
                    ? PurchaseResult.INVENTORY_FULL : PurchaseResult.CLAIMS_FULL;
            case FROZEN -> PurchaseResult.FROZEN;
            case MARKET_CLOSED -> PurchaseResult.MARKET_CLOSED;
            case NOT_FOUND -> PurchaseResult.NOT_FOUND;
            case OWN_ORDER -> PurchaseResult.OWN_LISTING;
            case OUT_OF_STOCK -> PurchaseResult.OUT_OF_STOCK;
            case PRICE_MOVED -> PurchaseResult.PRICE_MOVED;
            case INVALID -> PurchaseResult.INVALID_QUANTITY;
            default -> PurchaseResult.INTERNAL_ERROR;
        };
    }

    /** Browse standing buy offers with the catalogue's search, page and limit rules. */
    public synchronized List<MarketBuyOffer> searchBuyOffers(String query, int page,
                                                             int pageSize, long now) {
        // Sandbox demand is left out by default.
        return searchBuyOffers(query, page, pageSize, now, false);
    }

    /**
     * Browse standing offers, optionally including server-scope sandbox demand.
     */
    public synchronized List<MarketBuyOffer> searchBuyOffers(String query, int page,
                                                             int pageSize, long now,
                                                             boolean includeDemo) {
        // Runs expire first so lapsed offers are refunded and removed before the list is built.
        expire(now);
        // The query is lowercased and trimmed, so " Diamond " matches minecraft:diamond.
        String needle = needle(query);
        // MarketLimits bounds the page size and turns the page number into the count of rows to
        // skip.
        int size = MarketLimits.pageSize(pageSize);
        // Paging happens only after the whole merged list is sorted, so pages line up across the
        // different sources.
        return wanted(needle, now, includeDemo).stream()
                .skip(MarketLimits.pageOffset(page, size))
                .limit(size)
                .toList();
    }

    /** Count all matching standing orders before applying a menu page. */
    public synchronized int searchBuyOfferCount(String query, long now) {
        return searchBuyOfferCount(query, now, false);
    }

    public synchronized int searchBuyOfferCount(String query, long now, boolean includeDemo) {
        expire(now);
        // Counts the same merged list that a page would be cut from.
        return wanted(needle(query), now, includeDemo).size();
    }

    /**
     * When visible, adds stored sandbox offers and gallery demand rows, then always adds the
     * book's matching buy orders. Non-sandbox rows in buyOffers are never listed here.
     */
    private List<MarketBuyOffer> wanted(String needle, long now, boolean visible) {
        List<MarketBuyOffer> rows = new ArrayList<>();
        EconomyStore store = owner();
        if (visible) {
            for (MarketBuyOffer value : buyOffers.values()) {
                if (value.demo() && matches(value.itemId(), needle)) rows.add(value);
            }
            if (store != null) {
                // The false flag asks the gallery for rows shown as buy offers; offered passes
                // true for the sell side.
                for (GallerySandbox.Row row : store.gallery().rows(false, needle)) {
                    MarketBuyOffer view = sampleOfferView(row);
                    if (view != null) rows.add(view);
                }
            }
        }
        if (store != null) {
            // The book applies the item filter and the current time itself; each order is turned
            // into a view.
            for (BuyOrder order : store.book().buysMatching(item -> matches(item, needle), now)) {
                MarketBuyOffer view = offerView(order);
                if (view != null) rows.add(view);
            }
        }
        // Sorting is by item id only. List.sort is stable, so rows for one item keep the order
        // they were added: stored sandbox, gallery, then book.
        rows.sort(Comparator.comparing(offer -> offer.itemId().toString()));
        return rows;
    }

    /** Read-compatible DTO view over one item-keyed standing order. */
    private static MarketBuyOffer offerView(BuyOrder order) {
        // An item string that does not parse gives null, and callers drop the row.
        Identifier item = Identifier.tryParse(order.item());
        // Owners that are not player accounts become DEMO_ACCOUNT in the view.
        return item == null ? null : new MarketBuyOffer(order.id(),
                ownerId(order.owner()), item, order.remaining(),
                order.unitPrice(), order.escrow(), order.expiresAt());
    }

    /** Build a DTO view for one book sell order. */
    private static MarketListing listingView(EconomyStore store, SellOrder order) {
        // The view shows the lot's current stack; an empty stack means there is nothing to show,
        // and the result is null.
        ItemStack stock = store.goods().stackOf(order.lot());
        // Expiry is kept at 1 or more and the location is empty; false and 0 mark a non-sandbox
        // row with no activity time.
        return stock.isEmpty() ? null : new MarketListing(order.id(), ownerId(order.owner()),
                ListingSource.MARKET_BOARD, stock, order.unitPrice(),
                Math.max(1L, order.expiresAt()), "", false, 0L);
    }

    private static UUID ownerId(AccountId account) {
        // Player accounts give their player id; any other account gives DEMO_ACCOUNT.
        return account instanceof PlayerAccountId player ? player.playerId() : DEMO_ACCOUNT;
    }

    /**
     * Plain substring test on the lowercased id; an empty needle matches every item.
     */
    private static boolean matches(String itemId, String needle) {
        return needle.isEmpty() || itemId.toLowerCase(Locale.ROOT).contains(needle);
    }

    private static String needle(String query) {
        // Null becomes the empty needle, which matches everything.
        return query == null ? "" : query.toLowerCase(Locale.ROOT).trim();
    }

    private static boolean matches(Identifier itemId, String needle) {
        return needle.isEmpty()
                || itemId.toString().toLowerCase(Locale.ROOT).contains(needle);
    }

    /**
     * Mirror a shop's settings and remaining stock into the marketplace rather
     * than persisting a second merchant ledger.
     */
    public synchronized ItemStack replaceShopStock(UUID listingId, UUID owner, ItemStack next,
                                                   long unitPrice, String location, boolean demo) {
        // A bad argument or a frozen economy returns EMPTY and leaves the stored row as it is, so
        // the caller keeps its stock.
        if (listingId == null || owner == null || next == null || unitPrice < 1 || location == null
                || EconomyHealth.frozen()) {
            return ItemStack.EMPTY;
        }
        MarketListing old = listings.get(listingId);
        // No stored row and no new stock: there is nothing to remove or add.
        if (old == null && next.isEmpty()) return ItemStack.EMPTY;
        // When price, sandbox flag, owner and stack (item, count and components) all match,
        // nothing is rewritten, so the activity time and dirty flag stay as they are.
        if (old != null && old.baseUnitPrice() == unitPrice && old.demo() == demo
                && old.seller().equals(owner)
                && ItemStack.matches(old.stock(), next)) return ItemStack.EMPTY;
        // The old row is always removed first, so an empty next deletes the listing.
        listings.remove(listingId);
        if (!next.isEmpty()) {
            // Shop rows use Long.MAX_VALUE as their expiry, so only idle expiry in expire can end
            // them by time. Storing next.copy() keeps later changes to the caller's stack out of
            // the listing.
            listings.put(listingId, new MarketListing(listingId, owner,
                    ListingSource.PLAYER_SHOP, next.copy(),
                    unitPrice, Long.MAX_VALUE, location, demo, now()));
        }
        setDirty();
        // Returns a copy of the previous stock so the caller can reconcile it with its own; EMPTY
        // when there was no previous row.
        return old == null ? ItemStack.EMPTY : old.stock().copy();
    }

    /** Customer or owner interaction resets the automatic-idle clock. */
    public synchronized void touchShop(UUID listingId) {
        MarketListing listing = listings.get(listingId);
        // Only shop rows have an idle clock; unknown ids and other sources are ignored.
        if (listing == null || listing.source() != ListingSource.PLAYER_SHOP) return;
        listings.put(listingId, listing.withActivity(now()));
        setDirty();
    }

    public synchronized MarketListing listing(UUID id) {
        MarketListing value = listings.get(id);
        // A stored row comes back as a new record with the same fields.
        if (value != null) return copy(value);
        EconomyStore store = owner();
        // Ids not stored here fall back to a view of the book's sell order, or null when neither
        // has the id or no store exists.
        SellOrder order = store == null ? null : store.book().sell(id);
        return order == null ? null : listingView(store, order);
    }

    public synchronized MarketBuyOffer buyOffer(UUID id) {
        // Stored rows win; otherwise the book's buy order is turned into a view.
        if (id == null) return null;
        MarketBuyOffer value = buyOffers.get(id);
        if (value != null) return value;
        EconomyStore store = owner();
        BuyOrder order = store == null ? null : store.book().buy(id);
        return order == null ? null : offerView(order);
    }

    /** Browse the active marketplace with the catalogue's bounded search rules. */
    public synchronized List<MarketListing> search(String query, int page, int pageSize, long now) {
        return search(query, page, pageSize, now, false);
    }

    /**
     * Browse the marketplace, optionally including the Demo sandbox.
     */
    public synchronized List<MarketListing> search(String query, int page, int pageSize,
                                                   long now, boolean visible) {
        // Runs expire, then pages the merged sell list; book orders are turned into stacks only
        // for rows on the requested page.
        expire(now);
        String needle = needle(query);
        int size = MarketLimits.pageSize(pageSize);
        long offset = MarketLimits.pageOffset(page, size);
        // Sorting and filtering see every row, but page resolves only the slice that is shown.
        return page(offered(needle, now, visible), offset, size);
    }

    /** Count active listings matching the same market search used by the UI. */
    public synchronized int searchCount(String query, long now) {
        return searchCount(query, now, false);
    }

    /** Count matches under the same sandbox-visibility rule used by `search`. */
    public synchronized int searchCount(String query, long now, boolean visible) {
        expire(now);
        String needle = needle(query);
        return offered(needle, now, visible).size();
    }

    /** Both halves of the Market tab drawn from one expiry pass, so pagination
     *  and totals describe the same rows. */
    public record SearchPage(List<MarketListing> listings,
                             List<MarketBuyOffer> buyOffers,
                             int listingTotal, int buyOfferTotal) {}

    public synchronized SearchPage searchPage(String query, int page, int pageSize, long now,
                                              boolean includeDemo, boolean includeBuyOffers) {
        // One expire call and one needle serve both lists.
        expire(now);
        String needle = needle(query);
        int size = MarketLimits.pageSize(pageSize);
        long offset = MarketLimits.pageOffset(page, size);
        List<Offered> sells = offered(needle, now, includeDemo);
        // When includeBuyOffers is false the buy side is empty and its total is 0.
        List<MarketBuyOffer> buys = !includeBuyOffers ? List.of()
                : wanted(needle, now, includeDemo);
        // Both lists use the same offset and size, so page 2 with size 10 skips 10 rows on each
        // side.
        return new SearchPage(page(sells, offset, size),
                buys.stream().skip(offset).limit(size).toList(),
                sells.size(), buys.size());
    }

    /** One standing sell at `price` — a stored listing (`listing`) or a book
     *  sell order (`order`, `listing` null). Exactly one is non-null. */
    private record Offered(String item, long price, long sequence,
                           MarketListing listing, SellOrder order) {}

    /** A standing sell plus the account it belongs to, so the caller can hide
     *  a seller's offers. */
    public record OfferedRow(MarketListing listing, boolean shop, AccountId seller) {}

    /** One merged page of standing sells plus the total before paging. */
    public record OfferedPage(List<OfferedRow> rows, int total) {}

    /** Browse offered stock across every venue: board listings and player shops
     *  (`search`) plus book sell orders, optionally narrowed by `sellers`. */
    public synchronized OfferedPage searchOffered(String query, int page, int pageSize,
                                                  long now, boolean visible,
                                                  Predicate<AccountId> sellers) {
        // The seller filter runs before paging, so the total counts only rows the predicate keeps;
        // a null predicate keeps them all.
        expire(now);
        int size = MarketLimits.pageSize(pageSize);
        long offset = MarketLimits.pageOffset(page, size);
        List<Offered> rows = new ArrayList<>();
        for (Offered row : offered(needle(query), now, visible)) {
            // sellerOf is built for each row just for the test.
            if (sellers == null || sellers.test(sellerOf(row))) rows.add(row);
        }
        EconomyStore store = owner();
        List<OfferedRow> out = new ArrayList<>(size);
        // Walks from the offset until the page is full; a book row whose lot now shows nothing
        // gives a null view and is skipped, so a page can hold fewer than size rows even when more
        // remain.
        for (long index = offset; index < rows.size() && out.size() < size; index++) {
            Offered row = rows.get((int) index);
            MarketListing view = row.listing() != null
                    ? copy(row.listing()) : listingView(store, row.order());
            // shop is true only for stored PLAYER_SHOP rows; book orders and sandbox views report
            // false.
            if (view != null) out.add(new OfferedRow(view,
                    row.listing() != null && row.listing().source() == ListingSource.PLAYER_SHOP,
                    sellerOf(row)));
        }
        return new OfferedPage(out, rows.size());
    }

    private static AccountId sellerOf(Offered row) {
        // Stored and sandbox rows are always given a player account built from their seller id,
        // including sandbox views whose seller is DEMO_ACCOUNT; book rows keep their order's
        // account.
        return row.listing() != null
                ? new PlayerAccountId(row.listing().seller()) : row.order().owner();
    }

    /** Every viewer-eligible standing sell: stored `listings`, sandbox rows when
     *  visible, plus book sell orders whose lot is still showable. */
    private List<Offered> offered(String needle, long now, boolean visible) {
        // Stored and sandbox rows use sequence 0; book rows use the order's own sequence as the
        // last tie-breaker.
        List<Offered> rows = new ArrayList<>();
        for (MarketListing row : listings.values()) {
            // Rows with no stock left are skipped, and sandbox rows appear only when visible.
            if (row.availableQuantity() > 0 && (visible || !row.demo())
                    && matches(row.itemId(), needle)) {
                rows.add(new Offered(row.itemId().toString(), row.baseUnitPrice(), 0L,
                        row, null));
            }
        }
        EconomyStore store = owner();
        if (visible && store != null) {
            // Gallery supply rows become sandbox views; ids the registry does not know are dropped
            // by sampleListingView.
            for (GallerySandbox.Row row : store.gallery().rows(true, needle)) {
                MarketListing view = sampleListingView(row);
                if (view != null) rows.add(new Offered(view.itemId().toString(),
                        view.baseUnitPrice(), 0L, view, null));
            }
        }
        if (store != null) {
            var goods = store.goods();
            for (SellOrder order : store.book().sellsMatching(
                    item -> matches(item, needle), now)) {
                // Lots that are not showable keep their order rows but never list.
                if (goods.showable(order.lot())) rows.add(new Offered(order.item(),
                        order.unitPrice(), order.sequence(), null, order));
            }
        }
        // Sorted by item id string, then lowest price, then sequence; e.g. two diamond rows at 12
        // and 9 put the 9 first.
        rows.sort(Comparator.comparing(Offered::item)
                .thenComparingLong(Offered::price)
                .thenComparingLong(Offered::sequence));
        return rows;
    }

    private List<MarketListing> page(List<Offered> rows, long offset, int size) {
        // Book sell orders resolve their live lot stack here.
        EconomyStore store = owner();
        List<MarketListing> out = new ArrayList<>(size);
        // Same walk as in searchOffered: a book row with nothing to show is skipped and the next
        // row fills its place.
        for (long index = offset; index < rows.size() && out.size() < size; index++) {
            Offered row = rows.get((int) index);
            MarketListing view = row.listing() != null
                    ? copy(row.listing()) : listingView(store, row.order());
            if (view != null) out.add(view);
        }
        return out;
    }

    /** The per-unit price this buyer would currently pay. */
    public static long buyerUnitPrice(MarketListing listing, UUID buyer) {
        // Settlement combines the base price, this buyer's quote, the Reserve's balance and the
        // fee percent into the unit price shown to the buyer.
        return Settlement.buyerUnitPrice(listing.baseUnitPrice(),
                PricingEngine.quote(listing, buyer).unitPrice(),
                NeroEconomyCommon.CURRENCY_PROVIDER.systemBalance(SystemAccountId.RESERVE),
                EconomyConfig.MARKET_FEE_PERCENT.get());
    }

    /** Charge the current pricing quote and deliver to inventory or the vault. */
    public synchronized PurchaseResult purchase(ServerPlayer buyer, UUID listingId,
                                                int quantity, long quotedUnitPrice,
                                                UUID requestId) {
        // With no expected item, the purchase does not check that the listing still holds the item
        // the buyer saw.
        return purchase(buyer, listingId, quantity, quotedUnitPrice, requestId, null);
    }

    public synchronized PurchaseResult purchase(ServerPlayer buyer, UUID listingId,
                                                int quantity, long quotedUnitPrice,
                                                UUID requestId, Identifier expectedItem) {
        return purchaseOutcome(buyer, listingId, quantity, quotedUnitPrice,
                requestId, expectedItem).result();
    }

    /** Same purchase transaction as `purchase`, retaining post-transaction costs. */
    public synchronized PurchaseOutcome purchaseOutcome(ServerPlayer buyer,
                                                        UUID listingId, int quantity,
                                                        long quotedUnitPrice,
                                                        UUID requestId,
                                                        Identifier expectedItem) {
        // A missing buyer is reported as INVALID_QUANTITY, the result used for bad arguments here.
        if (buyer == null) {
            return PurchaseOutcome.refused(PurchaseResult.INVALID_QUANTITY);
        }
        // The live player allows delivery to the inventory; the server argument is null because
        // the sold-out alert then takes the server from the player.
        return settlePurchase(buyer.getUUID(), buyer, null, listingId, quantity,
                quotedUnitPrice, requestId, expectedItem);
    }

    /** Purchase for a buyer with no live player: items are delivered to the vault. */
    public synchronized PurchaseResult purchaseToClaim(MinecraftServer server, UUID buyer,
                                                       UUID listingId, int quantity,
                                                       long quotedUnitPrice,
                                                       UUID requestId) {
        return purchaseToClaimOutcome(server, buyer, listingId, quantity,
                quotedUnitPrice, requestId).result();
    }

    public synchronized PurchaseOutcome purchaseToClaimOutcome(MinecraftServer server,
                                                               UUID buyer,
                                                               UUID listingId,
                                                               int quantity,
                                                               long quotedUnitPrice,
                                                               UUID requestId) {
        if (buyer == null) return PurchaseOutcome.refused(PurchaseResult.INVALID_QUANTITY);
        // There is no live player, so goods always go to the vault and the sold-out alert uses the
        // given server; no expected item is checked.
        return settlePurchase(buyer, null, server, listingId, quantity,
                quotedUnitPrice, requestId, null);
    }

    /**
     * Shared settlement for live and offline buyers. Checks run in order: freeze, market hours,
     * arguments, request id, book order or stored row, item, ownership, stock, price, then space;
     * money moves only after all of them pass.
     */
    private PurchaseOutcome settlePurchase(UUID buyerId, ServerPlayer live,
                                           MinecraftServer server, UUID listingId,
                                           int quantity, long quotedUnitPrice,
                                           UUID requestId, Identifier expectedItem) {
        if (EconomyHealth.frozen()) return PurchaseOutcome.refused(PurchaseResult.FROZEN);
        // Among the methods shown here, only purchases check market hours.
        if (marketClosed()) return PurchaseOutcome.refused(PurchaseResult.MARKET_CLOSED);
        if (listingId == null || requestId == null || quantity < 1) {
            return PurchaseOutcome.refused(PurchaseResult.INVALID_QUANTITY);
        }
        // The request id is recorded before the listing is looked up, so a repeat of a settled
        // purchase is refused as STALE_REQUEST instead of buying twice; a later refusal still uses
        // the id up.
        if (!rememberRequest(buyerId, requestId)) {
            return PurchaseOutcome.refused(PurchaseResult.STALE_REQUEST);
        }
        // Book sell orders settle entirely inside the book's accounting; any other
        // unknown id falls through to the not-found refusal below.
        MarketListing listing = listings.get(listingId);
        // purchaseFromBook returns null only when the book has no sell order with this id, so the
        // check below reports NOT_FOUND.
        if (listing == null) {
            PurchaseOutcome fromBook = purchaseFromBook(
                    buyerId, live, listingId, quantity, quotedUnitPrice, expectedItem);
            if (fromBook != null) return fromBook;
        }
        // Sandbox rows can be seen but never bought, and rows past their expiry are refused even
        // before expire has removed them.
        if (listing == null || listing.demo() || listing.expiresAt() <= now()) {
            return PurchaseOutcome.refused(PurchaseResult.NOT_FOUND);
        }
        if (expectedItem != null && !listing.itemId().equals(expectedItem)) {
            // The listing must still be the item the buyer saw.
            return PurchaseOutcome.refused(PurchaseResult.ITEM_CHANGED);
        }
        // A seller cannot buy their own listing.
        if (listing.seller().equals(buyerId)) {
            return PurchaseOutcome.refused(PurchaseResult.OWN_LISTING);
        }
        // availableQuantity must cover the whole request; partial fills are not made.
        if (listing.availableQuantity() < quantity) {
            return PurchaseOutcome.refused(PurchaseResult.OUT_OF_STOCK);
        }

        // The buyer's quote can differ from the base price; cappedUnitPrice limits it using the
        // base and the fee percent.
        PriceQuote execution = PricingEngine.quote(listing, buyerId);
        long unit = Settlement.cappedUnitPrice(listing.baseUnitPrice(),
                execution.unitPrice(), EconomyConfig.MARKET_FEE_PERCENT.get());
        // The price the buyer agreed to must still cover the execution price, so a rise between
        // viewing and buying refuses with PRICE_MOVED.
        if (!PricingEngine.executionPriceWithinQuote(quotedUnitPrice, unit)) {
            return PurchaseOutcome.refused(PurchaseResult.PRICE_MOVED);
        }
        long total;
        long base;
        try {
            // multiplyExact throws instead of wrapping, e.g. a unit of 2^62 times 4 overflows and
            // the purchase is refused.
            total = Math.multiplyExact(unit, (long) quantity);
            base = Math.multiplyExact(listing.baseUnitPrice(), (long) quantity);
        } catch (ArithmeticException overflow) {
            // Never wrap the total charge.
            return PurchaseOutcome.refused(PurchaseResult.INVALID_QUANTITY);
        }
        // The goods are copied out before any money moves; the stored stack is changed only after
        // settlement succeeds.
        ItemStack goods = listing.stock().copyWithCount(quantity);
        // The inventory is used only for a live buyer whose inventory takes the whole stack;
        // otherwise the vault must accept it, or the purchase stops before any charge.
        boolean toInventory = live != null && VaultStacks.fits(live, goods);
        if (!toInventory && !vaultCanAccept(buyerId, goods)) {
            return PurchaseOutcome.refused(
                    live != null ? PurchaseResult.INVENTORY_FULL : PurchaseResult.CLAIMS_FULL);
        }

        // Board sellers are paid through a credit claim; shop sellers are paid inside the ledger
        // plan itself.
        boolean board = listing.source() == ListingSource.MARKET_BOARD;
        // Fee and proceeds are worked out from the base price, not from the possibly discounted
        // total the buyer pays.
        Settlement.Sale sale = Settlement.sale(base, EconomyConfig.MARKET_FEE_PERCENT.get());
        long fee = sale.fee();
        long proceeds = sale.proceeds();
        // The seller's claim room is checked before any charge, so a claim that would not fit
        // refuses the whole purchase.
        if (board && proceeds > 0 && !creditClaims.canAccept(listing.seller(), proceeds)) {
            return PurchaseOutcome.refused(PurchaseResult.INTERNAL_ERROR);
        }
        // One invoice moves buyer, seller claim and fee. When the Reserve cannot
        // cover a discount, the purchase is retried at the seller's full list
        // price; a quote below that full price stays refused. Shop proceeds never
        // enter the board claim queue.
        LedgerResult settled = NeroEconomyCommon.CURRENCY_PROVIDER.execute(
                Settlement.purchase(buyerId, listing.seller(), board, base, total, fee));
        boolean discountSkipped = false;
        // Only a discounted total below base is retried; e.g. base 100 and total 90 with the
        // Reserve short retries at 100, but only if the buyer's quote covers the base unit price.
        if (settled == LedgerResult.RESERVE_SHORT && total < base) {
            if (!PricingEngine.executionPriceWithinQuote(quotedUnitPrice, listing.baseUnitPrice())) {
                return PurchaseOutcome.refused(PurchaseResult.PRICE_MOVED);
            }
            total = base;
            discountSkipped = true;
            settled = NeroEconomyCommon.CURRENCY_PROVIDER.execute(
                    Settlement.purchase(buyerId, listing.seller(), board, base, total, fee));
        }
        // Ledger results other than the three listed all report INTERNAL_ERROR.
        if (!settled.ok()) return PurchaseOutcome.refused(switch (settled) {
            case FROZEN -> PurchaseResult.FROZEN;
            case FUNDS_LOCKED -> PurchaseResult.FUNDS_LOCKED;
            case INSUFFICIENT_FUNDS -> PurchaseResult.INSUFFICIENT_FUNDS;
            default -> PurchaseResult.INTERNAL_ERROR;
        });

        // Board proceeds are booked as a MARKET_PAYOUT claim only after the ledger succeeds; if
        // the claim cannot be recorded, bookEscrowed sends the amount to the Reserve.
        if (board) bookEscrowed(listing.seller(), TransactionType.MARKET_PAYOUT, proceeds);
        // Without an owning store, even goods that would fit go through deliverToVault, which
        // queues them in legacyItemClaims.
        if (toInventory && owner() != null) {
            VaultStacks.giveOrDeliver(owner(), live, goods.copy());
        } else {
            deliverToVault(buyerId, goods);
        }
        // remaining is the stock left after the sale, e.g. 64 in stock and 10 bought leaves 54 and
        // a new activity time; exactly 0 removes the row.
        int remaining = listing.availableQuantity() - quantity;
        if (remaining == 0) {
            listings.remove(listingId);
        } else {
            listings.put(listingId,
                    listing.withStock(listing.stock().copyWithCount(remaining)).withActivity(now()));
        }
        setDirty();
        var venue = board ? EconomyEvents.Venue.BOARD : EconomyEvents.Venue.SHOP;
        String soldItem = listing.itemId().toString();
        // The seller's event carries the base unit price; the buyer's event below carries what was
        // actually paid.
        EconomyEventBus.sold(listing.seller(), soldItem, quantity,
                listing.baseUnitPrice(), venue, now());
        // The buyer's unit is the total divided by quantity with integer division, e.g. 95 for 3
        // units records 31.
        EconomyEventBus.bought(buyerId, soldItem, quantity, total / quantity,
                venue, now());
        // A shop that sold its last unit alerts the owner.
        if (remaining == 0 && listing.source() == ListingSource.PLAYER_SHOP) {
            // The server comes from the live player when there is one, otherwise from the server
            // argument.
            EconomyAlerts.raise(live != null ? live.level().getServer() : server,
                    listing.seller(), EconomyAlerts.Kind.SHOP_SOLD_OUT,
                    LinkAlert.Severity.INFO);
        }
        // The last flag reports vault delivery: true whenever the goods did not go to the
        // inventory.
        return new PurchaseOutcome(PurchaseResult.SUCCESS, total, base, fee, proceeds,
                discountSkipped, !toInventory);
    }

    /** Buy from a standing book sell order through the shared book settlement;
     *  `null` means there is no such order. */
    private PurchaseOutcome purchaseFromBook(UUID buyerId, ServerPlayer live, UUID orderId,
                                             int quantity, long quotedUnitPrice,
                                             Identifier expectedItem) {
        EconomyStore store = owner();
        SellOrder order = store == null ? null : store.book().sell(orderId);
        // null tells settlePurchase to go on to the stored-listing checks.
        if (order == null) return null;
        // The order's item string is compared with the string form of the expected item.
        if (expectedItem != null && !order.item().equals(expectedItem.toString())) {
            return PurchaseOutcome.refused(PurchaseResult.ITEM_CHANGED);
        }
        // For book orders, BookStacks runs the checks, payment, fee and delivery; none of the
        // stored-listing checks above apply to them.
        Traded traded = BookStacks.buyFromOrder(
                store, buyerId, live, orderId, quantity, quotedUnitPrice);
        if (!traded.ok()) {
            // live != null makes a STORAGE_FULL outcome report INVENTORY_FULL instead of
            // CLAIMS_FULL.
            return PurchaseOutcome.refused(
                    purchaseResult(traded.result(), live != null));
        }
        Fill fill = traded.fill();
        return new PurchaseOutcome(PurchaseResult.SUCCESS, fill.buyerPaid(), fill.base(),
                fill.fee(), fill.sellerReceives(), fill.discountSkipped(), traded.toVault());
    }

    private void bookEscrowed(UUID player, TransactionType reason, long amount) {
        // Zero or negative amounts book nothing.
        if (amount <= 0) return;
        // The buyer has already been charged by this point, so an amount that cannot be recorded
        // as a claim is sent to the Reserve as an ESCROW_REFUND rather than dropped.
        if (!creditClaims.add(player, reason, amount)) {
            NeroEconomyCommon.LOGGER.warn(
                    "[NeroEconomy] A credit claim could not be recorded; the amount was returned to the Reserve.");
            NeroEconomyCommon.CURRENCY_PROVIDER.execute(
                    Settlement.escrowToReserve(amount, TransactionType.ESCROW_REFUND));
        }
    }

    /** Collect the player's pending vault items. */
    public synchronized int collectItems(ServerPlayer player) {
        // A null player collects nothing and returns 0.
        return player == null ? 0 : VaultStacks.collect(owner(), player);
    }

    private void deliverToVault(UUID player, ItemStack stack) {
        // Null or empty input delivers nothing. With a store the vault takes the stack; without
        // one a copy is queued in legacyItemClaims.
        if (player == null || stack == null || stack.isEmpty()) return;
        EconomyStore store = owner();
        if (store != null) {
            VaultStacks.deliver(store, player, stack);
        } else {
            legacyItemClaims.computeIfAbsent(player, ignored -> new ArrayList<>())
                    .add(stack.copy());
        }
    }

    /** True when the player's vault has room for the stack — see `deliverToVault`. */
    private boolean vaultCanAccept(UUID player, ItemStack stack) {
        // With no store the queue in legacyItemClaims has no limit, so any non-null player is
        // accepted.
        EconomyStore store = owner();
        return player != null && (store == null
                || VaultStacks.canAccept(store, player, List.of(stack)));
    }

    /** True when any credit was collected. */
    public synchronized boolean collectCredits(UUID player) {
        return collectCreditsTotal(player) > 0;
    }

    /** Collect every credit bucket with its own settlement; returns the amount
     *  collected. Buckets whose settlement fails stay pending. */
    public synchronized long collectCreditsTotal(UUID player) {
        if (player == null || EconomyHealth.frozen()) return 0L;
        long collected = 0L;
        EconomyStore store = owner();
        // Each reason bucket settles as its own ledger plan, so one failure does not block the
        // rest; e.g. buckets of 50 and 30 where the second fails return 50 and leave 30 pending. A
        // frozen economy collects nothing.
        for (var bucket : creditClaims.buckets(player).entrySet()) {
            if (bucket.getValue() <= 0) continue;
            LedgerPlan plan = Settlement.collect(player, bucket.getValue(), bucket.getKey());
            // Uses the store's execute when a store exists, otherwise the currency provider's.
            if (!(store != null ? store.execute(plan)
                    : NeroEconomyCommon.CURRENCY_PROVIDER.execute(plan)).ok()) continue;
            creditClaims.settle(player, bucket.getKey());
            collected += bucket.getValue();
        }
        // Nothing is marked dirty when every bucket failed or none were pending.
        if (collected > 0) setDirty();
        return collected;
    }

    public synchronized long creditClaimTotal(UUID player) {
        return player == null ? 0L : creditClaims.total(player);
    }

    public synchronized boolean addCreditClaim(UUID player, long amount, TransactionType reason) {
        // The section is marked dirty only when CreditClaims accepted the amount.
        if (!creditClaims.add(player, reason, amount)) return false;
        setDirty();
        return true;
    }

    /** Buy-offer escrow plus uncollected credits: the whole obligation base. */
    @Override
    public synchronized long escrowObligations() {
        // Sandbox offers hold no escrow and are skipped; EscrowMath.total combines the amounts.
        long offers = 0L;
        for (MarketBuyOffer offer : buyOffers.values()) {
            if (!offer.demo()) offers = EscrowMath.total(offers, offer.escrow());
        }
        // Only stored buy offers and credit claims are counted here; book orders are not.
        return EscrowMath.total(offers, creditClaims.grandTotal());
    }

    @Override
    public synchronized boolean isEmpty() {
        // Empty only when all five stores hold nothing, including the request history.
        return listings.isEmpty() && buyOffers.isEmpty() && legacyItemClaims.isEmpty()
                && creditClaims.snapshot().isEmpty() && requests.snapshot().isEmpty();
    }

    public synchronized boolean canAcceptCreditClaim(UUID player, long amount) {
        return creditClaims.canAccept(player, amount);
    }

    /** Drain the legacy item-return queue. Claims that mirrored the vault are
     *  dropped instead — importing them would duplicate every item — unless
     *  `evenMirrored` is set. The queue and its flag are cleared either way. */
    public synchronized Map<UUID, List<ItemStack>> drainLegacyItemClaims(boolean evenMirrored) {
        Map<UUID, List<ItemStack>> claims = new LinkedHashMap<>();
        // With the mirror flag set and evenMirrored false, the returned map is empty even though
        // the queue is cleared below.
        if (evenMirrored || !legacyClaimsMirrorVault) {
            legacyItemClaims.forEach((player, stacks) -> claims.put(player, List.copyOf(stacks)));
        }
        // The section is marked dirty whenever the queue held rows, even if they were dropped
        // rather than returned.
        boolean held = !legacyItemClaims.isEmpty();
        legacyItemClaims.clear();
        legacyClaimsMirrorVault = false;
        if (held) setDirty();
        return claims;
    }

    /** Mirror the vault's pending returns into this file's claim rows. */
    public synchronized void mirrorVaultInOldFile(Supplier<Map<UUID, List<ItemStack>>> vaults) {
        // While set, claimRows writes this supplier's map instead of legacyItemClaims, and each
        // save records item_claims_mirror_vault as true.
        this.vaultMirror = vaults;
    }

    /** Board rows loaded from the legacy file. */
    public record LegacyBoardRows(List<MarketListing> listings, List<MarketBuyOffer> buyOffers) {
        /**
         * True when neither list holds a row.
         */
        public boolean isEmpty() { return listings.isEmpty() && buyOffers.isEmpty(); }
    }

    /**
     * Move the non-demo board rows out of this file. Rows that already mirror the
     * book are returned empty unless `evenMirrored` is set; they are removed here
     * either way.
     */
    public synchronized LegacyBoardRows drainLegacyBoardRows(boolean evenMirrored) {
        // Only non-sandbox MARKET_BOARD listings are taken out; shop and sandbox rows stay. Every
        // non-sandbox buy offer is taken out.
        List<MarketListing> sells = new ArrayList<>();
        List<MarketBuyOffer> buys = new ArrayList<>();
        var sellRows = listings.values().iterator();
        while (sellRows.hasNext()) {
            MarketListing listing = sellRows.next();
            if (!listing.demo() && listing.source() == ListingSource.MARKET_BOARD) {
                sells.add(listing);
                sellRows.remove();
            }
        }
        var buyRows = buyOffers.values().iterator();
        while (buyRows.hasNext()) {
            MarketBuyOffer offer = buyRows.next();
            if (offer.demo()) continue;
            buys.add(offer);
            buyRows.remove();
        }
        // The flag is read and cleared together, so a second drain returns its rows as ordinary
        // ones.
        boolean mirrored = legacyBoardMirrorsBook;
        legacyBoardMirrorsBook = false;
        if (!sells.isEmpty() || !buys.isEmpty()) setDirty();
        // Rows are removed from the maps in both cases; only what is returned depends on the
        // flags.
        return mirrored && !evenMirrored
                ? new LegacyBoardRows(List.of(), List.of())
                : new LegacyBoardRows(sells, buys);
    }

    /** Mirror the order book's staged board rows into this file, for the same
     *  reason `mirrorVaultInOldFile` exists. */
    public synchronized void mirrorBookInOldFile(Supplier<LegacyBoardRows> book) {
        // While set, listingRows and buyRows add the supplier's rows to the stored ones on every
        // save, and the save sets board_rows_mirror_book.
        this.bookMirror = book;
    }

    /** Return a shop's escrowed stock through the server-owned vault and remove
     *  its current listing. Missing IDs are ignored so repeated cleanup is safe. */
    public synchronized void releaseShop(UUID listingId) {
        MarketListing listing = listings.get(listingId);
        // Ids for other sources and unknown ids are ignored.
        if (listing == null || listing.source() != ListingSource.PLAYER_SHOP) return;
        listings.remove(listingId);
        // Sandbox stock is not delivered anywhere; the row is just removed.
        if (!listing.demo()) deliverToVault(listing.seller(), listing.stock());
        setDirty();
    }

    /** Release every shop listing at one location, returning its stock to the vault. */
    public synchronized int releaseShopsAt(String location) {
        // Ids are gathered first and released afterwards, because releaseShop removes entries from
        // the map being scanned.
        if (location == null || location.isEmpty()) return 0;
        var stranded = listings.values().stream()
                .filter(row -> row.source() == ListingSource.PLAYER_SHOP
                        && row.location().equals(location))
                .map(MarketListing::listingId)
                .toList();
        stranded.forEach(this::releaseShop);
        return stranded.size();
    }

    /** Locations of every live shop row. */
    public synchronized List<String> shopLocations() {
        // Each location appears once, in the order its first shop row was added.
        return listings.values().stream()
                .filter(row -> row.source() == ListingSource.PLAYER_SHOP)
                .map(MarketListing::location)
                .distinct()
                .toList();
    }

    /** Cancel one book sell order for the caller. Rows still stored in this
     *  file's listings cannot be cancelled here. */
    public synchronized CancelResult cancelBoardListing(UUID listingId, UUID actor) {
        if (EconomyHealth.frozen()) return CancelResult.FROZEN;
        if (listingId == null || actor == null) return CancelResult.NOT_FOUND;
        MarketListing listing = listings.get(listingId);
        // Stored rows are never cancelled here: their seller gets NOT_CANCELLABLE, and anyone else
        // gets the same NOT_FOUND as for an unknown id.
        if (listing != null) return listing.seller().equals(actor)
                ? CancelResult.NOT_CANCELLABLE : CancelResult.NOT_FOUND;
        // Delegate to the book's own cancel validation whenever it owns the id;
        // foreign or unknown ids keep the neutral refusal.
        EconomyStore store = owner();
        // The book's cancel runs only for ids that are its own sell orders.
        if (store == null || store.book().sell(listingId) == null) return CancelResult.NOT_FOUND;
        return store.book().cancel(Trading.env(store), listingId, new PlayerAccountId(actor));
    }

    public synchronized CancelResult cancelBuyOffer(UUID offerId, UUID actor) {
        if (EconomyHealth.frozen()) return CancelResult.FROZEN;
        if (offerId == null || actor == null) return CancelResult.NOT_FOUND;
        EconomyStore store = owner();
        // Only book buy orders can be cancelled; stored rows in buyOffers report NOT_FOUND.
        if (store == null || store.book().buy(offerId) == null) {
            return CancelResult.NOT_FOUND;
        }
        return store.book().cancel(Trading.env(store), offerId, new PlayerAccountId(actor));
    }

    public synchronized List<MarketListing> listingsOf(UUID player) {
        List<MarketListing> out = new ArrayList<>();
        for (MarketListing row : listings.values()) {
            // Sandbox rows are left out, and each stored row is returned as a new record.
            if (!row.demo() && row.seller().equals(player)) out.add(copy(row));
        }
        // Standing book sells, so a seller never loses sight of stock that is for sale.
        EconomyStore store = owner();
        // Book sell orders are added after the stored rows, skipping any whose lot shows no stack.
        if (store != null && player != null) {
            for (SellOrder order : store.book().sellsOf(new PlayerAccountId(player))) {
                MarketListing view = listingView(store, order);
                if (view != null) out.add(view);
            }
        }
        return out;
    }

    public synchronized List<MarketBuyOffer> buyOffersOf(UUID player) {
        List<MarketBuyOffer> out = new ArrayList<>();
        EconomyStore store = owner();
        if (store != null && player != null) {
            // Only the book's buy orders are listed; stored rows in buyOffers are not.
            for (BuyOrder order : store.book().buysOf(new PlayerAccountId(player))) {
                MarketBuyOffer view = offerView(order);
                if (view != null) out.add(view);
            }
        }
        return out;
    }

    private static MarketListing sampleListingView(GallerySandbox.Row row) {
        // An id that does not parse or is not registered gives an empty stack.
        Identifier id = Identifier.tryParse(row.itemId());
        Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        ItemStack stock = item == null ? ItemStack.EMPTY : new ItemStack(item, row.quantity());
        // A zero quantity also gives an empty stack, so the row is dropped.
        if (stock.isEmpty()) return null;
        return new MarketListing(row.id(), DEMO_ACCOUNT, ListingSource.MARKET_BOARD, stock,
                row.unitPrice(), Long.MAX_VALUE, "", true, 0L);
    }

    private static MarketBuyOffer sampleOfferView(GallerySandbox.Row row) {
        Identifier id = Identifier.tryParse(row.itemId());
        // Sandbox demand carries zero escrow and never expires; only an id that does not parse is
        // dropped.
        return id == null ? null : new MarketBuyOffer(row.id(), DEMO_ACCOUNT, id,
                row.quantity(), row.unitPrice(), 0L, Long.MAX_VALUE, true);
    }

    /** Remove every sandbox row. Real escrows and claims are unaffected. */
    public synchronized int clearDemo() {
        // The count removed is the size difference across both maps, e.g. 10 rows before and 7
        // after reports 3.
        int before = listings.size() + buyOffers.size();
        listings.values().removeIf(MarketListing::demo);
        buyOffers.values().removeIf(MarketBuyOffer::demo);
        int removed = before - listings.size() - buyOffers.size();
        if (removed > 0) setDirty();
        return removed;
    }

    public synchronized void expire(long now) {
        // Nothing expires while the economy is frozen.
        if (EconomyHealth.frozen()) return;
        boolean changed = false;
        // Zero or negative idle days turns off idle expiry for shops.
        int idleDays = EconomyConfig.SHOP_LISTING_MAX_IDLE_DAYS.get();
        var listingIterator = listings.entrySet().iterator();
        while (listingIterator.hasNext()) {
            var entry = listingIterator.next();
            MarketListing listing = entry.getValue();
            // Shop rows without a recorded activity start their idle clock at the
            // moment they are first seen.
            if (listing.source() == ListingSource.PLAYER_SHOP
                    && listing.lastActivityAt() <= 0) {
                listing = listing.withActivity(now);
                entry.setValue(listing);
                changed = true;
            }
            // With 7 idle days, a shop last active at t is idle once now - t reaches 604,800,000
            // ms.
            boolean idle = listing.source() == ListingSource.PLAYER_SHOP && idleDays > 0
                    && now - listing.lastActivityAt() >= idleDays * MILLIS_PER_DAY;
            // A row is kept only while its expiry is after now and it is not idle.
            if (listing.expiresAt() > now && !idle) continue;
            // Non-sandbox stock goes back to the seller's vault; sandbox stock is dropped.
            if (!listing.demo()) deliverToVault(listing.seller(), listing.stock());
            listingIterator.remove();
            changed = true;
        }

        var buyIterator = buyOffers.entrySet().iterator();
        while (buyIterator.hasNext()) {
            MarketBuyOffer offer = buyIterator.next().getValue();
            if (offer.expiresAt() > now) continue;
            // EscrowLifecycle.expire gives the amount to refund from the offer's escrow; sandbox
            // offers refund nothing.
            long refund = offer.demo() ? 0L : EscrowLifecycle.expire(offer.escrow());
            // When the refund cannot be recorded as a claim, the offer stays stored and is tried
            // again on the next pass.
            if (refund > 0 && !addCreditClaim(offer.buyer(), refund, TransactionType.ESCROW_REFUND)) {
                continue;
            }
            buyIterator.remove();
            changed = true;
        }
        // Old request ids age out in the same pass, and removing them also marks the section
        // dirty.
        changed |= requests.expire(now);
        if (changed) setDirty();
    }

    /**
     * Remove all marketplace state for one player and sweep their buy-offer escrow
     * and credit claims back through the ledger.
     */
    public synchronized void forgetPlayer(UUID player) {
        if (player == null) return;
        // The sweep total starts from the player's credit claims and adds each non-sandbox offer's
        // escrow, counted before the rows are removed.
        long escrowed = creditClaims.total(player);
        for (MarketBuyOffer offer : buyOffers.values()) {
            if (!offer.demo() && offer.buyer().equals(player)) {
                escrowed = EscrowMath.total(escrowed, offer.escrow());
            }
        }
        // All of the player's listings are removed, shop and sandbox rows included, without
        // delivering their stock.
        boolean changed = listings.entrySet()
                .removeIf(entry -> entry.getValue().seller().equals(player));
        changed |= buyOffers.entrySet()
                .removeIf(entry -> entry.getValue().buyer().equals(player));
        // Each store reports whether it held anything, and any hit marks the section dirty.
        changed |= legacyItemClaims.remove(player) != null;
        changed |= creditClaims.forget(player);
        changed |= requests.forget(player);
        // The erased player's whole obligation is swept in one call.
        EconomySavedData ledger = ledger();
        // Without a ledger there is no sweep, but the rows are still removed.
        if (ledger != null) ledger.sweepErasedEscrow(escrowed);
        if (changed) setDirty();
    }

    /** Reserve a retry nonce; returns true only for the first attempt. */
    public synchronized boolean rememberRequest(UUID player, UUID requestId) {
        // RequestLedger accepts each player and id pair once; a repeat returns false and nothing
        // is marked dirty.
        if (!requests.remember(player, requestId, now())) return false;
        setDirty();
        return true;
    }

    /** Export pending private marketplace state and leave the saved data intact. */
    public synchronized JsonObject exportFor(UUID player) {
        // Covers only what this section stores: listings, buy offers, credit claims and request
        // ids; book orders are not included.
        JsonObject out = new JsonObject();
        JsonArray own = new JsonArray();
        for (MarketListing listing : listings.values()) {
            if (!listing.seller().equals(player)) continue;
            JsonObject row = new JsonObject();
            row.addProperty("id", listing.listingId().toString());
            row.addProperty("item", listing.itemId().toString());
            row.addProperty("count", listing.availableQuantity());
            row.addProperty("unit_price", listing.baseUnitPrice());
            // Shop rows, dated Long.MAX_VALUE, leave out expires_at.
            if (listing.expiresAt() != Long.MAX_VALUE) {
                row.addProperty("expires_at", listing.expiresAt());
            }
            row.addProperty("source", listing.source().name());
            row.addProperty("location", listing.location());
            // Zero means no activity was recorded, so the field is left out.
            if (listing.lastActivityAt() > 0L) {
                row.addProperty("last_activity_at", listing.lastActivityAt());
            }
            if (listing.demo()) row.addProperty("demo", true);
            own.add(row);
        }
        out.add("listings", own);

        JsonArray offers = new JsonArray();
        for (MarketBuyOffer offer : buyOffers.values()) {
            if (!offer.buyer().equals(player)) continue;
            JsonObject row = new JsonObject();
            row.addProperty("id", offer.offerId().toString());
            row.addProperty("item", offer.itemId().toString());
            row.addProperty("remaining", offer.remaining());
            row.addProperty("unit_price", offer.unitPrice());
            row.addProperty("escrow", offer.escrow());
            row.addProperty("expires_at", offer.expiresAt());
            offers.add(row);
        }
        out.add("buy_offers", offers);
        // The overall claim is followed by its split by reason name.
        out.addProperty("credit_claim", creditClaims.total(player));
        JsonObject reasons = new JsonObject();
        creditClaims.buckets(player).forEach((reason, amount) ->
                reasons.addProperty(reason.name(), amount));
        out.add("credit_claim_by_reason", reasons);
        JsonArray recent = new JsonArray();
        // Each remembered request becomes an id and time pair.
        requests.of(player).forEach((id, at) -> {
            JsonObject recentRequest = new JsonObject();
            recentRequest.addProperty("id", id.toString());
            recentRequest.addProperty("at", at);
            recent.add(recentRequest);
        });
        out.add("recent_request_ids", recent);
        return out;
    }

    private UUID freshId() {
        UUID id;
        do {
            // Draws again while the random id is already used in either map, so new rows never
            // share an id with an existing one.
            id = UUID.randomUUID();
        } while (listings.containsKey(id) || buyOffers.containsKey(id));
        return id;
    }

    private static MarketListing copy(MarketListing value) {
        // A new record with the same fields; the stock stack is passed to the constructor as it
        // is, without a copy() call here.
        return new MarketListing(value.listingId(), value.seller(), value.source(),
                value.stock(), value.baseUnitPrice(), value.expiresAt(), value.location(),
                value.demo(), value.lastActivityAt());
    }

    /**
     * Saved form of a listing, with ids and source as strings; location, demo and last activity
     * may be missing when read.
     */
    private record ListingRow(String id, String seller, String source, ItemStack stock,
                              long price, long expires, String location, boolean demo,
                              long lastActivity) {
        static final Codec<ListingRow> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        Codec.STRING.fieldOf("id").forGetter(ListingRow::id),
                        Codec.STRING.fieldOf("seller").forGetter(ListingRow::seller),
                        Codec.STRING.fieldOf("source").forGetter(ListingRow::source),
                        StoredStacks.CODEC.fieldOf("stock").forGetter(ListingRow::stock),
                        Codec.LONG.fieldOf("price").forGetter(ListingRow::price),
                        Codec.LONG.fieldOf("expires").forGetter(ListingRow::expires),
                        // Optional: rows without a location load with an empty one.
                        Codec.STRING.optionalFieldOf("location", "")
                                .forGetter(ListingRow::location),
                        // Optional: rows without the flag are not sandbox listings.
                        Codec.BOOL.optionalFieldOf("demo", false).forGetter(ListingRow::demo),
                        Codec.LONG.optionalFieldOf("last_activity", 0L)
                                .forGetter(ListingRow::lastActivity)
                ).apply(instance, ListingRow::new));
    }

    /**
     * Saved form of one player's queued item returns.
     */
    private record ClaimRow(String player, List<ItemStack> items) {
        static final Codec<ClaimRow> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        Codec.STRING.fieldOf("player").forGetter(ClaimRow::player),
                        StoredStacks.CODEC.listOf().fieldOf("items").forGetter(ClaimRow::items)
                ).apply(instance, ClaimRow::new));
    }

    /**
     * Saved total credit for one player, across all reasons.
     */
    private record CreditRow(String player, long amount) {
        static final Codec<CreditRow> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        Codec.STRING.fieldOf("player").forGetter(CreditRow::player),
                        Codec.LONG.fieldOf("amount").forGetter(CreditRow::amount)
                ).apply(instance, CreditRow::new));
    }

    /**
     * Saved reason label covering part of a player's credit total.
     */
    private record ReasonRow(String player, String reason, long amount) {
        static final Codec<ReasonRow> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        Codec.STRING.fieldOf("player").forGetter(ReasonRow::player),
                        Codec.STRING.fieldOf("reason").forGetter(ReasonRow::reason),
                        Codec.LONG.fieldOf("amount").forGetter(ReasonRow::amount)
                ).apply(instance, ReasonRow::new));
    }

    /**
     * Saved request receipt: player, request id and the time it was recorded.
     */
    private record RequestRow(String player, String id, long at) {
        static final Codec<RequestRow> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        Codec.STRING.fieldOf("player").forGetter(RequestRow::player),
                        Codec.STRING.fieldOf("id").forGetter(RequestRow::id),
                        Codec.LONG.fieldOf("at").forGetter(RequestRow::at)
                ).apply(instance, RequestRow::new));
    }

    /**
     * Saved form of a stored buy offer; demo may be missing when read.
     */
    private record BuyRow(String id, String buyer, String item, int quantity,
                          long price, long escrow, long expires, boolean demo) {
        static final Codec<BuyRow> CODEC = RecordCodecBuilder.create(instance ->
                instance.group(
                        Codec.STRING.fieldOf("id").forGetter(BuyRow::id),
                        Codec.STRING.fieldOf("buyer").forGetter(BuyRow::buyer),
                        Codec.STRING.fieldOf("item").forGetter(BuyRow::item),
                        Codec.INT.fieldOf("quantity").forGetter(BuyRow::quantity),
                        Codec.LONG.fieldOf("price").forGetter(BuyRow::price),
                        Codec.LONG.fieldOf("escrow").forGetter(BuyRow::escrow),
                        Codec.LONG.fieldOf("expires").forGetter(BuyRow::expires),
                        // Optional: rows without the flag are not sandbox offers.
                        Codec.BOOL.optionalFieldOf("demo", false)
                                .forGetter(BuyRow::demo)
                ).apply(instance, BuyRow::new));
    }

    /**
     * Every top-level field is optional with an empty default, so a file missing any section still
     * loads; fromRows receives the fields in the order listed.
     */
    private static Codec<MarketSavedData> codec() {
        return RecordCodecBuilder.create(instance ->
                instance.group(
                        ListingRow.CODEC.listOf().optionalFieldOf("listings", List.of())
                                .forGetter(MarketSavedData::listingRows),
                        ClaimRow.CODEC.listOf().optionalFieldOf("item_claims", List.of())
                                .forGetter(MarketSavedData::claimRows),
                        CreditRow.CODEC.listOf().optionalFieldOf("credit_claims", List.of())
                                .forGetter(MarketSavedData::creditRows),
                        BuyRow.CODEC.listOf().optionalFieldOf("buy_offers", List.of())
                                .forGetter(MarketSavedData::buyRows),
                        ReasonRow.CODEC.listOf().optionalFieldOf("credit_claim_reasons", List.of())
                                .forGetter(MarketSavedData::reasonRows),
                        RequestRow.CODEC.listOf().optionalFieldOf("processed_requests", List.of())
                                .forGetter(MarketSavedData::requestRows),
                        // Optional: set only when a mirror was active at save time.
                        Codec.BOOL.optionalFieldOf("item_claims_mirror_vault", false)
                                .forGetter(data -> data.vaultMirror != null),
                        Codec.BOOL.optionalFieldOf("board_rows_mirror_book", false)
                                .forGetter(data -> data.bookMirror != null)
                ).apply(instance, MarketSavedData::fromRows));
    }

    /** Stored listings plus the mirrored book rows while a mirror is set. */
    private List<ListingRow> listingRows() {
        // Starts from the stored rows; the shared MarketListing records go straight into the list.
        List<MarketListing> rows = new ArrayList<>(listings.values());
        Supplier<LegacyBoardRows> mirror = bookMirror;
        // Mirrored rows are added on every save, read from the supplier again each time.
        if (mirror != null) rows.addAll(mirror.get().listings());
        return rows.stream().map(value -> new ListingRow(value.listingId().toString(),
                value.seller().toString(), value.source().name(), value.stock().copy(),
                value.baseUnitPrice(), value.expiresAt(), value.location(), value.demo(),
                value.lastActivityAt())).toList();
    }

    /** The mirrored vault's returns while a mirror is set, otherwise the legacy claims. */
    private List<ClaimRow> claimRows() {
        Supplier<Map<UUID, List<ItemStack>>> mirror = vaultMirror;
        // With a mirror set, the vault's map is written instead of legacyItemClaims, not as well
        // as it.
        Map<UUID, List<ItemStack>> claims = mirror == null ? legacyItemClaims : mirror.get();
        return claims.entrySet().stream()
                .map(entry -> new ClaimRow(entry.getKey().toString(), entry.getValue().stream()
                        .map(ItemStack::copy).toList())).toList();
    }

    private List<CreditRow> creditRows() {
        // Writes each player's full total across all reasons; ReasonRow holds the split.
        return creditClaims.snapshot().keySet().stream()
                .map(player -> new CreditRow(player.toString(), creditClaims.total(player)))
                .toList();
    }

    private List<ReasonRow> reasonRows() {
        List<ReasonRow> rows = new ArrayList<>();
        // MARKET_PAYOUT buckets are not written as labels. E.g. a total of 80 with 30
        // ESCROW_REFUND writes CreditRow 80 and ReasonRow 30, and loading gives back 30 refund and
        // 50 payout.
        creditClaims.snapshot().forEach((player, buckets) -> buckets.forEach((reason, amount) -> {
            if (reason != TransactionType.MARKET_PAYOUT) {
                rows.add(new ReasonRow(player.toString(), reason.name(), amount));
            }
        }));
        return rows;
    }

    private List<RequestRow> requestRows() {
        List<RequestRow> rows = new ArrayList<>();
        requests.snapshot().forEach((player, ids) -> ids.forEach((id, at) ->
                rows.add(new RequestRow(player.toString(), id.toString(), at))));
        return rows;
    }

    /** Saved-data export combines stored buy offers with mirrored imported reservations. */
    private List<BuyRow> buyRows() {
        List<MarketBuyOffer> rows = new ArrayList<>(buyOffers.values());
        Supplier<LegacyBoardRows> mirror = bookMirror;
        // The book's mirrored buy rows are added after the stored ones.
        if (mirror != null) rows.addAll(mirror.get().buyOffers());
        return rows.stream().map(value -> new BuyRow(value.offerId().toString(),
                value.buyer().toString(), value.itemId().toString(), value.remaining(),
                value.unitPrice(), value.escrow(), value.expiresAt(), value.demo())).toList();
    }

    private static MarketSavedData fromRows(List<ListingRow> listings, List<ClaimRow> claims,
                                            List<CreditRow> credits, List<BuyRow> buys,
                                            List<ReasonRow> reasons, List<RequestRow> requests,
                                            boolean claimsMirrorVault, boolean boardMirrorsBook) {
        // A blank section is filled row by row; undecodable rows are skipped rather than failing
        // the whole load.
        var data = new MarketSavedData();
        data.legacyBoardMirrorsBook = boardMirrorsBook;
        // Before the clock is bound, rows without a recorded activity start at 0.
        long loadedAt = NeroEconomyCommon.CURRENCY_PROVIDER.clockBound() ? now() : 0L;
        for (ListingRow row : listings) {
            // A malformed UUID or unknown source name throws IllegalArgumentException, and the row
            // is skipped.
            try {
                MarketListing value = new MarketListing(UUID.fromString(row.id()),
                        UUID.fromString(row.seller()), ListingSource.valueOf(row.source()),
                        row.stock(), row.price(), row.expires(), row.location(), row.demo(),
                        row.lastActivity() > 0L ? row.lastActivity() : loadedAt);
                data.listings.put(value.listingId(), value);
            } catch (IllegalArgumentException ignored) {}
        }
        for (ClaimRow row : claims) {
            try {
                // Empty stacks are removed from each list; a player whose list ends up empty still
                // gets an entry.
                data.legacyItemClaims.put(UUID.fromString(row.player()),
                        new ArrayList<>(row.items().stream().filter(item -> !item.isEmpty())
                                .map(ItemStack::copy).toList()));
            } catch (IllegalArgumentException ignored) {}
        }
        // True when the claims were written as copies of the vault.
        data.legacyClaimsMirrorVault = claimsMirrorVault;
        // Total credit per player, before reason labels are applied.
        Map<UUID, Long> unlabelled = new LinkedHashMap<>();
        for (CreditRow row : credits) {
            try {
                // Non-positive totals are dropped, and a repeated player row replaces the earlier
                // total.
                if (row.amount() > 0L) unlabelled.put(UUID.fromString(row.player()), row.amount());
            } catch (IllegalArgumentException ignored) {}
        }
        // Optional field: preserves reason labels. If the buckets disagree with the
        // total, the total remains the claim and the residual is assigned to the
        // neutral market reason.
        for (ReasonRow row : reasons) {
            try {
                UUID player = UUID.fromString(row.player());
                // A label can take no more than what is still unlabelled, e.g. a total of 80 with
                // labels of 60 and 50 keeps 60 and 20.
                long labelled = Math.min(unlabelled.getOrDefault(player, 0L), row.amount());
                if (labelled <= 0L) continue;
                TransactionType reason = TransactionType.valueOf(row.reason());
                // Minting and burning reasons are never kept as labels.
                if (reason.mints() || reason.burns()) continue;
                data.creditClaims.add(player, reason, labelled);
                unlabelled.merge(player, -labelled, Long::sum);
            } catch (IllegalArgumentException ignored) {}
        }
        // Whatever is left unlabelled, including a total with no reason rows, becomes
        // MARKET_PAYOUT.
        unlabelled.forEach((creditor, amount) ->
                data.creditClaims.add(creditor, TransactionType.MARKET_PAYOUT, amount));
        // Optional retry receipts.
        for (RequestRow row : requests) {
            try {
                // Rows with a malformed player or request id are skipped.
                data.requests.restore(UUID.fromString(row.player()),
                        UUID.fromString(row.id()), row.at());
            } catch (IllegalArgumentException ignored) {}
        }
        if (NeroEconomyCommon.CURRENCY_PROVIDER.clockBound()) {
            // Old receipts are dropped at load once the clock is bound; otherwise the first expire
            // pass drops them.
            data.requests.expire(now());
        }
        for (BuyRow row : buys) {
            try {
                MarketBuyOffer offer = new MarketBuyOffer(UUID.fromString(row.id()),
                        UUID.fromString(row.buyer()), Identifier.parse(row.item()),
                        row.quantity(), row.price(), row.escrow(), row.expires(), row.demo());
                // A buy offer is kept only if it has quantity left, a positive price and escrow
                // that fits its kind: zero for sandbox, positive otherwise.
                if (offer.remaining() > 0 && offer.unitPrice() > 0L
                        && (offer.demo() ? offer.escrow() == 0L : offer.escrow() > 0L)) {
                    data.buyOffers.put(offer.offerId(), offer);
                }
            } catch (IllegalArgumentException ignored) {}
        }
        return data;
    }
}

/*
 * A block entity exposing one container slot that mirrors the stock of a market listing kept in
 * MarketSavedData under listingId, while ownership is looked up per position in
 * ShopOwnershipState. Slot writes resync from the listing first and then call setChanged, which
 * publishes the slot back through replaceShopStock. Publishing goes ahead only while the listing's
 * stock still matches the last agreed copy; otherwise it resyncs instead. Purchases go to
 * MarketSavedData, with a per-buyer tick memory that refuses a second request in the same game
 * tick. The automation faces expose no slots.
 */
package za.co.weldedor.neroeconomy.block;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.market.MarketListing;
import za.co.weldedor.neroeconomy.market.MarketSavedData;
import za.co.weldedor.neroeconomy.market.PurchaseOutcome;
import za.co.weldedor.neroeconomy.market.PurchaseResult;
import za.co.weldedor.neroeconomy.menu.PlayerShopMenu;
import za.co.weldedor.neroeconomy.network.IntentGuard;
import za.co.weldedor.neroeconomy.registry.ModBlockEntities;
import za.co.weldedor.neroeconomy.shop.ShopOwnershipState;
import za.co.weldedor.neroeconomy.vault.VaultStacks;

/** Player shop block. A single offer slot lists one item through a market listing. */
public final class PlayerShopBlockEntity extends BlockEntity implements WorldlyContainer, MenuProvider {
    public static final int OFFER_SLOT = 0;
    private static final int CONTAINER_SIZE = 1;
    private static final int[] NO_AUTOMATION_SLOTS = new int[0];
    /**
     * forgetStalePurchases drops a buyer's entry once it is more than this many ticks old.
     */
    private static final long PURCHASE_MEMORY_TICKS = 100L;
    /**
     * If more than this many buyers remain after pruning, the whole memory is cleared.
     */
    private static final int MAX_REMEMBERED_BUYERS = 64;

    /** Single offer slot mirrored from the market listing. */
    private final SimpleContainer offer = new SimpleContainer(CONTAINER_SIZE);
    /**
     * Each new block entity starts with a random id; loadAdditional replaces it with the saved
     * one.
     */
    private UUID listingId = UUID.randomUUID();
    /**
     * Base price, kept at 1 or more by setPrice and loadAdditional.
     */
    private long price = 1L;
    /** Demo shops cannot be managed and skip vault deliveries. */
    private boolean demo;
    /** Stock last agreed with the market listing; null until synced. */
    private ItemStack agreed;
    /** Same-tick retry memory; not part of the world save. */
    private final Map<UUID, Long> lastPurchaseTick = new HashMap<>();

    public PlayerShopBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PLAYER_SHOP.get(), pos, state);
    }

    /** Records the player as owner of this shop position. */
    public void claim(UUID player) {
        if (level instanceof ServerLevel server)
            ShopOwnershipState.get(server.getServer()).claim(server, worldPosition, player);
    }
    /**
     * Null on the client or off a ServerLevel, so every owner-gated method does nothing there.
     */
    private UUID owner() {
        return level instanceof ServerLevel server
                ? ShopOwnershipState.get(server.getServer()).owner(server, worldPosition) : null;
    }
    public boolean isOwner(UUID player) { final UUID current = owner(); return current != null && current.equals(player); }
    public boolean hasOwner() { return owner() != null; }
    /**
     * Demo shops refuse management even to their recorded owner.
     */
    public boolean canManage(UUID player) { return !demo && isOwner(player); }

    public boolean isDemo() { return demo; }
    /**
     * Calls super.setChanged so the flag is saved without triggering publish.
     */
    public void markDemo() { demo = true; super.setChanged(); }
    public UUID listingId() { return listingId; }
    public long price() { return price; }

    /**
     * Read from the listing, so this is 0 on the client or when no listing exists.
     */
    public int stockCount() {
        return storedStock().getCount();
    }


    /** The unit price quoted to this buyer; falls back to the base price. */
    public long quotedUnitPrice(UUID buyer) {
        final MarketListing listing = listing();
        if (listing == null || buyer == null) return price;
        // A price rejected with IllegalArgumentException falls back to the base price.
        try { return MarketSavedData.buyerUnitPrice(listing, buyer); }
        catch (IllegalArgumentException invalidPrice) { return price; }
    }

    public void setPrice(long nextPrice) {
        // Ignored for unowned shops, prices below 1, or when no level is set.
        if (owner() == null || nextPrice < 1L || level == null) return;
        // Syncing first makes agreed match the listing, so the publish run by setChanged pushes
        // the new price rather than only resyncing.
        syncOffer();
        price = nextPrice;
        setChanged();
    }
    /** Server-authoritative purchase. One item only; same-tick retries are discarded. */
    public PurchaseResult purchase(ServerPlayer buyer, long quotedPrice, UUID requestId,
                                   Identifier expectedItem) {
        return purchaseOutcome(buyer, quotedPrice, requestId, expectedItem).result();
    }

    /** Purchases one item and returns the full outcome. */
    public PurchaseOutcome purchaseOutcome(ServerPlayer buyer, long quotedPrice, UUID requestId,
                                           Identifier expectedItem) {
        if (buyer == null || level == null || requestId == null)
            return refused(PurchaseResult.INTERNAL_ERROR);
        final long tick = level.getGameTime();
        forgetStalePurchases(tick);
        // The tick is recorded before the check. Example: a call at tick 500 finds no entry and
        // proceeds, a second call at 500 gets 500 back and is refused, and a call at 501 proceeds.
        Long previous = lastPurchaseTick.put(buyer.getUUID(), tick);
        if (previous != null && previous == tick)
            return refused(PurchaseResult.STALE_REQUEST);
        // The quantity is fixed at 1.
        final PurchaseOutcome outcome = MarketSavedData.get(level.getServer())
                .purchaseOutcome(buyer, listingId, 1, quotedPrice, requestId, expectedItem);
        // Resyncs so the slot and agreed reflect the stock left after the sale.
        syncOffer();
        return outcome;
    }
    private static PurchaseOutcome refused(PurchaseResult result) {
        // A refusal carries zero amounts and false flags.
        return new PurchaseOutcome(result, 0L, 0L, 0L, 0L, false, false);
    }

    public void cancel() {
        // The listing is released only on the server, while the slot is cleared on both sides.
        if (level != null && !level.isClientSide()) {
            MarketSavedData.get(level.getServer()).releaseShop(listingId);
            // Releases the market listing and clears the agreed stock.
            agreed = ItemStack.EMPTY;
        }
        // Writes the inner container directly, so no publish runs.
        offer.setItem(OFFER_SLOT, ItemStack.EMPTY);
    }

    /** Mirrors the stored listing stock into the offer slot and records it as agreed. */
    public void syncOffer() {
        if (level == null || level.isClientSide()) return;
        final ItemStack stored = storedStock();
        // agreed is refreshed even when the slot already matches.
        agreed = stored.copy();
        final ItemStack current = offer.getItem(OFFER_SLOT);
        if (ItemStack.matches(stored, current)) return;
        // Writes the inner container rather than this.setItem, so no publish is triggered.
        offer.setItem(OFFER_SLOT, stored);
    }

    /** Marks the listing active when its owner opens the shop. */
    private void touch(Player player) {
        // Only the owner's opening on the server touches the listing.
        if (level == null || level.isClientSide() || !isOwner(player.getUUID())) return;
        MarketSavedData.get(level.getServer()).touchShop(listingId);
    }

    private MarketListing listing() {
        return level == null || level.isClientSide() ? null :
                MarketSavedData.get(level.getServer()).listing(listingId);
    }

    private ItemStack storedStock() {
        final MarketListing listing = listing();
        // Returns a copy, so changes to the result do not reach the listing's stock.
        return listing == null ? ItemStack.EMPTY : listing.stock().copy();
    }

    private void publish() {
        final UUID owner = owner();
        // Nothing is published for unowned or removed shops or off the server.
        if (owner == null || level == null || level.isClientSide() || isRemoved()) return;
        final MarketSavedData store = MarketSavedData.get(level.getServer());
        // If the listing changed since the last agreement, resync instead of publishing.
        if (agreed == null || !ItemStack.matches(storedStock(), agreed)) {
            syncOffer();
            return;
        }
        // This is the live slot stack, so the capping below changes the slot itself.
        final ItemStack stock = offer.getItem(OFFER_SLOT);
        if (stock.getCount() > stock.getMaxStackSize()) {
            // Example: 70 items with a max stack of 64 leaves 64 in the slot and sends 6 to the
            // owner's vault. Demo shops discard the excess.
            final ItemStack excess = stock.copyWithCount(stock.getCount() - stock.getMaxStackSize());
            stock.setCount(stock.getMaxStackSize());
            if (!demo) VaultStacks.deliver(EconomyStore.get(level.getServer()), owner, excess);
        }
        store.replaceShopStock(listingId, owner, stock, price, location(), demo);
        // The next publish compares the listing against what was sent here.
        agreed = stock.copy();
    }

    private void forgetStalePurchases(long tick) {
        // Example at tick 1000: an entry at 899 is removed (101 > 100) and one at 900 is kept.
        // Entries later than the current tick are also dropped.
        lastPurchaseTick.values().removeIf(value -> tick - value > PURCHASE_MEMORY_TICKS || value > tick);
        if (lastPurchaseTick.size() > MAX_REMEMBERED_BUYERS) lastPurchaseTick.clear();
    }

    private String location() {
        // Off a ServerLevel the location is an empty string.
        return level instanceof ServerLevel server ? ShopOwnershipState.key(server, worldPosition) : "";
    }

    @Override
    public Component getDisplayName() { return Component.translatable("container.neroeconomy.player_shop"); }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // Syncs and touches the listing before the menu reads the slot.
        syncOffer();
        touch(player);
        return new PlayerShopMenu(containerId, playerInventory, this, player);
    }

    @Override
    public int getContainerSize() { return CONTAINER_SIZE; }

    @Override
    public boolean isEmpty() { return offer.getItem(OFFER_SLOT).isEmpty(); }

    @Override
    public ItemStack getItem(int slot) { return slot == OFFER_SLOT ? offer.getItem(OFFER_SLOT) : ItemStack.EMPTY; }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // Refused for other slots, non-positive amounts, demo shops, or unowned shops.
        if (slot != OFFER_SLOT || amount <= 0 || demo || owner() == null) return ItemStack.EMPTY;
        // Syncing first makes the removal act on the listing's current stock. The setChanged that
        // follows publishes the reduced stack.
        syncOffer();
        final ItemStack removed = offer.removeItem(OFFER_SLOT, amount);
        if (!removed.isEmpty()) setChanged();
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) { return removeItem(slot, Integer.MAX_VALUE); }

    @Override
    public void setItem(int slot, ItemStack stack) {
        final UUID owner = owner();
        // owner() is null on the client, so client-side writes are dropped here.
        if (slot != OFFER_SLOT || owner == null) return;
        if (level != null && !level.isClientSide()) {
            // While the economy is frozen, drop the stack instead of listing it.
            if (EconomyHealth.frozen()) {
                // Pops a copy of the stack out at the shop position.
                if (!stack.isEmpty()) Block.popResource(level, worldPosition, stack.copy());
                return;
            }
            syncOffer();
            // Untradeable items go to the owner's vault.
            if (!demo && !stack.isEmpty() && !MarketSavedData.tradeable(stack, level.registryAccess())) {
                VaultStacks.deliver(EconomyStore.get(level.getServer()), owner, stack);
                // This is an identity check. When the delivered stack is the object already in the
                // slot, the slot is emptied so the same items are not also listed.
                if (offer.getItem(OFFER_SLOT) == stack) {
                    offer.setItem(OFFER_SLOT, ItemStack.EMPTY);
                    setChanged();
                }
                return;
            }
            // Oversized stacks are capped; the excess goes to the owner's vault.
            if (stack.getCount() > stack.getMaxStackSize()) {
                final ItemStack excess = stack.copyWithCount(stack.getCount() - stack.getMaxStackSize());
                stack.setCount(stack.getMaxStackSize());
                if (!demo) VaultStacks.deliver(EconomyStore.get(level.getServer()), owner, excess);
            }
        }
        // setChanged then publishes the slot to the listing.
        offer.setItem(OFFER_SLOT, stack);
        setChanged();
    }

    /** Every change republishes the offer. */
    @Override
    public void setChanged() {
        // Marks the block entity dirty before publishing.
        super.setChanged();
        publish();
    }

    @Override
    public boolean stillValid(Player player) { return IntentGuard.anchored(player, this); }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot != OFFER_SLOT) return false;
        // Anything is accepted on the client or with no level; the server refuses while frozen or
        // for untradeable stacks.
        return level == null || level.isClientSide() || (!EconomyHealth.frozen()
                && MarketSavedData.tradeable(stack, level.registryAccess()));
    }

    @Override
    public void clearContent() { cancel(); super.setChanged(); }

    @Override
    public int[] getSlotsForFace(Direction side) { return NO_AUTOMATION_SLOTS; }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side) { return false; }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) { return false; }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Releases the listing and drops the ownership record before the block is removed.
        cancel();
        if (level instanceof ServerLevel server)
            ShopOwnershipState.get(server.getServer()).remove(server, pos);
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // The offered item is kept in the market listing, not here.
        output.putString("ListingId", listingId.toString());
        output.putLong("Price", price);
        // The key is written only when true; loading defaults it to false.
        if (demo) output.putBoolean("Demo", true);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        try {
            // A missing key keeps the current id. A malformed one is replaced by a random id that
            // no earlier listing uses.
            listingId = UUID.fromString(input.getStringOr("ListingId", listingId.toString()));
        } catch (IllegalArgumentException invalid) {
            listingId = UUID.randomUUID();
        }
        // Clamped so a saved price below 1 loads as 1.
        price = Math.max(1L, input.getLongOr("Price", 1L));
        demo = input.getBooleanOr("Demo", false);
        // The offer is resynced from the market listing later.
        offer.setItem(OFFER_SLOT, ItemStack.EMPTY);
        // A null agreed makes the first publish resync rather than push the emptied slot.
        agreed = null;
    }

}

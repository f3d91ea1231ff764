/*
 * Shows one shop's stock slot next to the viewer's inventory, with owner flag, price, balance and
 * stock count computed for that viewer on the server and synced as data slots. ShopData builds a
 * single snapshot of these per server tick. Stocking and removing items depend on the owner flag
 * and goods permission; purchases arrive through buy and owner price steps through
 * clickMenuButton. Before each click and each broadcast, the shop block entity's offer is synced.
 * When the container is not a shop block entity, as with the registry-built menu, the data is
 * plain synced storage and buying and price steps do nothing.
 */
package za.co.weldedor.neroeconomy.menu;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.block.PlayerShopBlockEntity;
import za.co.weldedor.neroeconomy.goods.GoodsSource;
import za.co.weldedor.neroeconomy.market.PurchaseOutcome;
import za.co.weldedor.neroeconomy.network.IntentGuard;
import za.co.weldedor.neroeconomy.network.RateLimiter;
import za.co.weldedor.neroeconomy.network.ShopBuyPayload;
import za.co.weldedor.neroeconomy.registry.ModMenuTypes;
import za.co.weldedor.nerolandcore.economy.CurrencyApi;

/**
 * The shop terminal. One item slot plus the player's own inventory; the item slot
 * only accepts items from the owner.
 *
 * <ul>
 *   <li>The price and the viewer's balance cross as four data slots each via
 *       {@link Packed64};</li>
 *   <li>The owner flag and the stock count take one data slot each;</li>
 *   <li>Values are snapshotted through {@link TickCache}, so all slots read in one
 *       tick come from the same snapshot.</li>
 * </ul>
 */
public final class PlayerShopMenu extends AbstractContainerMenu {
    private static final int OWNER_SLOT = 0;
    private static final int PRICE_SLOT = 1;                                       // 1..4
    private static final int BALANCE_SLOT = PRICE_SLOT + Packed64.SLOTS;          // 5..8
    private static final int STOCK_SLOT = BALANCE_SLOT + Packed64.SLOTS;          // 9
    private static final int DATA_COUNT = STOCK_SLOT + 1;

    private final Container shop;
    private final ContainerData data;
    /**
     * Null unless the container is a PlayerShopBlockEntity; each server-side path checks it.
     */
    private final PlayerShopBlockEntity blockEntity;

    /** Registry construction; binds to an empty one-slot shop. */
    public PlayerShopMenu(int id, Inventory inventory) {
        this(id, inventory, new SimpleContainer(1), inventory.player);
    }

    public PlayerShopMenu(int id, Inventory inventory, Container shop, Player player) {
        super(ModMenuTypes.PLAYER_SHOP.get(), id);
        this.shop = shop;
        this.blockEntity = shop instanceof PlayerShopBlockEntity be ? be : null;
        // ShopData needs both a shop block entity and a server player; otherwise a plain data
        // store receives the values the server sends.
        this.data = blockEntity != null && player instanceof ServerPlayer serverPlayer
                ? new ShopData(blockEntity, serverPlayer) : new SimpleContainerData(DATA_COUNT);
        checkContainerDataCount(data, DATA_COUNT);
        addDataSlots(data);

        // The shop slot is menu index 0 at (12, 32); the inventory follows at 1..27 and the hotbar
        // at 28..36. The owner check reads this menu's data slot, so on the client it uses the
        // synced flag.
        addSlot(new ShopSlot(shop, 0, 12, 32, this::owner, () -> GoodsSource.allowed(player)));

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 132 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 8 + col * 18, 190));
        }
    }

    public boolean owner() {
        // Nonzero when canManage allowed the viewer in the current snapshot.
        return data.get(OWNER_SLOT) != 0;
    }

    public long price() {
        return Packed64.read(data::get, PRICE_SLOT);
    }

    /** The viewer's own holdings, computed for the viewer and nobody else. */
    public long balance() {
        return Packed64.read(data::get, BALANCE_SLOT);
    }

    public int stock() {
        // The stock count travels in one data slot.
        return data.get(STOCK_SLOT);
    }

    @Override
    public boolean stillValid(Player player) {
        // Without a block entity the container's own stillValid decides; with one, the player must
        // stay anchored to it.
        return blockEntity == null ? shop.stillValid(player) : IntentGuard.anchored(player, blockEntity);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // A one-slot shop offers nothing to shuttle.
        return ItemStack.EMPTY;
    }

    @Override
    public void clicked(int slotIndex, int buttonNum, ContainerInput containerInput, Player player) {
        if (blockEntity != null) {
            // The shop's offer is synced before vanilla handles the click, and again before each
            // broadcast below.
            blockEntity.syncOffer();
        }
        super.clicked(slotIndex, buttonNum, containerInput, player);
    }

    @Override
    public void broadcastChanges() {
        if (blockEntity != null) {
            blockEntity.syncOffer();
        }
        super.broadcastChanges();
    }

    /**
     * @param intent the buy request; its quoted price, request id and item id are
     *               passed on to the shop.
     */
    public void buy(ServerPlayer buyer, ShopBuyPayload intent) {
        // A menu without a shop block entity ignores purchases.
        if (blockEntity == null) {
            return;
        }
        // The shop decides the outcome; the reply message always names a quantity of one.
        PurchaseOutcome outcome = blockEntity.purchaseOutcome(buyer, intent.quotedUnitPrice(),
                intent.requestId(), intent.itemId());
        TradeMessages.purchase(buyer, outcome, 1, intent.itemId(),
                "gui.neroeconomy.shop.purchase_success", "gui.neroeconomy.shop.purchase_failed");
    }

    /** Owner-only step buttons: by one, or by ten, each way. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Non-managers are refused before any other check, so their presses never reach the rate
        // limiter.
        if (blockEntity == null || !blockEntity.canManage(player.getUUID())) {
            return false;
        }
        long delta = switch (id) {
            case 1 -> 1;
            case 2 -> -1;
            case 3 -> 10;
            case 4 -> -10;
            default -> 0;
        };
        // Unknown button ids are refused here too, without spending rate-limit budget.
        if (delta == 0) {
            return false;
        }
        // Price steps are rate-limited.
        if (!IntentGuard.button(player, this, RateLimiter.Budget.QUERY)) {
            return false;
        }
        long current = blockEntity.price();
        // Guards the addition against long overflow: with current = Long.MAX_VALUE - 5 and delta
        // 10, the headroom 5 is below 10, so the press is accepted but the price does not change.
        if (delta > 0 && Long.MAX_VALUE - current < delta) {
            return true;
        }
        // The price never drops below 1: current 5 with delta -10 gives -5, which is stored as 1.
        blockEntity.setPrice(Math.max(1L, current + delta));
        return true;
    }

    /**
     * One tick's values captured together, so all ten data slots agree with each other.
     */
    private record Snapshot(boolean owner, long price, long balance, int stock) {
    }

    /** The shop's slot, closed to buyers. */
    private static final class ShopSlot extends Slot {
        /**
         * Held as suppliers because this static class cannot reach the menu; both are evaluated
         * again on every check.
         */
        private final BooleanSupplier owner;
        private final BooleanSupplier maySupply;

        ShopSlot(Container container, int slot, int x, int y, BooleanSupplier owner, BooleanSupplier maySupply) {
            super(container, slot, x, y);
            this.owner = owner;
            this.maySupply = maySupply;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Only the owner may stock it, and only where goods may be supplied.
            return owner.getAsBoolean() && maySupply.getAsBoolean() && container.canPlaceItem(getContainerSlot(), stack);
        }

        @Override
        public boolean mayPickup(Player player) {
            // Only the owner may take items out of the shop slot.
            return owner.getAsBoolean();
        }
    }

    // ----- state pane fill ---------------------------------------------------

    private static final class ShopData implements ContainerData {
        private final PlayerShopBlockEntity shop;
        private final ServerPlayer player;
        /**
         * Rebuilt when the tick changes, from canManage, quotedUnitPrice, getBalance and
         * stockCount for this viewer.
         */
        private final TickCache<Snapshot> snapshot = new TickCache<>();

        ShopData(PlayerShopBlockEntity shop, ServerPlayer player) {
            this.shop = shop;
            this.player = player;
        }

        @Override
        public int get(int index) {
            // The first read in a tick builds the snapshot and later reads in the same tick reuse
            // it, so the price and balance fields all come from one moment.
            Snapshot now = snapshot.get(player.level().getServer().getTickCount(), () -> new Snapshot(
                    shop.canManage(player.getUUID()), shop.quotedUnitPrice(player.getUUID()),
                    CurrencyApi.getBalance(player.getUUID(), NeroEconomyCommon.CREDITS), shop.stockCount()));
            if (index == OWNER_SLOT) return now.owner() ? 1 : 0;
            if (index == STOCK_SLOT) return now.stock();
            // For example, index 6 falls in 5..8 and returns field 1 (bits 16..31) of the balance.
            if (index >= BALANCE_SLOT && index < STOCK_SLOT) return Packed64.get(now.balance(), index - BALANCE_SLOT);
            if (index >= PRICE_SLOT && index < BALANCE_SLOT) return Packed64.get(now.price(), index - PRICE_SLOT);
            // Indices outside the layout read as zero.
            return 0;
        }

        /**
         * Writes are ignored; values come only from the snapshot.
         */
        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    }
}

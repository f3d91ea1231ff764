/*
 * Container menu that shows a player's vault as a 9 by 6 grid above the player's inventory and
 * hotbar. On the server the grid is a VaultView, and two synced data values carry the active slot
 * cap and the count of stacks not shown. On the client a plain container and data array receive
 * those values. Grid slots at or beyond the cap are inactive and refuse items, and placement also
 * stops once visible plus hidden stacks reach the cap. Each click is wrapped so the view pulls the
 * latest vault state before the click and writes the result back after it.
 */
package za.co.weldedor.neroeconomy.menu;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.hub.HubOpener;
import za.co.weldedor.neroeconomy.hub.HubTab;
import za.co.weldedor.neroeconomy.network.IntentGuard;
import za.co.weldedor.neroeconomy.network.RateLimiter;
import za.co.weldedor.neroeconomy.registry.ModMenuTypes;

public final class VaultMenu extends AbstractContainerMenu implements TerminalAnchored {

    public static final int COLUMNS = 9;
    public static final int ROWS = 6;
    /**
     * Menu slot indexes 0 to 53 are the vault grid, 54 to 80 the main inventory and 81 to 89 the
     * hotbar; quickMoveStack relies on this layout.
     */
    public static final int SLOTS = COLUMNS * ROWS;

    public static final int GRID_X = 8;
    public static final int GRID_Y = 18;
    public static final int INVENTORY_Y = 153;
    public static final int HOTBAR_Y = 211;

    /**
     * Indexes into the synced data array.
     */
    private static final int CAP_SLOT = 0;
    private static final int HIDDEN_SLOT = 1;
    private static final int DATA_COUNT = 2;

    private final Container grid;
    private final VaultView view;
    private final ContainerData data;
    private final BlockEntity terminal;

    /**
     * Button id the client sends to go back to the hub's vault tab.
     */
    public static final int BACK_BUTTON = 0;

    /**
     * Client constructor: with no view, the menu builds a plain container and data array.
     */
    public VaultMenu(int id, Inventory inventory) {
        this(id, inventory, (VaultView) null, null);
    }

    /**
     * Server constructor: the view is bound to the opening player's account in the server's
     * economy store.
     */
    public VaultMenu(int id, Inventory inventory, ServerPlayer player, BlockEntity terminal) {
        this(id, inventory, new VaultView(EconomyStore.get(player.level().getServer()), player), terminal);
    }

    private VaultMenu(int id, Inventory inventory, VaultView view, BlockEntity terminal) {
        super(ModMenuTypes.VAULT.get(), id);
        this.view = view;
        this.terminal = terminal;
        // Client side has no view: a plain container and data mirror the server's values.
        this.grid = view != null ? view : new SimpleContainer(SLOTS);
        this.data = view != null ? new ViewData(view) : new SimpleContainerData(DATA_COUNT);
        checkContainerSize(grid, SLOTS);
        checkContainerDataCount(data, DATA_COUNT);
        // Registering the data slots is what syncs the cap and hidden count to the client copy.
        addDataSlots(data);

        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLUMNS; col++) {
                addSlot(new VaultSlot(grid, col + row * COLUMNS, GRID_X + col * 18, GRID_Y + row * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < COLUMNS; col++) {
                // Inventory indexes 9 to 35 are the main rows; 0 to 8 are the hotbar added below.
                addSlot(new Slot(inventory, col + row * COLUMNS + 9, GRID_X + col * 18, INVENTORY_Y + row * 18));
            }
        }
        for (int col = 0; col < COLUMNS; col++) {
            addSlot(new Slot(inventory, col, GRID_X + col * 18, HOTBAR_Y));
        }
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Handled only on the server, only when the menu was opened from a terminal, and only if
        // the intent guard lets the request through under the query rate budget. Anything else
        // returns false.
        if (id == BACK_BUTTON && player instanceof ServerPlayer opener && terminal != null
                && IntentGuard.button(player, this, RateLimiter.Budget.QUERY)) {
            HubOpener.open(opener, terminal, HubTab.VAULT);
            return true;
        }
        return false;
    }

    @Override
    public BlockEntity terminalAnchor() {
        return terminal;
    }

    /**
     * A value of zero or less means no cap was synced, so all 54 slots count. Otherwise the value
     * is clamped to 54: 20 gives 20 and 100 gives 54.
     */
    public int cap() {
        int cap = data.get(CAP_SLOT);
        return cap > 0 ? Math.min(SLOTS, cap) : SLOTS;
    }

    public int hidden() {
        return Math.max(0, data.get(HIDDEN_SLOT));
    }

    /**
     * Also counts stacks held beyond the visible grid, so the total can exceed the number of
     * slots.
     */
    public int stackCount() {
        int shown = 0;
        for (int slot = 0; slot < SLOTS; slot++) {
            if (!grid.getItem(slot).isEmpty()) shown++;
        }
        return shown + hidden();
    }

    public boolean overCap() {
        return stackCount() > cap();
    }

    /**
     * held is the stack already in the slot. With a cap of 20 and 20 stacks counted, an empty slot
     * is refused because a new stack would make 21, while an occupied slot is still allowed since
     * the count stays 20; at 21 both are refused. The client has no view, so its check stops at
     * the cap.
     */
    private boolean mayPlace(int slot, ItemStack held, ItemStack stack) {
        int cap = cap();
        if (slot >= cap) return false;
        int stacks = stackCount();
        // An empty slot needs room for a new stack; an occupied one only must not already be over the cap.
        if (held.isEmpty() ? stacks >= cap : stacks > cap) return false;
        return view == null || view.accepts(stack);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        if (index < SLOTS) {
            // Vault stacks go to the player slots, which are filled from the end of the list
            // first.
            if (!this.moveItemStackTo(stack, SLOTS, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Player stacks go only into active vault slots. They are not moved at all once the
            // vault is over its cap or the view refuses the item.
            if (overCap() || (view != null && !view.accepts(stack))) {
                return ItemStack.EMPTY;
            }
            if (!this.moveItemStackTo(stack, 0, cap(), false)) {
                return ItemStack.EMPTY;
            }
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // A copy of the stack as it was is returned; EMPTY means nothing moved.
        return before;
    }

    @Override
    public void clicked(int slotIndex, int buttonNum, ContainerInput containerInput, Player player) {
        if (view == null) {
            super.clicked(slotIndex, buttonNum, containerInput, player);
            return;
        }
        // Refreshing first makes the click act on the current vault. The commit in finally writes
        // the result back even if the click throws.
        view.refresh();
        try {
            super.clicked(slotIndex, buttonNum, containerInput, player);
        } finally {
            view.commit();
        }
    }

    @Override
    public void broadcastChanges() {
        // Refreshing before the sync commits pending edits and reloads any change made elsewhere,
        // so the client sees the stored vault.
        if (view != null) view.refresh();
        super.broadcastChanges();
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Refreshing after the base close handling commits any edit still pending when the screen
        // closes.
        if (view != null) view.refresh();
    }

    @Override
    public boolean stillValid(Player player) {
        // The client menu always stays open. The server closes the menu when the economy freezes,
        // when the viewer is not the view's player, or when the player is no longer anchored to
        // the terminal.
        if (view == null) return true;
        return !EconomyHealth.frozen() && view.stillValid(player)
                && IntentGuard.anchored(player, terminal);
    }

    private final class VaultSlot extends Slot {
        VaultSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return VaultMenu.this.mayPlace(getContainerSlot(), getItem(), stack);
        }

        @Override
        public boolean isActive() {
            // Hides grid slots at or past the cap on screen.
            return getContainerSlot() < VaultMenu.this.cap();
        }
    }

    /**
     * Server-side data source that reads live from the view. set does nothing, so the client
     * cannot change these values.
     */
    private static final class ViewData implements ContainerData {
        private final VaultView view;

        ViewData(VaultView view) {
            this.view = view;
        }

        @Override
        public int get(int index) {
            if (index == CAP_SLOT) return view.active();
            // Data slots are synced as shorts.
            if (index == HIDDEN_SLOT) return Math.min(Short.MAX_VALUE, view.hidden());
            return 0;
        }

        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    }
}

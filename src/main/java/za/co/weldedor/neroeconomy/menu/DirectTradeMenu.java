/*
 * Runs one player's side of a live two-player trade as a container menu. The viewer edits their
 * own nine-slot offer, sees the other side's offer without being able to touch it, and gets trade
 * state through data slots. Every slot click is wrapped in settle and commit calls on the shared
 * LiveTrade for this side, and each broadcast calls settle first. TradeData computes phase,
 * confirmations, the lock value in tenths, tax rate, revision, both credit offers and the viewer's
 * balance on the server, and the client reads them back at the same indices. Credit changes,
 * confirmations and withdrawals arrive only through handle, which checks the sender against this
 * menu's player.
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
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.direct.LiveTrade;
import za.co.weldedor.neroeconomy.direct.TradeSession;
import za.co.weldedor.neroeconomy.economy.Fees;
import za.co.weldedor.neroeconomy.network.DirectTradePayload;
import za.co.weldedor.neroeconomy.registry.ModMenuTypes;
import za.co.weldedor.nerolandcore.economy.CurrencyApi;

/**
 * Two offer panes and the player's own inventory: our nine give slots, the
 * counterparty's nine shown slots, then the inventory and hotbar.
 */
public final class DirectTradeMenu extends AbstractContainerMenu {
    /**
     * Menu slot indices follow the order the constructor adds them: 0..8 are our give slots, 9..17
     * the counterparty's shown slots, 18..44 the main inventory and 45..53 the hotbar.
     */
    public static final int GIVE_SLOTS = 9;
    public static final int THEIRS_START = GIVE_SLOTS;
    public static final int INVENTORY_START = THEIRS_START + GIVE_SLOTS;

    /**
     * Pixel position of each grid's top-left slot; each further slot in a grid steps 18 pixels
     * right per column and down per row.
     */
    public static final int GIVE_X = 8;
    public static final int THEIRS_X = 116;
    public static final int PANE_Y = 27;
    public static final int INVENTORY_X = 8;
    public static final int INVENTORY_Y = 143;
    public static final int HOTBAR_Y = 201;

    /**
     * Data slot layout: five one-slot values, then the revision as two 16-bit fields (5..6), our
     * credits in 7..10, their credits in 11..14 and the balance in 15..18, which makes 19 slots.
     */
    private static final int PHASE_SLOT = 0;
    private static final int MINE_SLOT = 1;
    private static final int THEIRS_SLOT = 2;
    private static final int LOCK_SLOT = 3;
    private static final int TAX_SLOT = 4;
    private static final int REVISION_SLOT = 5;
    private static final int MY_CREDITS_SLOT = REVISION_SLOT + Packed64.INT_SLOTS;
    private static final int THEIR_CREDITS_SLOT = MY_CREDITS_SLOT + Packed64.SLOTS;
    private static final int BALANCE_SLOT = THEIR_CREDITS_SLOT + Packed64.SLOTS;
    private static final int DATA_COUNT = BALANCE_SLOT + Packed64.SLOTS;

    /**
     * Values of the phase data slot; TradeData reports over before locked, so an ended trade never
     * shows as locked.
     */
    private static final int PHASE_OPEN = 0;
    private static final int PHASE_LOCKED = 1;
    private static final int PHASE_OVER = 2;

    /**
     * Null only for the registry-built menu; each trade-dependent path checks it and falls back to
     * plain containers and synced data.
     */
    private final LiveTrade trade;
    private final TradeSession.Side side;
    private final Player player;
    private final ContainerData data;

    /** Registry construction; unusable for real trades. */
    public DirectTradeMenu(int id, Inventory inventory) {
        this(id, inventory, null, TradeSession.Side.FIRST);
    }

    public DirectTradeMenu(int id, Inventory inventory, LiveTrade trade, TradeSession.Side side) {
        super(ModMenuTypes.DIRECT_TRADE.get(), id);
        this.trade = trade;
        this.side = side;
        this.player = inventory.player;
        // Our pane shows this side's offer and the other pane shows the opposite side's, so the
        // two players' menus mirror each other.
        Container mine = trade != null ? trade.offer(side) : new SimpleContainer(GIVE_SLOTS);
        Container theirs = trade != null ? trade.offer(side.other()) : new SimpleContainer(GIVE_SLOTS);
        // On the server TradeData derives every value from the session; otherwise a
        // SimpleContainerData of the same size only holds what the server sends.
        this.data = trade != null ? new TradeData() : new SimpleContainerData(DATA_COUNT);
        checkContainerSize(mine, GIVE_SLOTS);
        checkContainerSize(theirs, GIVE_SLOTS);
        // These checks protect the fixed index math below, which assumes nine offer slots per pane
        // and 19 data slots.
        checkContainerDataCount(data, DATA_COUNT);
        addDataSlots(data);

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Container index col + row * 3 fills the 3x3 grid row by row; for example row 1,
                // col 2 is offer index 5.
                addSlot(new GiveSlot(mine, col + row * 3, GIVE_X + col * 18, PANE_Y + row * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                addSlot(new ShownSlot(theirs, col + row * 3, THEIRS_X + col * 18, PANE_Y + row * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9..35 form the main grid; indices 0..8, added next, are
                // the hotbar.
                addSlot(new Slot(inventory, col + row * 9 + 9, INVENTORY_X + col * 18, INVENTORY_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, INVENTORY_X + col * 18, HOTBAR_Y));
        }
    }

    // ----- state surfaced to the screen ------------------------------------

    public boolean editable() { return data.get(PHASE_SLOT) == PHASE_OPEN; }
    public boolean locked() { return data.get(PHASE_SLOT) == PHASE_LOCKED; }
    /**
     * TradeData sends 1 or 0 for each confirmation; any nonzero value counts as confirmed.
     */
    public boolean confirmedByMe() { return data.get(MINE_SLOT) != 0; }
    public boolean confirmedByThem() { return data.get(THEIRS_SLOT) != 0; }

    /**
     * A negative value is clamped to zero before the screen uses it.
     */
    public int lockTenths() { return Math.max(0, data.get(LOCK_SLOT)); }

    /**
     * The revision uses only the two fields at 5 and 6, rebuilt into an int.
     */
    public int revision() { return Packed64.readInt(data::get, REVISION_SLOT); }

    /**
     * Each credit value is four 16-bit fields recombined into a long; for example fields 1,0,0,0
     * read as 1 and fields 0,1,0,0 read as 65536.
     */
    public long myCredits() { return Packed64.read(data::get, MY_CREDITS_SLOT); }
    public long theirCredits() { return Packed64.read(data::get, THEIR_CREDITS_SLOT); }

    /** The viewer's own holdings — never the counterparty's. */
    public long balance() { return Packed64.read(data::get, BALANCE_SLOT); }

    /** The tax on an amount at the synced rate, via {@link Fees#feeForBasisPoints}. */
    public long tax(long credited) {
        // A negative synced rate is treated as zero before the fee is computed.
        return Fees.feeForBasisPoints(credited, Math.max(0, data.get(TAX_SLOT)));
    }

    /** How many items are currently offered on one side. */
    public long itemCount(boolean mine) {
        // Adds up stack counts over one pane's nine menu slots: 0..8 for ours, 9..17 for theirs.
        long total = 0;
        int first = mine ? 0 : THEIRS_START;
        for (int slot = first; slot < first + GIVE_SLOTS; slot++) {
            total += slots.get(slot).getItem().getCount();
        }
        return total;
    }

    /**
     * The server asks the live trade; the client has no trade and relies on the synced phase being
     * open.
     */
    private boolean mayEdit() { return trade != null ? trade.mayEdit() : editable(); }

    /**
     * The server checks each stack against the trade's rules; the client checks only the phase.
     */
    private boolean accepts(ItemStack stack) {
        return trade != null ? trade.accepts(side, stack) : editable();
    }

    // ----- transfer ---------------------------------------------------------

    @Override
    public ItemStack quickMoveStack(Player user, int index) {
        // Shift-clicks on the counterparty's pane or on an out-of-range index move nothing.
        if (index < 0 || index >= slots.size() || index >= THEIRS_START && index < INVENTORY_START) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        // Nothing moves while the trade forbids edits.
        if (!slot.hasItem() || !mayEdit()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        // moveItemStackTo shrinks the live stack in place, so this copy taken beforehand is what
        // gets returned.
        ItemStack before = stack.copy();
        if (index < THEIRS_START) {
            // Offer items go back to the inventory, starting from the hotbar end because the
            // search runs in reverse.
            if (!moveItemStackTo(stack, INVENTORY_START, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!accepts(stack) || !moveItemStackTo(stack, 0, GIVE_SLOTS, false)) {
            return ItemStack.EMPTY;
        }
        // A drained slot is cleared through setByPlayer; a partly moved stack is marked changed so
        // the container registers the new count.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack carried, Slot target) {
        // Double-click collecting may use inventory slots at any time and our pane only while
        // editing is allowed; it never uses the shown pane.
        return target.index >= INVENTORY_START || target.index < THEIRS_START && mayEdit();
    }

    @Override
    public boolean canDragTo(Slot slot) {
        // Drag-spreading follows the same rule as collecting.
        return slot.index >= INVENTORY_START || slot.index < THEIRS_START && mayEdit();
    }

    @Override
    public void clicked(int slotIndex, int buttonNum, ContainerInput containerInput, Player user) {
        // The counterparty's shown pane is display-only.
        if (slotIndex >= THEIRS_START && slotIndex < INVENTORY_START) {
            return;
        }
        // With no trade, the click is plain vanilla handling.
        if (trade == null) {
            super.clicked(slotIndex, buttonNum, containerInput, user);
            return;
        }
        // settle runs before the click and commit runs in finally, so this side's commit still
        // happens if vanilla click handling throws.
        trade.settle(side);
        try {
            super.clicked(slotIndex, buttonNum, containerInput, user);
        } finally {
            trade.commit(side);
        }
    }

    @Override
    public void broadcastChanges() {
        // super.broadcastChanges reads the slots and TradeData, so calling settle first puts
        // whatever settle updates into this round of sync.
        if (trade != null) {
            trade.settle(side); // settle before the changes go out
        }
        super.broadcastChanges();
    }

    @Override
    public void removed(Player user) {
        super.removed(user);
        // Dismissing the window ends the trade.
        if (trade != null) {
            trade.windowClosed(side);
        }
    }

    @Override
    public boolean stillValid(Player user) {
        if (trade == null) {
            // The registry-built menu has no trade to end, so it stays valid.
            return true;
        }
        // Valid only for the owning player while the trade is still running.
        return user == player && !trade.session().over();
    }

    /** The one mutating path in. */
    public void handle(ServerPlayer sender, DirectTradePayload intent) {
        // Input is ignored when there is no trade, when the sender is not this menu's player
        // (compared by identity), or when the payload or its action is null.
        if (trade == null || sender != player || intent == null || intent.action() == null) {
            return;
        }
        switch (intent.action()) {
            // SET_CREDITS passes the full long and the request id on to the trade without clamping
            // it here.
            case SET_CREDITS -> trade.setCredits(side, intent.value(), intent.requestId());
            // The value is clamped into int range before confirming.
            case CONFIRM -> trade.confirm(side, (int) Math.max(Integer.MIN_VALUE,
                    Math.min(Integer.MAX_VALUE, intent.value())), intent.requestId());
            case WITHDRAW -> trade.withdraw(side);
        }
    }

    // ----- slots ------------------------------------------------------------

    /** One of our own offer slots. */
    private final class GiveSlot extends Slot {
        GiveSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        /**
         * GiveSlot is a non-static inner class so that placing and picking up can reach the menu's
         * trade and side through accepts and mayEdit.
         */
        @Override
        public boolean mayPlace(ItemStack stack) {
            return accepts(stack);
        }

        @Override
        public boolean mayPickup(Player user) {
            return mayEdit();
        }
    }

    /** The counterparty's offer, display-only. */
    private static final class ShownSlot extends Slot {
        ShownSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Both refusals hold even if a click reaches this slot, on top of the early return in
            // clicked.
            return false;
        }

        @Override
        public boolean mayPickup(Player user) {
            return false;
        }
    }

    // ----- state pane fill ---------------------------------------------------

    private final class TradeData implements ContainerData {
        /**
         * Only the balance is cached per tick; every other index reads the session afresh on each
         * call.
         */
        private final TickCache<Long> balance = new TickCache<>();

        @Override
        public int get(int index) {
            TradeSession session = trade.session();
            if (index == PHASE_SLOT) {
                // Over takes precedence over locked, and any other phase reports as open.
                return session.over() ? PHASE_OVER : session.phase() == TradeSession.Phase.LOCKED ? PHASE_LOCKED : PHASE_OPEN;
            }
            if (index == MINE_SLOT) {
                return session.confirmed(side) ? 1 : 0;
            }
            if (index == THEIRS_SLOT) {
                return session.confirmed(side.other()) ? 1 : 0;
            }
            if (index == LOCK_SLOT) {
                return trade.lockTenths();
            }
            if (index == TAX_SLOT) {
                return Fees.basisPoints(EconomyConfig.TRADE_TAX_PERCENT.get());
            }
            // Each check below needs only an upper bound because the earlier checks have already
            // handled lower indices; for example index 13 is at least 11 and below 15, so it
            // returns field 2 (bits 32..47) of the counterparty's credits.
            if (index < MY_CREDITS_SLOT) {
                return Packed64.get(session.revision(), index - REVISION_SLOT);
            }
            if (index < THEIR_CREDITS_SLOT) {
                return Packed64.get(session.credits(side), index - MY_CREDITS_SLOT);
            }
            if (index < BALANCE_SLOT) {
                return Packed64.get(session.credits(side.other()), index - THEIR_CREDITS_SLOT);
            }
            if (index < DATA_COUNT) {
                // Our own holdings, cached per server tick.
                long balanceValue = balance.get(player.level().getServer().getTickCount(),
                        () -> CurrencyApi.getBalance(player.getUUID(), NeroEconomyCommon.CREDITS));
                // The cached long is split so that indices 15..18 return its fields 0..3.
                return Packed64.get(balanceValue, index - BALANCE_SLOT);
            }
            // Indices past the layout read as zero.
            return 0;
        }

        /**
         * Writes are ignored because every value here is derived from the trade and the balance.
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

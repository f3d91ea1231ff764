/*
 * Runs the owner-only screen of an auto trader on both sides. On the server it uses the trader
 * block entity as its 18-slot container and a BalanceData that reads the player's credit balance
 * into data slots. The client copy starts with an empty SimpleContainer and SimpleContainerData,
 * which vanilla slot and data sync then fill. broadcastChanges sends the player an
 * AutoTraderStatePayload that describes the current trade rule. handle passes client actions to
 * AutoTraders, reports the outcome in chat, and then pushes the state again at once.
 */
package za.co.weldedor.neroeconomy.menu;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.block.AutoTraderBlockEntity;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.goods.GoodsSource;
import za.co.weldedor.neroeconomy.network.AutoTraderPayload;
import za.co.weldedor.neroeconomy.network.AutoTraderStatePayload;
import za.co.weldedor.neroeconomy.network.IntentGuard;
import za.co.weldedor.neroeconomy.network.NeroEconomyNetwork;
import za.co.weldedor.neroeconomy.registry.ModMenuTypes;
import za.co.weldedor.neroeconomy.rules.RuleOutcome;
import za.co.weldedor.neroeconomy.rules.RuleResult;
import za.co.weldedor.neroeconomy.rules.RuleSide;
import za.co.weldedor.neroeconomy.rules.TradeRule;
import za.co.weldedor.neroeconomy.trader.AutoTraders;
import za.co.weldedor.nerolandcore.economy.CurrencyApi;

/**
 * Auto trader menu: a three-by-three input grid, a three-by-three output grid
 * beside it, and the player inventory below. The owner's balance is synced as
 * data slots and the trade rule state is pushed as a payload.
 */
public final class AutoTraderMenu extends AbstractContainerMenu {
    /**
     * Container slots 0 to 8 are inputs and 9 to 17 are outputs, so SLOTS (18) is the container
     * size checked in the constructor.
     */
    public static final int INPUTS = 9;
    public static final int SLOTS = INPUTS * 2;

    public static final int INPUT_X = 8;
    public static final int OUTPUT_X = 70;

    public static final int PANE_Y = 27;

    public static final int INVENTORY_X = 47;
    public static final int INVENTORY_Y = 153;
    public static final int HOTBAR_Y = 211;

    /**
     * One long balance is carried across this many int data slots.
     */
    private static final int DATA_COUNT = Packed64.SLOTS;
    /**
     * Counted in calls to broadcastChanges, since ticks is only advanced there.
     */
    private static final int STATE_TICKS = 10;

    private final Container container;
    /** Null on the client copy. */
    private final AutoTraderBlockEntity trader;
    private final Player player;
    private final ContainerData data;
    /**
     * Null until the first successful send. While it is null, every broadcastChanges call tries to
     * push.
     */
    private AutoTraderStatePayload sent;
    private int ticks;

    /** Client-side menu, created when the container-open packet arrives. */
    public AutoTraderMenu(int id, Inventory playerInv) {
        this(id, playerInv, null);
    }

    public AutoTraderMenu(int id, Inventory playerInv, AutoTraderBlockEntity trader) {
        super(ModMenuTypes.AUTO_TRADER.get(), id);
        this.trader = trader;
        this.player = playerInv.player;
        // On the server the trader itself is the container. The client gets a blank container of
        // the same size, which sync fills.
        this.container = trader != null ? trader : new SimpleContainer(SLOTS);
        // A live balance source is built only on the server with a trader. Everywhere else the
        // data slots are plain storage that sync fills.
        this.data = trader != null && player instanceof ServerPlayer serverPlayer
                ? new BalanceData(serverPlayer) : new SimpleContainerData(DATA_COUNT);
        // Vanilla rejects a container or data holder smaller than the counts the slots and
        // balance() rely on.
        checkContainerSize(container, SLOTS);
        checkContainerDataCount(data, DATA_COUNT);
        addDataSlots(data);

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Container index is col + row * 3. For example, row 1, col 2 gives index 5, drawn
                // at x 44, y 45.
                addSlot(new InputSlot(container, col + row * 3,
                        INPUT_X + col * 18, PANE_Y + row * 18));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Output container indices run 9 to 17 and are drawn to the right of the inputs,
                // starting at x 70.
                addSlot(new OutputSlot(container, INPUTS + col + row * 3,
                        OUTPUT_X + col * 18, PANE_Y + row * 18));
            }
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9 to 35 (the main grid) become menu slots 18 to 44.
                addSlot(new Slot(playerInv, col + row * 9 + 9,
                        INVENTORY_X + col * 18, INVENTORY_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Hotbar indices 0 to 8 become menu slots 45 to 53.
            addSlot(new Slot(playerInv, col, INVENTORY_X + col * 18, HOTBAR_Y));
        }
    }

    /**
     * Rebuilds the long from the data slots starting at index 0. On the client these values are
     * whatever the server last synced.
     */
    public long balance() {
        return Packed64.read(data::get, 0);
    }

    /**
     * Both the trader's canPlaceItem and the goods source check for this player must pass.
     */
    private boolean accepts(int slot, ItemStack stack) {
        return container.canPlaceItem(slot, stack) && GoodsSource.allowed(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= this.slots.size()) {
            return ItemStack.EMPTY;
        }

        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        // A container stack goes to menu slots 18 to 53. Because reverse is true, filling starts
        // from the hotbar end.
        if (index < SLOTS) {
            if (!this.moveItemStackTo(stack, SLOTS, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!accepts(0, stack) || !this.moveItemStackTo(stack, 0, INPUTS, false)) {
            return ItemStack.EMPTY;
        }

        // moveItemStackTo shrinks the stack in place. A drained slot is cleared; otherwise it is
        // only marked changed.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        // The copy taken before the move is returned, not the remainder.
        return before;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client copy has no trader and stays open. The server closes the menu for any other
        // player, for a player no longer anchored to the trader, or for a non-owner.
        if (trader == null) {
            return true;
        }
        return player == this.player
                && IntentGuard.anchored(player, trader)
                && trader.isOwner(player.getUUID());
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Pushes when nothing has been sent yet or when the counter reaches STATE_TICKS. After a
        // send, ticks is 0, so the tenth later call pushes again.
        if (trader != null && (sent == null || ++ticks >= STATE_TICKS)) {
            pushState();
        }
    }

    private void pushState() {
        // The counter resets before the guards, so the wait restarts even when nothing goes out.
        ticks = 0;
        if (!(player instanceof ServerPlayer serverPlayer)
                || !(trader.getLevel() instanceof ServerLevel level)) {
            return;
        }
        AutoTraderStatePayload state = state(serverPlayer, level);
        // A state that equals the last one sent is not resent.
        if (state.equals(sent)) {
            return;
        }
        sent = state;
        NeroEconomyNetwork.sendToPlayer(serverPlayer, state);
    }

    private AutoTraderStatePayload state(ServerPlayer serverPlayer, ServerLevel level) {
        long cap = EconomyConfig.RULE_DAILY_VALUE_CAP.get();
        // While the economy is frozen, no rule is reported and today's value shows as zero.
        if (EconomyHealth.frozen()) {
            return AutoTraderStatePayload.none(containerId, 0L, cap);
        }
        // Today's traded value for this player, taken from the rule store at the currency
        // provider's current time.
        long today = EconomyStore.get(level.getServer()).rules().valueToday(
                new PlayerAccountId(serverPlayer.getUUID()),
                NeroEconomyCommon.CURRENCY_PROVIDER.now());
        TradeRule rule = AutoTraders.rule(level, trader.getBlockPos(), serverPlayer.getUUID());
        if (rule == null) {
            return AutoTraderStatePayload.none(containerId, today, cap);
        }
        return new AutoTraderStatePayload(containerId, true, rule.buys(), rule.tag(),
                rule.target(), rule.limitPrice(), rule.perDay(), rule.total(), rule.done(),
                rule.filledToday(), rule.status().ordinal(), rule.paused(), rule.budget(),
                today, cap);
    }

    public void handle(ServerPlayer sender, AutoTraderPayload payload) {
        // Ignores payloads from anyone other than this menu's player, null or actionless payloads,
        // and a trader that is not in a server level.
        if (trader == null || sender != player || payload == null || payload.action() == null
                || !(trader.getLevel() instanceof ServerLevel level)) {
            return;
        }
        switch (payload.action()) {
            case APPLY -> apply(sender, level, payload);
            case PAUSE, RESUME -> {
                boolean pause = payload.action() == AutoTraderPayload.Action.PAUSE;
                RuleOutcome outcome = AutoTraders.setPaused(sender, trader, pause);
                if (outcome.ok()) {
                    say(sender, pause ? "command.neroeconomy.rule.paused"
                            : "command.neroeconomy.rule.resumed");
                } else {
                    refuse(sender, outcome.result());
                }
            }
            case DELETE -> {
                RuleOutcome outcome = AutoTraders.delete(sender, trader);
                if (outcome.ok()) {
                    say(sender, outcome.refundedToClaim()
                                    ? "message.neroeconomy.auto_trader.deleted_claim"
                                    : "message.neroeconomy.auto_trader.deleted",
                            outcome.refunded());
                } else {
                    refuse(sender, outcome.result());
                }
            }
            default -> {
            }
        }
        // Pushes right after the action instead of waiting for STATE_TICKS. pushState still skips
        // the send if nothing changed.
        pushState();
    }

    private void apply(ServerPlayer sender, ServerLevel level, AutoTraderPayload payload) {
        // Only sell rules go through the goods source refusal check.
        if (!payload.buy() && GoodsSource.refused(sender)) {
            return;
        }
        // Taken before applying, so that a failure can tell whether the earlier rule has since
        // disappeared.
        boolean hadRule = AutoTraders.rule(level, trader.getBlockPos(), sender.getUUID())
                != null;
        // A null target becomes empty and is trimmed. For tag rules one leading # is dropped, so "
        // #logs" becomes "logs".
        String target = payload.target() == null ? "" : payload.target().trim();
        if (payload.tag() && target.startsWith("#")) {
            target = target.substring(1);
        }
        RuleOutcome outcome = AutoTraders.apply(sender, trader,
                payload.buy() ? RuleSide.BUY : RuleSide.SELL,
                payload.tag(), target, payload.limitPrice(), payload.perDay(),
                payload.total(), payload.requestId() == null
                        ? UUID.randomUUID() : payload.requestId());
        // A stale request ends silently, with no message.
        if (outcome.result() == RuleResult.STALE_REQUEST) {
            return;
        }
        if (!outcome.ok()) {
            refuse(sender, outcome.result());
            // The rule existed before this attempt and is gone after the failure, so the player is
            // told the previous rule was returned.
            if (hadRule && AutoTraders.rule(level, trader.getBlockPos(),
                    sender.getUUID()) == null) {
                say(sender, "message.neroeconomy.auto_trader.previous_returned");
            }
            return;
        }

        TradeRule rule = outcome.rule();
        // Tag targets are shown with a # in front; item targets use the item's display name.
        Component what = rule.tag()
                ? Component.literal("#" + rule.target())
                : TradeMessages.itemName(rule.target());
        say(sender, rule.buys() ? "message.neroeconomy.auto_trader.applied_buy"
                        : "message.neroeconomy.auto_trader.applied_sell",
                rule.perDay(), what, rule.limitPrice(), rule.total());
    }

    private static void say(ServerPlayer player, String key, Object... args) {
        player.sendSystemMessage(Component.translatable(key, args));
    }

    private static void refuse(ServerPlayer player, RuleResult result) {
        player.sendSystemMessage(Component.translatable(
                "command.neroeconomy.rule.refused", Component.translatable(result.translationKey())));
    }

    /** Input slot: takes only what the trader and the goods source allow. */
    private final class InputSlot extends Slot {
        InputSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return accepts(getContainerSlot(), stack);
        }
    }

    /** Closed: results arrive by trading, not by hand. */
    private static final class OutputSlot extends Slot {
        OutputSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        /**
         * Always false, so neither clicks nor quick-move can put anything here.
         */
        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }
    }

    /** The owner's balance, cached per server tick and packed into data slots. */
    private static final class BalanceData implements ContainerData {
        private final ServerPlayer player;
        /**
         * Each data index calls get separately. Keying the cache on the server tick count lets
         * those calls share one balance lookup per tick, so the parts come from the same value.
         */
        private final TickCache<Long> balance = new TickCache<>();

        BalanceData(ServerPlayer player) {
            this.player = player;
        }

        @Override
        public int get(int index) {
            // Computes the whole balance and returns only the int part for the requested index.
            long balance = this.balance.get(player.level().getServer().getTickCount(),
                    () -> CurrencyApi.getBalance(player.getUUID(),
                            NeroEconomyCommon.CREDITS));
            return Packed64.get(balance, index);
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

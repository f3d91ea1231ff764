package za.co.weldedor.neroeconomy.vault;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.goods.GoodsSection;
import za.co.weldedor.neroeconomy.goods.Lot;
import za.co.weldedor.neroeconomy.link.EconomyAlerts;
import za.co.weldedor.neroeconomy.market.MarketLimits;
import za.co.weldedor.nerolandcore.link.LinkAlert;

/**
 * Moves goods between player inventories and their {@link Vault}.
 */
public final class VaultStacks {
    private static final int ROW = 9;

    /**
     * How many times {@link #cap()} a vault may hold before deliveries to it are logged as over
     * bound. Deliveries are still stored.
     */
    public static final int HARD_BOUND_FACTOR = 4;

    /**
     * Example: a configured 100 gives 99, and a configured 5 gives 9.
     */
    public static int cap() {
        // Rounded down to whole rows, and at least one row.
        return Math.max(ROW, EconomyConfig.VAULT_STACKS.get() / ROW * ROW);
    }

    /** The cap for deposits; never above {@link #cap()}. */
    public static int tradeCap() {
        // Can sit below cap(), so deposits stop before deliveries would be flagged as over cap.
        return Math.min(cap(), EconomyConfig.MAX_CLAIM_STACKS_PER_PLAYER.get());
    }

    /** The stack count past which deliveries are logged as over bound. */
    public static int hardBound() {
        // Example: a cap of 27 gives 108.
        return cap() * HARD_BOUND_FACTOR;
    }

    private static AccountId account(UUID player) {
        return new PlayerAccountId(player);
    }

    /** Over-bound deliveries since the last warning. */
    private static final AtomicLong OVER_BOUND = new AtomicLong();

    /**
     * Starts at 0, so the first over-bound delivery logs at once.
     */
    private static volatile long nextWarnAt;

    private static final long WARN_INTERVAL_MILLIS = 600_000L;

    private VaultStacks() {
    }

    /** How many stacks this player's vault holds. */
    public static int stackCount(EconomyStore store, UUID player) {
        return store == null || player == null ? 0 : store.vault().stackCount(player);
    }

    /** This player's held stacks as item stacks. */
    public static List<ItemStack> stacks(EconomyStore store, UUID player) {
        List<ItemStack> out = new ArrayList<>();

        if (store == null || player == null) {
            return out;
        }

        GoodsSection goods = store.goods();
        for (Lot lot : store.vault().stacks(player)) {
            ItemStack stack = goods.stackOf(lot);
            if (!stack.isEmpty()) {
                out.add(stack);
            }
        }
        return out;
    }

    /** Whether a whole deposit would fit under the trade cap as things stand. */
    public static boolean canAccept(EconomyStore store, UUID player, List<ItemStack> stacks) {
        if (store == null || player == null || stacks == null) {
            return false;
        }
        GoodsSection goods = store.goods();
        List<Lot> lots = new ArrayList<>(stacks.size());
        for (ItemStack stack : stacks) {
            // Stacks that give no lot here are left out, so they count against nothing.
            Lot lot = goods.peekLot(stack);
            if (lot != null) {
                lots.add(lot);
            }
        }
        return store.vault().canAccept(account(player), lots, tradeCap(), goods.limits());
    }

    /**
     * Adds one stack to a player's vault. Deliveries are never refused; going over the cap only
     * raises an alert. An empty stack is ignored.
     */
    public static void deliver(EconomyStore store, UUID player, ItemStack stack) {
        if (store == null || player == null || stack == null || stack.isEmpty()) {
            return;
        }

        GoodsSection goods = store.goods();
        Lot lot = goods.lotOf(stack);
        // A stack with no lot is not stored anywhere.
        if (lot == null) {
            return;
        }
        Vault.Delivery delivery = store.vault().deliver(account(player), List.of(lot), cap(), hardBound(),
                goods.limits());

        // Both reports follow the store, so neither can stop the delivery.
        if (delivery.overBound()) {
            warnOverBound();
        }

        if (delivery.overCap()) {
            try {
                EconomyAlerts.raise(NeroEconomyCommon.CURRENCY_PROVIDER.serverOrNull(),
                        player, EconomyAlerts.Kind.VAULT_FULL, LinkAlert.Severity.INFO);
            } catch (RuntimeException | LinkageError ignored) {
                // The delivery is already stored; a failed alert must not undo it.
            }
        }
    }

    /** Counts an over-bound delivery and logs the count at most once per interval. */
    private static void warnOverBound() {
        OVER_BOUND.incrementAndGet();

        long now = System.currentTimeMillis();

        if (now < nextWarnAt) {
            return;
        }

        nextWarnAt = now + WARN_INTERVAL_MILLIS;
        // getAndSet(0) makes each log report only what happened since the previous one.
        NeroEconomyCommon.LOGGER.warn("[NeroEconomy] {} system deliveries have gone to vaults holding more than {} stacks. "
                        + "Nothing was lost, but those vaults need emptying at a Bank Terminal.",
                OVER_BOUND.getAndSet(0), hardBound());
    }

    /** Moves as much of the vault into the player's inventory as fits. Returns how many items moved. */
    public static int collect(EconomyStore store, ServerPlayer player) {
        if (store == null || player == null || EconomyHealth.frozen()) {
            // Nothing leaves the vault while the economy is frozen.
            return 0;
        }
        GoodsSection goods = store.goods();
        VaultSection vault = store.vault();

        AccountId account = account(player.getUUID());

        int delivered = 0;
        // One copy is walked by index while the live list shrinks; the gone offset maps between
        // them.
        List<Lot> held = vault.stacks(account);
        int gone = 0;

        for (int index = 0; index < held.size(); index++) {
            Lot lot = held.get(index);
            ItemStack stack = goods.stackOf(lot);

            // A stack with no item form stays in the vault and is not counted in gone, since it
            // does not shift anything.
            if (stack.isEmpty()) {
                continue;
            }

            int moved = give(player, stack);
            if (moved > 0) {
                // Stacks emptied earlier in this pass have shifted the later ones down.
                vault.withdrawAt(account, index - gone, moved);
                // Only a fully emptied stack shifts later ones. Example: with A, B, C held and A
                // given in full, B is withdrawn at index 0.
                if (moved >= lot.count()) {
                    gone++;
                }
                delivered += moved;
            }
        }
        return delivered;
    }

    /** Gives what fits and delivers the rest to the vault. Returns how many items were given. */
    public static int giveOrDeliver(EconomyStore store, ServerPlayer player, ItemStack stack) {
        if (store == null || player == null || stack == null || stack.isEmpty()) {
            return 0;
        }

        // Passes a copy so the caller's stack is never changed. The remainder is worked out from
        // the original count.
        int moved = give(player, stack.copy());
        if (moved < stack.getCount()) {
            deliver(store, player.getUUID(), stack.copyWithCount(stack.getCount() - moved));
        }
        return moved;
    }

    /** Gives a stack back, dropping what does not fit at the player's feet. */
    public static void handBack(ServerPlayer player, ItemStack stack) {
        if (player == null || stack == null || stack.isEmpty()) {
            return;
        }

        int moved = give(player, stack);
        if (moved < stack.getCount()) {
            // What does not fit is dropped at the player's block position.
            Block.popResource(player.level(), player.blockPosition(), stack.copyWithCount(stack.getCount() - moved));
        }
    }

    /** Whether the whole stack fits in the player's inventory. */
    public static boolean fits(ServerPlayer player, ItemStack stack) {
        return player != null && stack != null && !stack.isEmpty() && deliverable(player, stack) >= stack.getCount();
    }

    /** Puts what fits into the inventory and returns how many items went in. */
    private static int give(ServerPlayer player, ItemStack stack) {
        int fits = deliverable(player, stack);
        if (fits <= 0) {
            return 0;
        }

        ItemStack moving = stack.copyWithCount(fits);
        player.getInventory().add(moving);
        // add() shrinks moving by what it placed. Example: 40 fit and 8 are left, so 32 went in.
        return Math.max(0, fits - moving.getCount());
    }

    /** How many of {@code stack} the player's non-equipment slots can take. */
    private static int deliverable(ServerPlayer player, ItemStack stack) {
        NonNullList<ItemStack> slots = player.getInventory().getNonEquipmentItems();
        int perSlot = player.getInventory().getMaxStackSize(stack);
        // Damaged or unstackable items count only empty slots, never room on partial ones.
        boolean stackable = stack.isStackable() && !stack.isDamaged();

        int freeSlots = 0;
        long partial = 0;
        for (ItemStack slot : slots) {
            if (slot.isEmpty()) {
                freeSlots++;
            } else if (stackable && ItemStack.isSameItemSameComponents(slot, stack)) {
                // Summed as a long and clamped before the call. Example: a 64 limit with 50 in a
                // slot adds 14.
                partial += Math.max(0, perSlot - slot.getCount());
            }
        }
        return MarketLimits.deliverable(stack.getCount(), freeSlots, MarketLimits.clampCount(partial), perSlot,
                stackable);
    }

}

/*
 * Container that stands between the vault menu's grid and a player's stored vault in the economy
 * store. It loads a window of the player's vault stacks into 54 slot stacks, records in a parallel
 * array which lot each slot held, and notes the vault's revision. Any change to the slots sets a
 * touched flag; refresh commits touched edits and reloads when the vault's revision or the slot
 * cap has changed. A commit reads each slot back as a lot and hands refused or excess items back
 * to the player. It then either stores the whole window or, when the vault changed elsewhere in
 * the meantime, applies only the net change and reloads.
 */
package za.co.weldedor.neroeconomy.menu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.goods.GoodsSection;
import za.co.weldedor.neroeconomy.goods.GoodsSource;
import za.co.weldedor.neroeconomy.goods.Lot;
import za.co.weldedor.neroeconomy.market.MarketSavedData;
import za.co.weldedor.neroeconomy.vault.VaultSection;
import za.co.weldedor.neroeconomy.vault.VaultSlotRule;
import za.co.weldedor.neroeconomy.vault.VaultStacks;
import za.co.weldedor.neroeconomy.vault.VaultWindow;

final class VaultView implements Container {

    private final EconomyStore store;
    private final ServerPlayer player;
    private final AccountId account;
    private final NonNullList<ItemStack> slots = NonNullList.withSize(VaultMenu.SLOTS, ItemStack.EMPTY);
    // What each slot held as of the last load or commit.
    private final Lot[] agreed = new Lot[VaultMenu.SLOTS];

    private VaultWindow window;
    /**
     * Vault revision for this account at the last load or commit; -1 until the first load.
     */
    private long revision = -1;
    /**
     * Number of usable slots: the global stack cap clamped to 54.
     */
    private int active;
    /**
     * Set by container writes and cleared by load and commit.
     */
    private boolean touched;

    VaultView(EconomyStore store, ServerPlayer player) {
        this.store = store;
        this.player = player;
        this.account = new PlayerAccountId(player.getUUID());
        load();
    }

    int active() {
        return active;
    }

    int hidden() {
        return window.hiddenCount();
    }

    /**
     * Refused while the economy is frozen, when the player may not supply goods, or when the item
     * is not tradeable.
     */
    boolean accepts(ItemStack stack) {
        return !EconomyHealth.frozen() && GoodsSource.allowed(player)
                && MarketSavedData.tradeable(stack, player.registryAccess());
    }

    void refresh() {
        if (touched) {
            commit();
        }
        // A change in the cap also forces a reload, since it changes which slots are active.
        if (store.vault().revision(account) != revision
                || Math.min(VaultMenu.SLOTS, VaultStacks.cap()) != active) {
            load();
        }
    }

    private void load() {
        GoodsSection goods = store.goods();
        active = Math.min(VaultMenu.SLOTS, VaultStacks.cap());
        // The window is built from the stored stacks for the active slot count, with
        // goods::showable passed as its filter.
        window = VaultWindow.open(store.vault().stacks(account), active, goods::showable);
        for (int slot = 0; slot < VaultMenu.SLOTS; slot++) {
            Lot lot = window.slot(slot);
            agreed[slot] = lot;
            slots.set(slot, lot == null ? ItemStack.EMPTY : goods.stackOf(lot));
        }
        revision = store.vault().revision(account);
        touched = false;
    }

    void commit() {
        // touched is cleared even when a freeze stops the write.
        touched = false;
        if (EconomyHealth.frozen()) {
            return;
        }
        GoodsSection goods = store.goods();
        VaultSection vault = store.vault();
        // Reading every slot back first also hands refused or excess items to the player before
        // anything is stored.
        Lot[] now = new Lot[VaultMenu.SLOTS];
        for (int slot = 0; slot < VaultMenu.SLOTS; slot++) {
            now[slot] = lotIn(slot, goods);
        }
        // The vault changed elsewhere since this screen loaded: apply only the net change, then reload.
        if (vault.revision(account) != revision) {
            applyDifference(now, vault, goods);
            load();
            return;
        }
        // Only active slots are written into the window; lotIn has already emptied the inactive
        // ones.
        for (int slot = 0; slot < active; slot++) {
            window.set(slot, now[slot]);
        }
        // Each slot index that window.surface yields is refilled from the window, so the screen
        // and agreed match what replaceAll stores.
        for (int slot : window.surface(goods::showable)) {
            now[slot] = window.slot(slot);
            slots.set(slot, goods.stackOf(now[slot]));
        }
        vault.replaceAll(account, window.contents());
        System.arraycopy(now, 0, agreed, 0, now.length);
        // The new revision becomes the baseline for the next commit's conflict check.
        revision = vault.revision(account);
    }

    /**
     * Returns the lot a slot now holds, or null. When the items may not stay, it clears the slot
     * and hands them back to the player.
     */
    private Lot lotIn(int slot, GoodsSection goods) {
        ItemStack stack = slots.get(slot);
        if (stack.isEmpty()) {
            // An empty but distinct stack is swapped for the shared EMPTY instance.
            if (stack != ItemStack.EMPTY) slots.set(slot, ItemStack.EMPTY);
            return null;
        }
        Lot before = agreed[slot];
        Lot seen = goods.peekLot(stack);
        // For the same goods as last agreed, growth is allowed only if the stack would still be
        // accepted, and VaultSlotRule decides how many may stay. If it allows 12 where 16 are
        // seen, 4 are split off and handed back, and a lot of 12 is kept.
        if (slot < active && before != null && seen != null && seen.sameGoods(before)) {
            int stay = VaultSlotRule.mayStay(before.count(), seen.count(),
                    seen.count() <= before.count() || accepts(stack));
            if (stay == seen.count()) return seen;
            VaultStacks.handBack(player, stack.split(seen.count() - stay));
            return seen.withCount(stay);
        }
        // New or different goods need an active slot, acceptance and a lot from the goods section.
        // Otherwise the whole stack goes back to the player.
        if (slot < active && accepts(stack)) {
            Lot lot = goods.lotOf(stack);
            if (lot != null) return lot;
        }
        slots.set(slot, ItemStack.EMPTY);
        VaultStacks.handBack(player, stack);
        return null;
    }

    /**
     * The net change per goods key is now minus agreed. With 10 agreed and 4 now, the change is
     * -6, which is withdrawn from the vault; if the vault only gives back 2, the 4 that are short
     * are added to missing and logged.
     */
    private void applyDifference(Lot[] now, VaultSection vault, GoodsSection goods) {
        Map<Lot.Key, Long> change = new HashMap<>();
        for (Lot lot : now) {
            if (lot != null) change.merge(lot.key(), (long) lot.count(), Long::sum);
        }
        for (Lot lot : agreed) {
            if (lot != null) change.merge(lot.key(), (long) -lot.count(), Long::sum);
        }
        long missing = 0;
        for (Map.Entry<Lot.Key, Long> entry : change.entrySet()) {
            Lot.Key key = entry.getKey();
            long amount = entry.getValue();
            if (amount < 0) {
                missing += (-amount) - vault.withdraw(account, key.item(), key.payload(), -amount);
            } else {
                long left = amount;
                while (left > 0) {
                    // Lot counts are int, so a larger net gain is delivered in chunks of at most
                    // Integer.MAX_VALUE.
                    int chunk = (int) Math.min(left, Integer.MAX_VALUE);
                    vault.deliver(account, List.of(new Lot(key.item(), chunk, key.payload())),
                            VaultStacks.cap(), VaultStacks.hardBound(), goods.limits());
                    left -= chunk;
                }
            }
        }
        if (missing > 0) {
            NeroEconomyCommon.LOGGER.warn("[NeroEconomy] A vault screen and the vault behind it disagreed and could not be"
                    + " reconciled exactly; {} items were taken out that the vault no longer held.", missing);
        }
    }


    @Override
    public int getContainerSize() {
        return VaultMenu.SLOTS;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : slots) {
            if (!stack.isEmpty()) return false;
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < VaultMenu.SLOTS ? slots.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack removed = ContainerHelper.removeItem(slots, slot, count);
        if (!removed.isEmpty()) touched = true;
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack removed = ContainerHelper.takeItem(slots, slot);
        if (!removed.isEmpty()) touched = true;
        return removed;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Writes outside the grid are ignored.
        if (slot < 0 || slot >= VaultMenu.SLOTS) return;
        slots.set(slot, stack);
        touched = true;
    }

    @Override
    public void setChanged() {
        touched = true;
    }

    @Override
    public boolean stillValid(Player user) {
        // Valid only for the player the view was built for, and never while the economy is frozen.
        return user == player && !EconomyHealth.frozen();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Slots past the cap never accept items.
        return slot < active && accepts(stack);
    }

    /**
     * Clearing does nothing, so the vault contents change only through commit.
     */
    @Override
    public void clearContent() {
    }
}

package za.co.weldedor.neroeconomy.handbook;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomySavedData;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.registry.ModItems;
import za.co.weldedor.neroeconomy.vault.VaultStacks;

/**
 * The once-per-player Trader's Handbook gift.
 *
 * On join it changes only the persistent once-flag and hands over one stack.
 * The number of kept flags is capped at MAX_FLAGS.
 */
public final class HandbookGift {
    public static final int MAX_FLAGS = 1000000;
    public static final String GIVEN = "gui.neroeconomy.handbook.given";
    public static final String GIVEN_TO_VAULT = "gui.neroeconomy.handbook.given_vault";

    private HandbookGift() {}

    /** True when the handbook should be given now. */
    public static boolean shouldGive(boolean configured, boolean healthFrozen, boolean spectator,
                                     boolean already, int flagsKept) {
        // A negative count never gives. The cap is exclusive, so 999999 kept flags still gives and
        // 1000000 does not.
        return configured && !healthFrozen && !spectator && !already
            && flagsKept >= 0 && flagsKept < MAX_FLAGS;
    }

    /** Gives the handbook to a joining player who has not had one yet. */
    public static void joined(ServerPlayer player) {
        // Without a server there is no ledger, so nothing is given.
        if (player == null || player.level().getServer() == null) return;
        boolean configured = EconomyConfig.GIVE_HANDBOOK_ON_FIRST_JOIN.get();
        boolean frozen = EconomyHealth.frozen();
        // Config and freeze are checked before the store is loaded. This is why shouldGive below
        // is passed true and false for them.
        if (!configured || frozen) return;
        EconomyStore store = EconomyStore.get(player.level().getServer());
        EconomySavedData ledger = store.ledger();
        if (!shouldGive(true, false, player.isSpectator(), ledger.handbookGiven(player.getUUID()),
            ledger.handbookGivenCount())) {
            return;
        }
        // A false result stops the give, so the book is never handed over without a fresh flag.
        if (!ledger.markHandbookGiven(player.getUUID())) return;
        // The flag is set before the give, so the book is granted at most once.
        int quantity = VaultStacks.giveOrDeliver(store, player, new ItemStack(ModItems.TRADERS_HANDBOOK.get()));
        // A quantity of 0 or less selects the vault message.
        player.sendSystemMessage(Component.translatable(quantity > 0 ? GIVEN : GIVEN_TO_VAULT));
    }
}

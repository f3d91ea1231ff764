package za.co.weldedor.neroeconomy.network;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;

import za.co.weldedor.neroeconomy.economy.EconomyHealth;

/**
 * Per-action validation of a client intent, layered on top of {@link IntentRules}: anchor
 * reach, menu state, per-player rate limits and the economy freeze.
 */
public final class IntentGuard {
    /**
     * One limiter is shared by every player and intent, keyed by player UUID. nanoTime gives a
     * monotonic clock that wall-clock changes cannot shift.
     */
    private static final RateLimiter LIMITER = new RateLimiter(System::nanoTime);

    private IntentGuard() { }

    /**
     * Re-derive that a block-entity anchor is still live, still in the player's dimension,
     * still registered, and within reach. A {@code null} anchor passes only on the client
     * side.
     */
    public static boolean anchored(Player player, BlockEntity anchor) {
        if (player == null) {
            return false;
        }
        if (anchor == null) {
            return player.level().isClientSide();
        }
        BlockPos pos = anchor.getBlockPos();
        // Compared by identity: the anchor's level must be the same level object the player is in.
        boolean sameLevel = anchor.getLevel() == player.level();
        // The lookup must return this exact instance, so a block broken and replaced at pos no
        // longer counts.
        boolean present = !anchor.isRemoved()
                && sameLevel
                && player.level().getBlockEntity(pos) == anchor;
        // Measured to the block centre. Example: 8 blocks away gives 64.0, which passes, while 8.1
        // blocks gives about 65.6, which fails.
        double distanceSq = player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        return IntentRules.anchored(present, sameLevel, distanceSq);
    }

    public static boolean mayAct(Player player, AbstractContainerMenu menu) {
        return player != null && menu != null && IntentRules.mayAct(
                player.isAlive(), player.isSpectator(),
                player.containerMenu == menu, menu.stillValid(player));
    }

    /**
     * The server-side menu resolver for an intent: the player's open menu, if it is of the
     * expected class, carries the expected container id, and {@link #mayAct} holds. A stale
     * payload naming an older window finds a different {@code containerId} and is rejected
     * here. {@code null} means reject.
     */
    public static <M extends AbstractContainerMenu> M openMenu(
            ServerPlayer player, Class<M> expected, int containerId) {
        if (player == null || player.containerMenu == null) {
            return null;
        }
        AbstractContainerMenu open = player.containerMenu;
        // Class and id are checked before the cast below, so the cast never throws.
        if (!IntentRules.addressed(
                expected.isInstance(open), open.containerId, containerId)) {
            return null;
        }
        M menu = expected.cast(open);
        return mayAct(player, menu) ? menu : null;
    }

    public static boolean withinBudget(Player player, RateLimiter.Budget budget) {
        return player != null && withinBudget(player.getUUID(), budget);
    }

    public static boolean withinBudget(UUID player, RateLimiter.Budget budget) {
        return LIMITER.tryAcquire(player, budget);
    }

    /**
     * The common client-button guard — rate, menu revalidation and, for VALUE actions, the
     * freeze check in one call.
     */
    public static boolean button(
            Player player, AbstractContainerMenu menu, RateLimiter.Budget budget) {
        if (!(player instanceof ServerPlayer)) {
            return false;
        }
        // The budget is checked first and short-circuits. tryAcquire runs even when the menu check
        // then fails, and an exhausted budget skips the menu check.
        if (!withinBudget(player, budget) || !mayAct(player, menu)) {
            return false;
        }
        // Only VALUE actions consult the freeze.
        return budget != RateLimiter.Budget.VALUE
                || !refusedWhileFrozen((ServerPlayer) player);
    }

    /**
     * Refuses a value-moving action while the economy is frozen, telling the player why.
     */
    public static boolean refusedWhileFrozen(ServerPlayer player) {
        // Returns true whenever the economy is frozen, even for a null player; the message is sent
        // only when there is a player.
        if (!EconomyHealth.frozen()) {
            return false;
        }
        if (player != null) {
            player.sendSystemMessage(Component.translatable("message.neroeconomy.frozen"));
        }
        return true;
    }

    /**
     * Drops this player's entry from the shared limiter.
     */
    public static void forget(UUID player) {
        LIMITER.forget(player);
    }

    public static void clear() {
        LIMITER.clear();
    }
}

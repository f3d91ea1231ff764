package za.co.weldedor.neroeconomy.hub;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.level.block.entity.BlockEntity;

import za.co.weldedor.neroeconomy.block.BankTerminalBlockEntity;
import za.co.weldedor.neroeconomy.menu.EconomyHubMenu;
import za.co.weldedor.neroeconomy.menu.VaultMenu;
import za.co.weldedor.neroeconomy.network.IntentGuard;

// The server-side doorway into the Economy Hub and the vault view. It also decides which tab a
// hub opens on when it was opened *without* naming one.
public final class HubOpener {

    /** The menu's translatable title. */
    public static final String TITLE = "container.neroeconomy.economy_hub";

    private HubOpener() {}

    /** Opens the hub at an anchor, on the given tab or the anchor's own. */
    public static void open(ServerPlayer player, BlockEntity anchor, HubTab tab) {
        // A missing player or a block entity that is not a hub anchor opens nothing.
        if (player == null || !(anchor instanceof HubAnchor hubAnchor)) {
            return;
        }
        // A null tab means "the caller had no opinion" — ask the anchor for its own preference.
        HubTab opening = tab != null ? tab : hubAnchor.hubTab();
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new EconomyHubMenu(id, inv, anchor, opening), Component.translatable(TITLE)));
    }

    /**
     * Opens an anchor's vault view. False for something that is not a bank terminal: nothing
     * opens.
     */
    public static boolean openVault(ServerPlayer player, BlockEntity anchor) {
        if (player == null || !(anchor instanceof BankTerminalBlockEntity)) {
            return false;
        }
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new VaultMenu(id, inv, player, anchor),
                Component.translatable("container.neroeconomy.vault")));
        return true;
    }

    /**
     * The nearest hub anchor within a small reach of the player that passes
     * {@link IntentGuard#anchored}, searching loaded chunks only. {@code null} without a player
     * or with no such anchor in reach.
     */
    public static BlockEntity nearestAnchor(ServerPlayer player) {
        if (player == null) {
            return null;
        }

        BlockPos centre = player.blockPosition();
        // The window spans ±8 blocks; at x = 30 that is chunk columns 22>>4 = 1 through 38>>4 = 2.
        // The shift floors, so x = -1 lands in column -1.
        int reach = 8;
        BlockEntity best = null;
        double bestSquared = Double.MAX_VALUE;
        for (int cx = (centre.getX() - reach) >> 4; cx <= (centre.getX() + reach) >> 4; cx++) {
            for (int cz = (centre.getZ() - reach) >> 4; cz <= (centre.getZ() + reach) >> 4; cz++) {
                // Unloaded chunks are skipped, so the search never loads one.
                if (!player.level().hasChunk(cx, cz)) {
                    continue;
                }
                for (BlockEntity blockEntity : player.level().getChunk(cx, cz).getBlockEntities().values()) {
                    if (blockEntity instanceof HubAnchor && IntentGuard.anchored(player, blockEntity)) {
                        // Distance is only compared here, not bounded; what counts as reachable is
                        // the chunk window plus IntentGuard.anchored.
                        double squared = blockEntity.getBlockPos().distToCenterSqr(player.position());
                        // Strictly less, so when two anchors are equally close the first one found
                        // is kept.
                        if (squared < bestSquared) {
                            bestSquared = squared;
                            best = blockEntity;
                        }
                    }
                }
            }
        }

        return best;
    }
}

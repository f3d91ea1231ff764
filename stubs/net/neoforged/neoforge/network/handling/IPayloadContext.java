// Stand-in for net.neoforged.neoforge.network.handling.IPayloadContext: where a received payload is handled.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** Runs the task on the receiving side's main thread. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    /** The receiving client's player, or on the server the player who sent the payload. */
    Player player();
}

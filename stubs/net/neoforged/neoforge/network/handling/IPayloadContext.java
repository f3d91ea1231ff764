// Stand-in for net.neoforged.neoforge.network.handling.IPayloadContext (I): a plain replacement written from the mod's calls.
package net.neoforged.neoforge.network.handling;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    default CompletableFuture<Void> enqueueWork(Runnable task) { return null; }
    default Player player() { return null; }
}

// Stand-in for za.co.weldedor.nerolandcore.data.PlayerDataErasure (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.data;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.server.MinecraftServer;

public class PlayerDataErasure {
    public static void register(PlayerDataErasure.Eraser eraser) { }
    public static void erase(MinecraftServer server, UUID player) { }
    protected PlayerDataErasure() {}
    public interface Eraser {
        void erase(MinecraftServer server, UUID player);
    }
}

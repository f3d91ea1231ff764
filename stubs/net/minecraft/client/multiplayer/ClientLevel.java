// Stand-in for net.minecraft.client.multiplayer.ClientLevel (I): a plain replacement written from the mod's calls.
package net.minecraft.client.multiplayer;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public List<AbstractClientPlayer> players() { return null; }
    protected ClientLevel() {
        super(null, true);
    }

    @Override
    public net.minecraft.server.MinecraftServer getServer() { return null; }

    @Override
    public net.minecraft.core.RegistryAccess registryAccess() { return null; }
}

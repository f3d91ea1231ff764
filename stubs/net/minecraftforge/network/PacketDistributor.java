// Stand-in for net.minecraftforge.network.PacketDistributor (I): a plain replacement written from the mod's calls.
package net.minecraftforge.network;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor <T> {
    public PacketDistributor.PacketTarget with(T input) { return null; }
    public static PacketDistributor<ServerPlayer> PLAYER = null;
    public PacketDistributor.PacketTarget noArg() { return null; }
    public static PacketDistributor<Void> SERVER = null;
    protected PacketDistributor() {}
    public static class PacketTarget {
        protected PacketTarget() {}
    }
}

// Stand-in for net.neoforged.neoforge.network.PacketDistributor (I): a plain replacement written from the mod's calls.
package net.neoforged.neoforge.network;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor {
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) { }
    protected PacketDistributor() {}
}

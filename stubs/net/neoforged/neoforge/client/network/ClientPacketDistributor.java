// Stand-in for net.neoforged.neoforge.client.network.ClientPacketDistributor (I): a plain replacement written from the mod's calls.
package net.neoforged.neoforge.client.network;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPacketDistributor {
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) { }
    protected ClientPacketDistributor() {}
}

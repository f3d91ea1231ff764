// Stand-in for net.minecraftforge.network.ChannelBuilder (I): a plain replacement written from the mod's calls.
package net.minecraftforge.network;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraftforge.network.payload.PayloadProtocol;

public class ChannelBuilder {
    public PayloadProtocol<RegistryFriendlyByteBuf,CustomPacketPayload> payloadChannel() { return null; }
    public ChannelBuilder optional() { return this; }
    public static ChannelBuilder named(Identifier name) { return null; }
    protected ChannelBuilder() {}
}

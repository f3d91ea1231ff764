// Stand-in for net.minecraftforge.network.payload.PayloadFlow (I): a plain replacement written from the mod's calls.
package net.minecraftforge.network.payload;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.Channel;

public class PayloadFlow <B, P> {
    public Channel<P> build() { return null; }
    public <T extends CustomPacketPayload> PayloadFlow<B,P> addMain(CustomPacketPayload.Type<T> type, StreamCodec<B,T> codec, BiConsumer<T,CustomPayloadEvent.Context> handler) { return null; }
    protected PayloadFlow() {}
}

// Stand-in for net.neoforged.neoforge.network.handling.IPayloadHandler (I): a plain replacement written from the mod's calls.
package net.neoforged.neoforge.network.handling;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public interface IPayloadHandler <T extends CustomPacketPayload> {
    void handle(T payload, IPayloadContext context);
}

// Stand-in for net.minecraft.network.protocol.common.custom.CustomPacketPayload (R): a plain replacement written from the mod's calls.
package net.minecraft.network.protocol.common.custom;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    CustomPacketPayload.Type<? extends CustomPacketPayload> type();
    public record Type <T extends CustomPacketPayload>(Identifier id) {
    }
}

// Stand-in for net.minecraftforge.event.network.CustomPayloadEvent (I): a plain replacement written from the mod's calls.
package net.minecraftforge.event.network;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.server.level.ServerPlayer;

public class CustomPayloadEvent {
    protected CustomPayloadEvent() {}
    public static class Context {
        public boolean isClientSide() { return false; }
        public ServerPlayer getSender() { return null; }
        protected Context() {}
    }
}

// Stand-in for net.minecraft.network.FriendlyByteBuf (R): a plain replacement written from the mod's calls.
package net.minecraft.network;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.resources.Identifier;

public class FriendlyByteBuf {
    public FriendlyByteBuf writeVarInt(int value) { return this; }
    public FriendlyByteBuf writeBoolean(boolean value) { return this; }
    public FriendlyByteBuf writeUtf(String value, int maxLength) { return this; }
    public FriendlyByteBuf writeVarLong(long value) { return this; }
    public int readVarInt() { return 0; }
    public boolean readBoolean() { return false; }
    public String readUtf(int maxLength) { return null; }
    public long readVarLong() { return 0; }
    public FriendlyByteBuf writeUUID(UUID value) { return this; }
    public FriendlyByteBuf writeIdentifier(Identifier id) { return this; }
    public UUID readUUID() { return null; }
    public Identifier readIdentifier() { return null; }
    protected FriendlyByteBuf() {}
}

// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener (I): a plain replacement written from the mod's calls.
package net.minecraft.client.multiplayer;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientPacketListener {
    public Set<ResourceKey<Level>> levels() { return null; }
    protected ClientPacketListener() {}
}

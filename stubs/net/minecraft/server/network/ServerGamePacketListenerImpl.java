// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl (P): a plain replacement written from the mod's calls.
package net.minecraft.server.network;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    protected ServerGamePacketListenerImpl() {}
}

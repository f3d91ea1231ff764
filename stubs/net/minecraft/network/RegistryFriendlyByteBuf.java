// Stand-in for net.minecraft.network.RegistryFriendlyByteBuf (R): a plain replacement written from the mod's calls.
package net.minecraft.network;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    protected RegistryFriendlyByteBuf() {}
}

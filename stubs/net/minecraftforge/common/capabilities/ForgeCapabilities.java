// Stand-in for net.minecraftforge.common.capabilities.ForgeCapabilities (I): a plain replacement written from the mod's calls.
package net.minecraftforge.common.capabilities;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraftforge.items.IItemHandler;

public class ForgeCapabilities {
    public static Capability<IItemHandler> ITEM_HANDLER = null;
    protected ForgeCapabilities() {}
}

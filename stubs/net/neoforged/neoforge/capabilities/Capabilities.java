// Stand-in for net.neoforged.neoforge.capabilities.Capabilities (I): a plain replacement written from the mod's calls.
package net.neoforged.neoforge.capabilities;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

public class Capabilities {
    protected Capabilities() {}
    public static class Item {
        public static BlockCapability<ResourceHandler<ItemResource>,Direction> BLOCK = null;
        protected Item() {}
    }
}

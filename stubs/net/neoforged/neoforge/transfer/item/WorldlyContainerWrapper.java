// Stand-in for net.neoforged.neoforge.transfer.item.WorldlyContainerWrapper (I): a plain replacement written from the mod's calls.
package net.neoforged.neoforge.transfer.item;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.neoforged.neoforge.transfer.ResourceHandler;

public class WorldlyContainerWrapper implements ResourceHandler<ItemResource> {
    public WorldlyContainerWrapper(WorldlyContainer container, Direction side) {}
    protected WorldlyContainerWrapper() {}
}

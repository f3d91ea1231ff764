// Stand-in for net.minecraftforge.items.wrapper.SidedInvWrapper (I): a plain replacement written from the mod's calls.
package net.minecraftforge.items.wrapper;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraftforge.items.IItemHandler;

public class SidedInvWrapper implements IItemHandler {
    public SidedInvWrapper(WorldlyContainer inv, Direction side) {}
    protected SidedInvWrapper() {}
}

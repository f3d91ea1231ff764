// Stand-in for net.fabricmc.fabric.api.transfer.v1.item.ItemStorage (I): a plain replacement written from the mod's calls.
package net.fabricmc.fabric.api.transfer.v1.item;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.minecraft.core.Direction;

public class ItemStorage {
    public static final BlockApiLookup<Storage<ItemVariant>,Direction> SIDED = new BlockApiLookup<>() { };
    protected ItemStorage() {}
}

// Stand-in for net.fabricmc.fabric.api.transfer.v1.item.ContainerStorage (I): a plain replacement written from the mod's calls.
package net.fabricmc.fabric.api.transfer.v1.item;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;

public class ContainerStorage {
    public static Storage<ItemVariant> of(Container container, Direction direction) { return null; }
    protected ContainerStorage() {}
}

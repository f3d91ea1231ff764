// Stand-in for net.minecraft.world.inventory.ContainerData (R): a plain replacement written from the mod's calls.
package net.minecraft.world.inventory;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public interface ContainerData {
    default int get(int index) { return 0; }
    default void set(int index, int value) { }
    default int getCount() { return 0; }
}

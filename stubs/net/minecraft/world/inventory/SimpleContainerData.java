// Stand-in for net.minecraft.world.inventory.SimpleContainerData (R): a plain replacement written from the mod's calls.
package net.minecraft.world.inventory;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class SimpleContainerData implements ContainerData {
    public SimpleContainerData(int size) {}
    protected SimpleContainerData() {}
}

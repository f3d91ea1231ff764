// Stand-in for net.minecraft.resources.RegistryOps (P): a plain replacement written from the mod's calls.
package net.minecraft.resources;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.mojang.serialization.DynamicOps;

public class RegistryOps <T> implements DynamicOps<T> {
    protected RegistryOps() {}
}

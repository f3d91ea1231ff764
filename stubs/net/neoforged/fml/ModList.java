// Stand-in for net.neoforged.fml.ModList (I): a plain replacement written from the mod's calls.
package net.neoforged.fml;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModList {
    public Optional<? extends ModContainer> getModContainerById(String modId) { return null; }
    public static ModList get() { return null; }
    public List<IModInfo> getMods() { return null; }
    protected ModList() {}
}

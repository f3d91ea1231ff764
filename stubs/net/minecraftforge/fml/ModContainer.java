// Stand-in for net.minecraftforge.fml.ModContainer (I): a plain replacement written from the mod's calls.
package net.minecraftforge.fml;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraftforge.forgespi.language.IModInfo;

public class ModContainer {
    public IModInfo getModInfo() { return null; }
    protected ModContainer() {}
}

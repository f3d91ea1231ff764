// Stand-in for net.neoforged.fml.ModContainer (I): a plain replacement written from the mod's calls.
package net.neoforged.fml;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
    public IModInfo getModInfo() { return null; }
    protected ModContainer() {}
}

// Stand-in for net.minecraft.commands.CommandBuildContext (I): a plain replacement written from the mod's calls.
package net.minecraft.commands;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.HolderLookup;

public interface CommandBuildContext extends HolderLookup.Provider {
}

// Stand-in for net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource (I): a plain replacement written from the mod's calls.
package net.fabricmc.fabric.api.client.command.v2;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.commands.SharedSuggestionProvider;

public interface FabricClientCommandSource extends SharedSuggestionProvider {
}

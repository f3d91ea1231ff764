// Stand-in for net.minecraft.commands.SharedSuggestionProvider (R): a plain replacement written from the mod's calls.
package net.minecraft.commands;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.resources.Identifier;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Iterable<String> suggestions, SuggestionsBuilder builder) { return null; }
    static CompletableFuture<Suggestions> suggestResource(Iterable<Identifier> resources, SuggestionsBuilder builder) { return null; }
    static CompletableFuture<Suggestions> suggestResource(Stream<Identifier> resources, SuggestionsBuilder builder) { return null; }
    static CompletableFuture<Suggestions> suggest(Stream<String> suggestions, SuggestionsBuilder builder) { return null; }
}

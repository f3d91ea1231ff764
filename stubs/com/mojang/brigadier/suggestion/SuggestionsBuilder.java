// Stand-in for com.mojang.brigadier.suggestion.SuggestionsBuilder (R): a plain replacement written from the mod's calls.
package com.mojang.brigadier.suggestion;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class SuggestionsBuilder {
    public CompletableFuture<Suggestions> buildFuture() { return null; }
    protected SuggestionsBuilder() {}
}

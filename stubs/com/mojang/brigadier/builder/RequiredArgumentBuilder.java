// Stand-in for com.mojang.brigadier.builder.RequiredArgumentBuilder (R): a plain replacement written from the mod's calls.
package com.mojang.brigadier.builder;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.mojang.brigadier.suggestion.SuggestionProvider;

public class RequiredArgumentBuilder <S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    public RequiredArgumentBuilder<S,T> suggests(SuggestionProvider<S> provider) { return this; }
    protected RequiredArgumentBuilder() {}
}

// Stand-in for com.mojang.brigadier.builder.ArgumentBuilder (R): a plain replacement written from the mod's calls.
package com.mojang.brigadier.builder;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.mojang.brigadier.Command;

public abstract class ArgumentBuilder <S, T extends ArgumentBuilder<S, T>> {
    public T then(ArgumentBuilder<S,?> argument) { return null; }
    public T executes(Command<S> command) { return null; }
    public T requires(Predicate<S> requirement) { return null; }
    protected ArgumentBuilder() {}
}

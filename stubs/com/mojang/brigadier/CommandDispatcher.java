// Stand-in for com.mojang.brigadier.CommandDispatcher (R): a plain replacement written from the mod's calls.
package com.mojang.brigadier;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class CommandDispatcher <S> {
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) { return null; }
    protected CommandDispatcher() {}
}

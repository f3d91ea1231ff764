// Stand-in for com.mojang.brigadier.builder.LiteralArgumentBuilder (R): a plain replacement written from the mod's calls.
package com.mojang.brigadier.builder;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class LiteralArgumentBuilder <S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    protected LiteralArgumentBuilder() {}
}

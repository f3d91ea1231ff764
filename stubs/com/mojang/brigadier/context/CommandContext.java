// Stand-in for com.mojang.brigadier.context.CommandContext (R): a plain replacement written from the mod's calls.
package com.mojang.brigadier.context;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class CommandContext <S> {
    public S getSource() { return null; }
    public <V> V getArgument(String name, Class<V> clazz) { return null; }
    protected CommandContext() {}
}

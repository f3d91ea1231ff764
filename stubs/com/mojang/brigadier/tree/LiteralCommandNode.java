// Stand-in for com.mojang.brigadier.tree.LiteralCommandNode (P): a plain replacement written from the mod's calls.
package com.mojang.brigadier.tree;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class LiteralCommandNode <S> extends CommandNode<S> {
    protected LiteralCommandNode() {}
}

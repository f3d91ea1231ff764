// Stand-in for com.mojang.brigadier.Command (R): a plain replacement written from the mod's calls.
package com.mojang.brigadier;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface Command <S> {
    int SINGLE_SUCCESS = 0;
    int run(CommandContext<S> context) throws CommandSyntaxException;
}

// Stand-in for com.mojang.datafixers.util.Pair (R): a plain replacement written from the mod's calls.
package com.mojang.datafixers.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class Pair <F, S> {
    public static <F, S> Pair<F,S> of(F first, S second) { return null; }
    protected Pair() {}
}

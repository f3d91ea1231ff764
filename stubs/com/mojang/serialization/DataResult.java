// Stand-in for com.mojang.serialization.DataResult (R): a plain replacement written from the mod's calls.
package com.mojang.serialization;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class DataResult <R> {
    public Optional<R> result() { return null; }
    public static <R> DataResult<R> success(R result) { return null; }
    protected DataResult() {}
}

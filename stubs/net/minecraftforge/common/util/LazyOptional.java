// Stand-in for net.minecraftforge.common.util.LazyOptional (I): a plain replacement written from the mod's calls.
package net.minecraftforge.common.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class LazyOptional <T> {
    public static <T> LazyOptional<T> empty() { return null; }
    public static <T> LazyOptional<T> of(NonNullSupplier<T> instanceSupplier) { return null; }
    public <X> LazyOptional<X> cast() { return null; }
    public void invalidate() { }
    protected LazyOptional() {}
}

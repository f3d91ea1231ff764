// Stand-in for net.minecraft.core.NonNullList (R): a plain replacement written from the mod's calls.
package net.minecraft.core;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class NonNullList <E> extends AbstractList<E> {
    public static <E> NonNullList<E> withSize(int size, E defaultValue) { return null; }
    public E get(int index) { return null; }
    public E set(int index, E value) { return null; }
    public void clear() { }
    public int size() { return 0; }
    protected NonNullList() {}
}

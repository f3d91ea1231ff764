// Stand-in for net.minecraftforge.common.util.NonNullSupplier (I): a plain replacement written from the mod's calls.
package net.minecraftforge.common.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public interface NonNullSupplier <T> {
    T get();
}

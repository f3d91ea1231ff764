// Stand-in for net.minecraft.network.codec.StreamDecoder (R): a plain replacement written from the mod's calls.
package net.minecraft.network.codec;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public interface StreamDecoder <I, T> {
    T decode(I buffer);
}

// Stand-in for net.minecraft.network.codec.StreamCodec (R): a plain replacement written from the mod's calls.
package net.minecraft.network.codec;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public interface StreamCodec <B, V> extends StreamDecoder<B, V>, StreamEncoder<B, V> {
    static <B, V> StreamCodec<B,V> of(StreamEncoder<B,V> encoder, StreamDecoder<B,V> decoder) { return null; }
}

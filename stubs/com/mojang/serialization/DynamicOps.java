// Stand-in for com.mojang.serialization.DynamicOps (R): a plain replacement written from the mod's calls.
package com.mojang.serialization;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public interface DynamicOps <T> {
    default T empty() { return null; }
}

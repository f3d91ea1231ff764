// Stand-in for com.mojang.datafixers.kinds.Applicative (P): a plain replacement written from the mod's calls.
package com.mojang.datafixers.kinds;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public interface Applicative <F extends K1, M> {
}

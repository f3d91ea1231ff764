// Stand-in for net.minecraftforge.fml.common.Mod (I): a plain replacement written from the mod's calls.
package net.minecraftforge.fml.common;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public @interface Mod {
    String value();
}

// Stand-in for net.minecraft.world.flag.FeatureFlagSet (I): a plain replacement written from the mod's calls.
package net.minecraft.world.flag;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class FeatureFlagSet {
    protected FeatureFlagSet() {}
}

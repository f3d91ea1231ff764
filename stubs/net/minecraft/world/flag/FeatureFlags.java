// Stand-in for net.minecraft.world.flag.FeatureFlags (I): a plain replacement written from the mod's calls.
package net.minecraft.world.flag;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class FeatureFlags {
    public static FeatureFlagSet VANILLA_SET = null;
    protected FeatureFlags() {}
}

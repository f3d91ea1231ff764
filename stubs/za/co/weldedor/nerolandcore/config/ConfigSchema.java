// Stand-in for za.co.weldedor.nerolandcore.config.ConfigSchema (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.config;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class ConfigSchema {
    public static ConfigSchema create(String modId, String description) { return null; }
    public ConfigValue<Long> longRange(String key, long defaultValue, long min, long max, boolean synced, String comment) { return null; }
    public ConfigValue<Integer> intRange(String key, int defaultValue, int min, int max, boolean synced, String comment) { return null; }
    public ConfigValue<Boolean> bool(String key, boolean defaultValue, boolean synced, String comment) { return null; }
    public ConfigValue<Double> doubleRange(String key, double defaultValue, double min, double max, boolean synced, String comment) { return null; }
    public ConfigValue<String> string(String key, String defaultValue, boolean synced, String comment) { return null; }
    protected ConfigSchema() {}
}

// Stand-in for za.co.weldedor.nerolandcore.config.ConfigManager (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.config;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class ConfigManager {
    public static void register(ConfigSchema schema) { }
    protected ConfigManager() {}
}

// Stand-in for za.co.weldedor.nerolandcore.config.ConfigValue (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.config;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class ConfigValue <T> {
    public T get() { return null; }
    protected ConfigValue() {}
}

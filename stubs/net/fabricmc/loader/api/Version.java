// Stand-in for net.fabricmc.loader.api.Version (I): a plain replacement written from the mod's calls.
package net.fabricmc.loader.api;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public interface Version {
    default String getFriendlyString() { return null; }
}

// Stand-in for net.minecraft.world.level.storage.LevelResource (R): a plain replacement written from the mod's calls.
package net.minecraft.world.level.storage;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class LevelResource {
    public static LevelResource PLAYER_DATA_DIR = null;
    public static LevelResource ROOT = null;
    protected LevelResource() {}
}

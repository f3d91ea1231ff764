// Stand-in for net.minecraft.world.level.storage.LevelData (R): a plain replacement written from the mod's calls.
package net.minecraft.world.level.storage;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.GlobalPos;

public class LevelData {
    protected LevelData() {}
    public record RespawnData (GlobalPos globalPos, float yaw, float pitch) {
    }
}

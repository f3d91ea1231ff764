// Stand-in for net.minecraft.world.level.saveddata.SavedData (R): a plain replacement written from the mod's calls.
package net.minecraft.world.level.saveddata;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public abstract class SavedData {
    public void setDirty() { }
    public SavedData() {}
    public void setDirty(boolean dirty) { }
}

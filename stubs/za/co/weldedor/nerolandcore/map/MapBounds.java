// Stand-in for za.co.weldedor.nerolandcore.map.MapBounds (P): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.map;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class MapBounds {
    public int centreX() { return 0; }
    public int centreZ() { return 0; }
    public boolean contains(int x, int z) { return false; }
    protected MapBounds() {}
}

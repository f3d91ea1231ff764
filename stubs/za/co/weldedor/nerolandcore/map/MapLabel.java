// Stand-in for za.co.weldedor.nerolandcore.map.MapLabel (P): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.map;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class MapLabel {
    public static MapLabel translatable(String key) { return null; }
    protected MapLabel() {}
}

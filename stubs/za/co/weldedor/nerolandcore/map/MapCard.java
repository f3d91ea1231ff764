// Stand-in for za.co.weldedor.nerolandcore.map.MapCard (P): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.map;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class MapCard {
    public MapCard withParam(String key, String value) { return this; }
    public static MapCard of(String module, String section) { return null; }
    protected MapCard() {}
}

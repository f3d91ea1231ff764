// Stand-in for za.co.weldedor.nerolandcore.progression.CoreGates (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.progression;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.resources.Identifier;

public class CoreGates {
    public static Identifier REACHED_ORBIT = null;
    protected CoreGates() {}
}

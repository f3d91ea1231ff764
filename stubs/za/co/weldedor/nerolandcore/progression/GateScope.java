// Stand-in for za.co.weldedor.nerolandcore.progression.GateScope (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.progression;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public enum GateScope {
    PLAYER;
}

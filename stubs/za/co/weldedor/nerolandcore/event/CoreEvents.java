// Stand-in for za.co.weldedor.nerolandcore.event.CoreEvents (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.event;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import za.co.weldedor.nerolandcore.progression.GateEvents;

public class CoreEvents {
    public static void onProgression(Consumer<GateEvents.GateChange> listener) { }
    protected CoreEvents() {}
}

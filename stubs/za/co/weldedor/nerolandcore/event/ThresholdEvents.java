// Stand-in for za.co.weldedor.nerolandcore.event.ThresholdEvents (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.event;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.resources.Identifier;

public class ThresholdEvents {
    public static void onCrossing(Consumer<ThresholdEvents.ThresholdCrossing> listener) { }
    public static void fire(String source, ThresholdEvents.ThresholdCrossing crossing) { }
    protected ThresholdEvents() {}
    public record ThresholdCrossing (Identifier channel, String scope, long value, long threshold, boolean rising) {
    }
}

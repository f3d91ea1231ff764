// Stand-in for za.co.weldedor.nerolandcore.progression.GateEvents (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.progression;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.resources.Identifier;

public class GateEvents {
    protected GateEvents() {}
    public record GateChange (Identifier gate, GateScope scope, String target, boolean open) {
    }
}

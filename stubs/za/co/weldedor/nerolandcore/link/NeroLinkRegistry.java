// Stand-in for za.co.weldedor.nerolandcore.link.NeroLinkRegistry (R): a plain replacement written from the mod's calls.
package za.co.weldedor.nerolandcore.link;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class NeroLinkRegistry {
    public static void registerSnapshotProvider(LinkSnapshotProvider provider, LinkModuleInfo info) { }
    public static void registerActionHandler(LinkActionHandler handler, LinkModuleInfo info) { }
    public static LinkEventBus eventBus() { return null; }
    protected NeroLinkRegistry() {}
}

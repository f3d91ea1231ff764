// Stand-in for net.neoforged.neoforge.common.NeoForge (I): a plain replacement written from the mod's calls.
package net.neoforged.neoforge.common;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    public static IEventBus EVENT_BUS = null;
    protected NeoForge() {}
}

// Stand-in for net.minecraftforge.eventbus.api.bus.BusGroup (I): a plain replacement written from the mod's calls.
package net.minecraftforge.eventbus.api.bus;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public interface BusGroup {
}

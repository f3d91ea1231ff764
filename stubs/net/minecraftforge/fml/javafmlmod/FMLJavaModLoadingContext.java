// Stand-in for net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext (I): a plain replacement written from the mod's calls.
package net.minecraftforge.fml.javafmlmod;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraftforge.eventbus.api.bus.BusGroup;

public class FMLJavaModLoadingContext {
    public BusGroup getModBusGroup() { return null; }
    protected FMLJavaModLoadingContext() {}
}

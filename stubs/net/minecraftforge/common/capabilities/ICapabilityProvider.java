// Stand-in for net.minecraftforge.common.capabilities.ICapabilityProvider (I): a plain replacement written from the mod's calls.
package net.minecraftforge.common.capabilities;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.Direction;
import net.minecraftforge.common.util.LazyOptional;

public interface ICapabilityProvider {
    default <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) { return null; }
}

// Stand-in for net.minecraft.world.level.block.state.properties.EnumProperty (I): a plain replacement written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class EnumProperty <T extends Enum<T>> extends Property<T> {
    protected EnumProperty() {}
}

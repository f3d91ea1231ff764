// Stand-in for net.minecraft.core.component.DataComponents (P): a plain replacement written from the mod's calls.
package net.minecraft.core.component;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.network.chat.Component;

public class DataComponents {
    public static DataComponentType<Component> CUSTOM_NAME = null;
    protected DataComponents() {}
}

// Stand-in for net.minecraft.world.SimpleMenuProvider (R): a plain replacement written from the mod's calls.
package net.minecraft.world;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

public final class SimpleMenuProvider implements MenuProvider {
    public SimpleMenuProvider(MenuConstructor menuConstructor, Component title) {}
    protected SimpleMenuProvider() {}
}

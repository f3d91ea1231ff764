// Stand-in for net.minecraft.client.gui.Gui (I): a plain replacement written from the mod's calls.
package net.minecraft.client.gui;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public void setScreen(Screen screen) { }
    protected Gui() {}
}

// Stand-in for net.minecraft.client.KeyMapping (I): a plain replacement written from the mod's calls.
package net.minecraft.client;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.client.input.KeyEvent;

public class KeyMapping {
    public boolean matches(KeyEvent event) { return false; }
    protected KeyMapping() {}
}

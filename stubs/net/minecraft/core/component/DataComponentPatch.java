// Stand-in for net.minecraft.core.component.DataComponentPatch (R): a plain replacement written from the mod's calls.
package net.minecraft.core.component;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class DataComponentPatch {
    public boolean isEmpty() { return false; }
    protected DataComponentPatch() {}
}

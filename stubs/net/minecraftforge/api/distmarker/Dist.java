// Stand-in for net.minecraftforge.api.distmarker.Dist (I): a plain replacement written from the mod's calls.
package net.minecraftforge.api.distmarker;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public enum Dist {
    CLIENT;
}

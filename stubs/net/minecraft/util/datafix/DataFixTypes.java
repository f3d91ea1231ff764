// Stand-in for net.minecraft.util.datafix.DataFixTypes (I): a plain replacement written from the mod's calls.
package net.minecraft.util.datafix;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public enum DataFixTypes {
    ;
}

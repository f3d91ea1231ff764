// Stand-in for net.minecraftforge.common.util.Result (I): a plain replacement written from the mod's calls.
package net.minecraftforge.common.util;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public enum Result {
    DENY;
}

// Stand-in for net.neoforged.neoforge.capabilities.BlockCapability (I): a plain replacement written from the mod's calls.
package net.neoforged.neoforge.capabilities;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class BlockCapability <T, C> {
    protected BlockCapability() {}
}

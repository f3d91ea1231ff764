// Stand-in for net.minecraft.server.packs.resources.Resource (R): a plain replacement written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class Resource {
    public BufferedReader openAsReader() throws IOException { return null; }
    protected Resource() {}
}

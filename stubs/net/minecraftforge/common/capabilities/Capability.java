// Stand-in for net.minecraftforge.common.capabilities.Capability (I): a plain replacement written from the mod's calls.
package net.minecraftforge.common.capabilities;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class Capability <T> {
    protected Capability() {}
}

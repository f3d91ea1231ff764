// Stand-in for net.neoforged.neoforge.transfer.ResourceHandler (I): a plain replacement written from the mod's calls.
package net.neoforged.neoforge.transfer;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public interface ResourceHandler <T> {
}

// Stand-in for net.fabricmc.fabric.api.transfer.v1.storage.Storage (I): a plain replacement written from the mod's calls.
package net.fabricmc.fabric.api.transfer.v1.storage;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public interface Storage <T> {
}

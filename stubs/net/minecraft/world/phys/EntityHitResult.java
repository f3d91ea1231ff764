// Stand-in for net.minecraft.world.phys.EntityHitResult (I): a plain replacement written from the mod's calls.
package net.minecraft.world.phys;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class EntityHitResult {
    protected EntityHitResult() {}
}

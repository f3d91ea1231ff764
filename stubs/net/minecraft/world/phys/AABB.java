// Stand-in for net.minecraft.world.phys.AABB (I): a plain replacement written from the mod's calls.
package net.minecraft.world.phys;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;

public class AABB {
    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {}
    protected AABB() {}
}

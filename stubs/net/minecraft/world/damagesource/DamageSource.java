// Stand-in for net.minecraft.world.damagesource.DamageSource (R): a plain replacement written from the mod's calls.
package net.minecraft.world.damagesource;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    public Entity getEntity() { return null; }
    protected DamageSource() {}
}

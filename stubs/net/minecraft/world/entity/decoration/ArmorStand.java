// Stand-in for net.minecraft.world.entity.decoration.ArmorStand (I): a plain replacement written from the mod's calls.
package net.minecraft.world.entity.decoration;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    public ArmorStand(Level level, double x, double y, double z) {}
    public void setPermanentlyInvulnerable(boolean invulnerable) { }
    protected ArmorStand() {}
}

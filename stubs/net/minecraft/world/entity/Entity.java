// Stand-in for net.minecraft.world.entity.Entity (R): a plain replacement written from the mod's calls.
package net.minecraft.world.entity;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    public UUID getUUID() { return null; }
    public boolean isAlive() { return false; }
    public boolean isSpectator() { return false; }
    public double distanceToSqr(Entity other) { return 0d; }
    public String getScoreboardName() { return null; }
    public Component getName() { return null; }
    public boolean isShiftKeyDown() { return false; }
    public RegistryAccess registryAccess() { return null; }
    public boolean isRemoved() { return false; }
    public BlockPos blockPosition() { return null; }
    public Vec3 position() { return null; }
    public Level level() { return null; }
    public double distanceToSqr(double x, double y, double z) { return 0d; }
    public void load(ValueInput input) { }
    public void refreshDimensions() { }
    public void setPos(double x, double y, double z) { }
    public void setCustomName(Component name) { }
    public void setCustomNameVisible(boolean visible) { }
    public void setInvisible(boolean invisible) { }
    public void setNoGravity(boolean noGravity) { }
    public boolean addTag(String tag) { return false; }
    public Set<String> entityTags() { return null; }
    public void discard() { }
    public EntityType<?> getType() { return null; }
    protected Entity() {}
}

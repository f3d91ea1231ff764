// Stand-in for net.minecraft.world.entity.Entity: something in a level with an id, a position and tags.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final EntityType<?> type;
    protected Level level;
    protected UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private Component customName;
    private final Set<String> tags = new HashSet<>();
    private boolean removed;
    private boolean shiftKeyDown;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public UUID getUUID() { return uuid; }
    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; }
    public boolean isSpectator() { return false; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }

    public String getScoreboardName() { return uuid.toString(); }

    public Component getName() {
        return customName != null ? customName : type != null ? type.getDescription() : Component.literal(getScoreboardName());
    }

    public void setCustomName(Component name) { customName = name; }
    /**
     * From here through load, the bodies are empty and ignore their arguments, while in the game
     * they set synced entity data, resize the box or read saved state.
     */
    public void setCustomNameVisible(boolean visible) { }
    public void setInvisible(boolean invisible) { }
    public void setNoGravity(boolean noGravity) { }
    public void refreshDimensions() { }
    public void load(ValueInput input) { }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }

    /**
     * There is no cap here, while the game's addTag refuses new tags past 1024.
     */
    public boolean addTag(String tag) { return tags.add(tag); }
    public Set<String> entityTags() { return tags; }
}

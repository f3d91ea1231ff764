// Stand-in for net.minecraft.world.entity.decoration.ArmorStand: the gallery's invisible label holder.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    public ArmorStand(Level level, double x, double y, double z) {
        // The type is null here, while the game uses ARMOR_STAND.
        super(null, level);
        setPos(x, y, z);
    }

    public void setPermanentlyInvulnerable(boolean invulnerable) { }
}

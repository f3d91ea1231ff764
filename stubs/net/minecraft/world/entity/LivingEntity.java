// Stand-in for net.minecraft.world.entity.LivingEntity: an entity that can hold items and die.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected boolean dead;

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public ItemStack getMainHandItem() { return ItemStack.EMPTY; }

    @Override
    public boolean isAlive() { return !dead && super.isAlive(); }

    public void die() { dead = true; }
}

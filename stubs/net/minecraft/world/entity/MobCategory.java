// Stand-in for net.minecraft.world.entity.MobCategory: the spawn category of an entity kind.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER, CREATURE, MISC;
}

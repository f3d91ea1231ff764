// Stand-in for net.minecraft.world.damagesource.DamageSource: what hurt an entity, with the entity responsible.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Entity entity;

    /** Damage caused by the entity (null for none). */
    public DamageSource(Entity entity) {
        this.entity = entity;
    }

    /** The entity responsible, e.g. the player who killed; null for none. */
    public Entity getEntity() { return entity; }
}

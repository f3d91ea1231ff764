// Stand-in for net.minecraft.world.phys.EntityHitResult: where a use hit an entity (the mod never reads it).
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public class EntityHitResult {
    public EntityHitResult(Entity entity) {
    }
}

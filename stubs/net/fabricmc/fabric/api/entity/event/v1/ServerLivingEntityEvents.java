// Stand-in for net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents: Fabric's living-entity death event, fired by the host.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class ServerLivingEntityEvents {
    /**
     * A bare listener list with no invoker, unlike Fabric's array-backed events.
     */
    public static final Event<ServerLivingEntityEvents.AfterDeath> AFTER_DEATH = new Event<>();
    protected ServerLivingEntityEvents() {}
    public interface AfterDeath {
        void afterDeath(LivingEntity entity, DamageSource damageSource);
    }
}

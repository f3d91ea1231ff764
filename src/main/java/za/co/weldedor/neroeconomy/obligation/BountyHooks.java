package za.co.weldedor.neroeconomy.obligation;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Routes deaths caused by a server player to the obligation data, where bounties are resolved.
 */
public final class BountyHooks {
    private BountyHooks() {}

    public static void entityKilled(LivingEntity victim, DamageSource source) {
        if (victim == null || source == null) return;
        // Only deaths whose responsible entity is a server player with a running server are
        // routed. Other deaths are ignored.
        if (source.getEntity() instanceof ServerPlayer killer && killer.level().getServer() != null) {
            ObligationSavedData.get(killer.level().getServer()).onKill(killer, victim);
        }
    }
}

// Stand-in for net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents (I): a plain replacement written from the mod's calls.
package net.fabricmc.fabric.api.entity.event.v1;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public class ServerLivingEntityEvents {
    public static final Event<ServerLivingEntityEvents.AfterDeath> AFTER_DEATH = new Event<>();
    protected ServerLivingEntityEvents() {}
    public interface AfterDeath {
        void afterDeath(LivingEntity entity, DamageSource damageSource);
    }
}

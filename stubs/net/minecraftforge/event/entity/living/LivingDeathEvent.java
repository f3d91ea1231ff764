// Stand-in for net.minecraftforge.event.entity.living.LivingDeathEvent (I): a plain replacement written from the mod's calls.
package net.minecraftforge.event.entity.living;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class LivingDeathEvent {
    public static EventBus<LivingDeathEvent> BUS = null;
    public LivingEntity getEntity() { return null; }
    public DamageSource getSource() { return null; }
    protected LivingDeathEvent() {}
}

// Stand-in for net.neoforged.neoforge.event.entity.living.LivingDeathEvent (I): a plain replacement written from the mod's calls.
package net.neoforged.neoforge.event.entity.living;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

public class LivingDeathEvent extends net.neoforged.bus.api.Event {
    public LivingEntity getEntity() { return null; }
    public DamageSource getSource() { return null; }
    protected LivingDeathEvent() {}
}

// Stand-in for net.minecraftforge.event.entity.player.PlayerInteractEvent (I): a plain replacement written from the mod's calls.
package net.minecraftforge.event.entity.player;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class PlayerInteractEvent extends PlayerEvent {
    public InteractionHand getHand() { return null; }
    protected PlayerInteractEvent() {}
    public static class EntityInteractSpecific extends PlayerInteractEvent {
        public static EventBus<PlayerInteractEvent.EntityInteractSpecific> BUS = null;
        public Entity getTarget() { return null; }
        protected EntityInteractSpecific() {}
    }
}

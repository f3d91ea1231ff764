// Stand-in for net.neoforged.neoforge.event.entity.player.PlayerInteractEvent (I): a plain replacement written from the mod's calls.
package net.neoforged.neoforge.event.entity.player;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;

public class PlayerInteractEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent {
    public InteractionHand getHand() { return null; }
    protected PlayerInteractEvent() {}
    public static class EntityInteract extends net.neoforged.neoforge.event.entity.player.PlayerInteractEvent {
        public Entity getTarget() { return null; }
        protected EntityInteract() {}
    }
}

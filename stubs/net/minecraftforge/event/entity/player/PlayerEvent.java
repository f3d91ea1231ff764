// Stand-in for net.minecraftforge.event.entity.player.PlayerEvent (I): a plain replacement written from the mod's calls.
package net.minecraftforge.event.entity.player;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class PlayerEvent {
    public Player getEntity() { return null; }
    protected PlayerEvent() {}
    public static class PlayerLoggedInEvent extends PlayerEvent {
        public static EventBus<PlayerEvent.PlayerLoggedInEvent> BUS = null;
        protected PlayerLoggedInEvent() {}
    }
    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public static EventBus<PlayerEvent.PlayerLoggedOutEvent> BUS = null;
        protected PlayerLoggedOutEvent() {}
    }
}

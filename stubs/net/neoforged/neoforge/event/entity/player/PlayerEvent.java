// Stand-in for net.neoforged.neoforge.event.entity.player.PlayerEvent (I): a plain replacement written from the mod's calls.
package net.neoforged.neoforge.event.entity.player;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

public class PlayerEvent extends net.neoforged.bus.api.Event {
    public Player getEntity() { return null; }
    protected PlayerEvent() {}
    public static class PlayerLoggedInEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent {
        protected PlayerLoggedInEvent() {}
    }
    public static class PlayerLoggedOutEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent {
        protected PlayerLoggedOutEvent() {}
    }
}

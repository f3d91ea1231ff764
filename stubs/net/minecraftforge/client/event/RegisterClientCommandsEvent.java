// Stand-in for net.minecraftforge.client.event.RegisterClientCommandsEvent (I): a plain replacement written from the mod's calls.
package net.minecraftforge.client.event;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class RegisterClientCommandsEvent {
    public static EventBus<RegisterClientCommandsEvent> BUS = null;
    public CommandDispatcher<CommandSourceStack> getDispatcher() { return null; }
    protected RegisterClientCommandsEvent() {}
}

// Stand-in for net.minecraftforge.event.RegisterCommandsEvent (I): a plain replacement written from the mod's calls.
package net.minecraftforge.event;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class RegisterCommandsEvent {
    public static EventBus<RegisterCommandsEvent> BUS = null;
    public CommandDispatcher<CommandSourceStack> getDispatcher() { return null; }
    protected RegisterCommandsEvent() {}
}

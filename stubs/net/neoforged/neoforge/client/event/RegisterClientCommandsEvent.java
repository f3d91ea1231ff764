// Stand-in for net.neoforged.neoforge.client.event.RegisterClientCommandsEvent (I): a plain replacement written from the mod's calls.
package net.neoforged.neoforge.client.event;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.Event;

public class RegisterClientCommandsEvent extends net.neoforged.bus.api.Event {
    public CommandDispatcher<CommandSourceStack> getDispatcher() { return null; }
    protected RegisterClientCommandsEvent() {}
}

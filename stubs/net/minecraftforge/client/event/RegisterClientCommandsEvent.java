// Stand-in for net.minecraftforge.client.event.RegisterClientCommandsEvent: the client's command registration.
package net.minecraftforge.client.event;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class RegisterClientCommandsEvent {
    public static final EventBus<RegisterClientCommandsEvent> BUS = EventBus.create(RegisterClientCommandsEvent.class);
    private final CommandDispatcher<CommandSourceStack> dispatcher;

    public RegisterClientCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * Only the dispatcher here; Forge's event also gives a command build context.
     */
    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }
}

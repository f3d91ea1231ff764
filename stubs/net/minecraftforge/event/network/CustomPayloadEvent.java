// Stand-in for net.minecraftforge.event.network.CustomPayloadEvent: a payload that arrived, with its context.
package net.minecraftforge.event.network;

import net.minecraft.server.level.ServerPlayer;

public class CustomPayloadEvent {
    protected CustomPayloadEvent() {}

    /** Which side received the payload, and the player who sent it to the server. */
    public static class Context {
        private final boolean clientSide;
        private final ServerPlayer sender;

        public Context(boolean clientSide, ServerPlayer sender) {
            this.clientSide = clientSide;
            this.sender = sender;
        }

        public boolean isClientSide() { return clientSide; }
        public ServerPlayer getSender() { return sender; }
    }
}

// Stand-in for net.minecraftforge.network.payload.PayloadProtocol: picks a payload channel's protocol and direction.
package net.minecraftforge.network.payload;

import net.minecraft.resources.Identifier;

public class PayloadProtocol<B, P> {
    private final Identifier name;

    public PayloadProtocol(Identifier name) {
        this.name = name;
    }

    /** The play protocol (players in game). */
    public PayloadProtocol<B, P> play() { return this; }

    /** Payloads go both ways on one flow. */
    public PayloadFlow<B, P> bidirectional() {
        return new PayloadFlow<>(name);
    }
}

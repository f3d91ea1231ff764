// Stand-in for net.minecraftforge.network.PacketDistributor: where a channel's message goes (one player, or the server).
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

/**
 * Only the PLAYER and SERVER targets exist in this stub; Forge's class has more, such as ALL.
 */
public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>();

    private PacketDistributor() {}

    public PacketDistributor.PacketTarget with(T input) {
        return new PacketTarget(this, input);
    }

    public PacketDistributor.PacketTarget noArg() {
        return new PacketTarget(this, null);
    }

    public static class PacketTarget {
        final PacketDistributor<?> distributor;
        final Object input;

        PacketTarget(PacketDistributor<?> distributor, Object input) {
            this.distributor = distributor;
            this.input = input;
        }
    }
}

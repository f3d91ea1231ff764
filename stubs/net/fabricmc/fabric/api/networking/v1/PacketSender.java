// Stand-in for net.fabricmc.fabric.api.networking.v1.PacketSender: sends payloads back over a connection (the
// mod only receives one in the join callback).
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}

// Stand-in for net.minecraft.network.chat.HoverEvent: what hovering over chat text shows.
package net.minecraft.network.chat;

public interface HoverEvent {
    public record ShowText (Component value) implements HoverEvent {
    }
}

// Stand-in for net.minecraft.network.chat.ClickEvent: what clicking chat text does.
package net.minecraft.network.chat;

public interface ClickEvent {
    public record RunCommand (String command) implements ClickEvent {
    }
}

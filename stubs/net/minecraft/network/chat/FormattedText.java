// Stand-in for net.minecraft.network.chat.FormattedText: text that can be rendered.
package net.minecraft.network.chat;

public interface FormattedText {
}

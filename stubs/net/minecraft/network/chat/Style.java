// Stand-in for net.minecraft.network.chat.Style: colour, underline and click/hover events of text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Unlike the game's Style, bold, italic, font and insertion are not kept.
 */
public record Style(ChatFormatting color, Boolean underlined, ClickEvent clickEvent, HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(null, null, null, null);

    public Style withHoverEvent(HoverEvent event) { return new Style(color, underlined, clickEvent, event); }
    public Style withClickEvent(ClickEvent event) { return new Style(color, underlined, event, hoverEvent); }
    public Style withUnderlined(Boolean underlined) { return new Style(color, underlined, clickEvent, hoverEvent); }
    public Style withColor(ChatFormatting color) { return new Style(color, underlined, clickEvent, hoverEvent); }
}

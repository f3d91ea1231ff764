// Stand-in for net.minecraft.ChatFormatting: the chat colours the mod uses.
package net.minecraft;

public enum ChatFormatting {
    GREEN, RED, AQUA, YELLOW, GRAY;
}

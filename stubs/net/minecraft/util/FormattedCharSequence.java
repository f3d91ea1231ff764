// Stand-in for net.minecraft.util.FormattedCharSequence: the game's styled character sequence (a tooltip line).
package net.minecraft.util;

public interface FormattedCharSequence {
}

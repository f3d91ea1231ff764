// Stand-in for net.minecraft.client.input.MouseButtonInfo: the button and modifier bits (1 = shift) of a click.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}

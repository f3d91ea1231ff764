// Stand-in for net.minecraft.client.input.MouseButtonInfo: the button and modifiers of a click.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}

// Stand-in for net.minecraft.client.input.MouseButtonEvent: a mouse click at a screen position.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() { return buttonInfo.button(); }
}

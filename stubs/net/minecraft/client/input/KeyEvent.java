// Stand-in for net.minecraft.client.input.KeyEvent: a key press with its GLFW key code and modifier bits.
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean isEscape() { return key == GLFW.GLFW_KEY_ESCAPE; }
    public boolean hasShiftDown() { return (modifiers & GLFW.GLFW_MOD_SHIFT) != 0; }
}

// Stand-in for net.minecraft.client.input.KeyEvent: a key press with its GLFW key code and modifier bits.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean isEscape() { return key == 256; }
    public boolean hasShiftDown() { return (modifiers & 1) != 0; }
}

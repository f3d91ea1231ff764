// Stand-in for net.minecraft.world.inventory.ContainerInput: the kinds of click a client sends on a menu slot.
package net.minecraft.world.inventory;

public enum ContainerInput {
    /** Left (button 0) or right (button 1) click: pick up, put down or swap with the carried stack. */
    PICKUP,
    /** Shift-click: the menu's quickMoveStack. */
    QUICK_MOVE,
    /** Number key: swap the slot with hotbar slot button (0-8). */
    SWAP,
    /** Double click: gather matching stacks onto the carried one. */
    PICKUP_ALL
}

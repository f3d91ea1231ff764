// Stand-in for net.minecraft.client.Options: the client's settings, here the default key bindings.
package net.minecraft.client;

public class Options {
    /** E opens and closes inventories. */
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69);
}

// Stand-in for net.minecraft.world.inventory.ContainerData: a menu's numbered int values (synced as data slots).
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}

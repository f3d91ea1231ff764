// Stand-in for net.minecraft.world.inventory.DataSlot: one int value of a menu that the game keeps in step with the client.
package net.minecraft.world.inventory;

public abstract class DataSlot {
    public abstract int get();

    public abstract void set(int value);

    /** Reads and writes entry index of the data. */
    public static DataSlot forContainer(ContainerData data, int index) {
        return new DataSlot() {
            @Override public int get() { return data.get(index); }
            @Override public void set(int value) { data.set(index, value); }
        };
    }
}

// Stand-in for net.minecraft.world.level.storage.ValueOutput: named values a block entity saves with the world.
package net.minecraft.world.level.storage;

public interface ValueOutput {
    void putString(String key, String value);

    void putLong(String key, long value);

    void putBoolean(String key, boolean value);
}

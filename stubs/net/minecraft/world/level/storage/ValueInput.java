// Stand-in for net.minecraft.world.level.storage.ValueInput: named values a block entity loads from the world.
package net.minecraft.world.level.storage;

public interface ValueInput {
    String getStringOr(String key, String defaultValue);

    long getLongOr(String key, long defaultValue);

    boolean getBooleanOr(String key, boolean defaultValue);
}

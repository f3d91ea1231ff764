// Stand-in for net.minecraft.world.level.storage.TagValueOutput: writes named values into an NBT compound.
package net.minecraft.world.level.storage;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.util.ProblemReporter;

public class TagValueOutput implements ValueOutput {
    private final CompoundTag tag = new CompoundTag();

    private TagValueOutput() {}

    /**
     * Both arguments are ignored here; the real class keeps them for problem reports and registry
     * lookups.
     */
    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider lookup) {
        return new TagValueOutput();
    }

    @Override public void putString(String key, String value) { tag.put(key, new StringTag(value)); }
    @Override public void putLong(String key, long value) { tag.put(key, new LongTag(value)); }
    @Override public void putBoolean(String key, boolean value) { tag.putBoolean(key, value); }

    public CompoundTag buildResult() { return tag; }
}

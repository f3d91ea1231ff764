// Stand-in for net.minecraft.world.level.storage.TagValueInput: reads named values from an NBT compound.
package net.minecraft.world.level.storage;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.util.ProblemReporter;

/**
 * Reads keyed values from one NBT compound, giving the default when a key is missing or mistyped;
 * this stub's create ignores reporter and lookup.
 */
public class TagValueInput implements ValueInput {
    private final CompoundTag tag;

    private TagValueInput(CompoundTag tag) {
        this.tag = tag;
    }

    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag tag) {
        return new TagValueInput(tag);
    }

    @Override
    public String getStringOr(String key, String defaultValue) {
        return tag.get(key) instanceof StringTag value ? value.value() : defaultValue;
    }

    @Override
    public long getLongOr(String key, long defaultValue) {
        return tag.get(key) instanceof LongTag value ? value.value() : defaultValue;
    }

    @Override
    public boolean getBooleanOr(String key, boolean defaultValue) {
        return tag.get(key) instanceof ByteTag value ? value.value() != 0 : defaultValue;
    }
}

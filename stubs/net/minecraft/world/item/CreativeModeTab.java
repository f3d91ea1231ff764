// Stand-in for net.minecraft.world.item.CreativeModeTab (I): a plain replacement written from the mod's calls.
package net.minecraft.world.item;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    public static CreativeModeTab.Builder builder(CreativeModeTab.Row row, int column) { return null; }
    protected CreativeModeTab() {}
    public static class Builder {
        public CreativeModeTab build() { return null; }
        public CreativeModeTab.Builder displayItems(CreativeModeTab.DisplayItemsGenerator generator) { return this; }
        public CreativeModeTab.Builder icon(Supplier<ItemStack> icon) { return this; }
        public CreativeModeTab.Builder title(Component title) { return this; }
        protected Builder() {}
    }
    public interface DisplayItemsGenerator {
        void accept(CreativeModeTab.ItemDisplayParameters parameters, CreativeModeTab.Output output);
    }
    public record ItemDisplayParameters (FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {
    }
    public interface Output {
        default void accept(ItemLike item) { }
    }
    public enum Row {
        TOP;
    }
}

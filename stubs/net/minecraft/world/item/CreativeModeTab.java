// Stand-in for net.minecraft.world.item.CreativeModeTab: a creative-menu tab; nothing shows it here, so it keeps nothing.
package net.minecraft.world.item;

import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private CreativeModeTab() {}

    public static CreativeModeTab.Builder builder(CreativeModeTab.Row row, int column) { return new Builder(); }

    public static class Builder {
        public CreativeModeTab build() { return new CreativeModeTab(); }
        public CreativeModeTab.Builder displayItems(CreativeModeTab.DisplayItemsGenerator generator) { return this; }
        public CreativeModeTab.Builder icon(Supplier<ItemStack> icon) { return this; }
        public CreativeModeTab.Builder title(Component title) { return this; }
    }

    public interface DisplayItemsGenerator {
        void accept(CreativeModeTab.ItemDisplayParameters parameters, CreativeModeTab.Output output);
    }

    public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {
    }

    public interface Output {
        void accept(ItemLike item);
    }

    public enum Row {
        TOP;
    }
}

// Stand-in for net.minecraft.world.item.CreativeModeTab: a creative-menu tab; keeps its title and display-items generator.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component title;
    private final DisplayItemsGenerator generator;

    private CreativeModeTab(Component title, DisplayItemsGenerator generator) {
        this.title = title;
        this.generator = generator;
    }

    /**
     * Row and column are ignored in this stub, whereas the game's builder records them to place
     * the tab in the creative menu.
     */
    public static CreativeModeTab.Builder builder(CreativeModeTab.Row row, int column) { return new Builder(); }

    public Component getDisplayName() { return title; }

    /** Host: the items the tab shows, as its generator lists them. */
    public List<ItemLike> displayItems() {
        List<ItemLike> items = new ArrayList<>();
        if (generator != null) {
            // The generator gets null feature flags and a null lookup provider here, unlike the
            // game, which passes real ones.
            generator.accept(new ItemDisplayParameters(null, false, null), items::add);
        }
        return items;
    }

    public static class Builder {
        private Component title;
        private DisplayItemsGenerator generator;

        public CreativeModeTab build() { return new CreativeModeTab(title, generator); }
        public CreativeModeTab.Builder displayItems(CreativeModeTab.DisplayItemsGenerator generator) { this.generator = generator; return this; }
        public CreativeModeTab.Builder icon(Supplier<ItemStack> icon) { return this; }
        public CreativeModeTab.Builder title(Component title) { this.title = title; return this; }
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

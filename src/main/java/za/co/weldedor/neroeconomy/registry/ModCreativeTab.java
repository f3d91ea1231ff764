/*
 * Registers the mod's single creative tab, placed first in the top row, titled by translation key,
 * showing a credit chip icon and listing ModItems.creativeContents in order.
 */
package za.co.weldedor.neroeconomy.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

public final class ModCreativeTab {
    public static final RegistrationProvider<CreativeModeTab> TABS =
            RegistrationProvider.get(Registries.CREATIVE_MODE_TAB, "neroeconomy");

    public static final RegistrationProvider.RegistryEntry<CreativeModeTab> NEROECONOMY = TABS.register("neroeconomy",
            key -> CreativeModeTab.builder(CreativeModeTab.Row.TOP, 0)
                    .title(Component.translatable("itemGroup.neroeconomy"))
                    .icon(() -> new ItemStack(ModItems.CREDIT_CHIP.get()))
                    .displayItems((params, output) -> ModItems.creativeContents().forEach(output::accept))
                    .build());

    private ModCreativeTab() {
    }

    public static void init() {
    }
}

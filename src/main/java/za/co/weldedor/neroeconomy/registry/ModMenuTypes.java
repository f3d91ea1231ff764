/*
 * Registers five menu types under the neroeconomy namespace, each wrapping a menu class
 * constructor as the factory used to build that menu. As with the blocks, the entries are created
 * during static initialization, which calling init() triggers.
 */
package za.co.weldedor.neroeconomy.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;

import za.co.weldedor.neroeconomy.menu.AutoTraderMenu;
import za.co.weldedor.neroeconomy.menu.DirectTradeMenu;
import za.co.weldedor.neroeconomy.menu.EconomyHubMenu;
import za.co.weldedor.neroeconomy.menu.PlayerShopMenu;
import za.co.weldedor.neroeconomy.menu.VaultMenu;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider.RegistryEntry;

public final class ModMenuTypes {
    /**
     * The menu names sit in a separate registry from blocks, so player_shop and auto_trader here
     * do not clash with the block ids of the same name.
     */
    public static final RegistrationProvider<MenuType<?>> MENUS = RegistrationProvider.get(Registries.MENU, "neroeconomy");
    /**
     * The constructor reference serves as the menu factory, so each menu class needs a constructor
     * matching that factory signature; VANILLA_SET keeps the type enabled whenever vanilla
     * features are.
     */
    public static final RegistryEntry<MenuType<PlayerShopMenu>> PLAYER_SHOP = MENUS.register("player_shop", key ->
            new MenuType<>(PlayerShopMenu::new, FeatureFlags.VANILLA_SET));
    public static final RegistryEntry<MenuType<VaultMenu>> VAULT = MENUS.register("vault", key ->
            new MenuType<>(VaultMenu::new, FeatureFlags.VANILLA_SET));
    public static final RegistryEntry<MenuType<DirectTradeMenu>> DIRECT_TRADE = MENUS.register("direct_trade", key ->
            new MenuType<>(DirectTradeMenu::new, FeatureFlags.VANILLA_SET));
    public static final RegistryEntry<MenuType<AutoTraderMenu>> AUTO_TRADER = MENUS.register("auto_trader", key ->
            new MenuType<>(AutoTraderMenu::new, FeatureFlags.VANILLA_SET));
    public static final RegistryEntry<MenuType<EconomyHubMenu>> ECONOMY_HUB = MENUS.register("economy_hub", key ->
            new MenuType<>(EconomyHubMenu::new, FeatureFlags.VANILLA_SET));

    private ModMenuTypes() {
    }

    /**
     * The body is empty; calling it only loads the class so the registrations above run.
     */
    public static void init() {
    }
}

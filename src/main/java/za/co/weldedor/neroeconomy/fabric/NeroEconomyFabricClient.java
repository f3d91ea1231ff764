/*
 * Sets up the client side of the mod: packet receivers first, then the screen class that draws
 * each of the mod's menu types, then the handbook's way of showing screens. Last comes the gallery
 * capture harness, which is hooked into the client tick and client commands only when it reports
 * itself available.
 */
package za.co.weldedor.neroeconomy.fabric;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.client.AutoTraderScreen;
import za.co.weldedor.neroeconomy.client.DirectTradeScreen;
import za.co.weldedor.neroeconomy.client.EconomyHubScreen;
import za.co.weldedor.neroeconomy.client.GalleryCaptureHarness;
import za.co.weldedor.neroeconomy.client.PlayerShopScreen;
import za.co.weldedor.neroeconomy.client.VaultScreen;
import za.co.weldedor.neroeconomy.client.handbook.HandbookScreen;
import za.co.weldedor.neroeconomy.platform.Services;
import za.co.weldedor.neroeconomy.registry.ModMenuTypes;

/**
 * Fabric client initializer.
 */
public final class NeroEconomyFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        Services.NETWORK.registerClient();
        NeroEconomyCommon.LOGGER.info("[NeroEconomy] Fabric client bootstrap");
        // Each line binds one registered menu type to a screen constructor, so a menu of that type
        // opened on this client is drawn by that screen.
        MenuScreens.register(ModMenuTypes.PLAYER_SHOP.get(), PlayerShopScreen::new);
        MenuScreens.register(ModMenuTypes.VAULT.get(), VaultScreen::new);
        MenuScreens.register(ModMenuTypes.DIRECT_TRADE.get(), DirectTradeScreen::new);
        MenuScreens.register(ModMenuTypes.AUTO_TRADER.get(), AutoTraderScreen::new);
        MenuScreens.register(ModMenuTypes.ECONOMY_HUB.get(), EconomyHubScreen::new);
        // The callback looks up the client through Minecraft.getInstance() each time the handbook
        // shows a screen, not once at install time.
        HandbookScreen.install(screen -> Minecraft.getInstance().setScreen(screen));
        // The capture harness hooks are only wired when it is available.
        if (!GalleryCaptureHarness.available()) {
            return;
        }
        // Calls the harness once at the end of every client tick; the client argument is not used.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> GalleryCaptureHarness.tick());
        // Runs when Fabric builds the client command tree; registryAccess is ignored and only the
        // dispatcher goes to the harness.
        ClientCommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess) -> GalleryCaptureHarness.registerClientCommands(dispatcher));
    }
}

/*
 * Wires up the client side of the Forge mod. On client setup it binds each of the mod's five menu
 * types to the screen class that draws it, and it lets the handbook open screens through the
 * Minecraft client. Only when the gallery capture harness reports itself available does it also
 * hook that harness into client ticks and client command registration.
 */
package za.co.weldedor.neroeconomy.forge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import za.co.weldedor.neroeconomy.client.AutoTraderScreen;
import za.co.weldedor.neroeconomy.client.DirectTradeScreen;
import za.co.weldedor.neroeconomy.client.EconomyHubScreen;
import za.co.weldedor.neroeconomy.client.GalleryCaptureHarness;
import za.co.weldedor.neroeconomy.client.PlayerShopScreen;
import za.co.weldedor.neroeconomy.client.VaultScreen;
import za.co.weldedor.neroeconomy.client.handbook.HandbookScreen;
import za.co.weldedor.neroeconomy.registry.ModMenuTypes;

final class ForgeClientSetup {
    private ForgeClientSetup() {}

    static void init(BusGroup bus) {
        // The setup event may run off the main thread, so the screen registrations are queued to
        // run on it through enqueueWork.
        FMLClientSetupEvent.getBus(bus).addListener(event -> event.enqueueWork(() -> {
            MenuScreens.register(ModMenuTypes.PLAYER_SHOP.get(), (menu, inventory, title) -> new PlayerShopScreen(menu, inventory, title));
            MenuScreens.register(ModMenuTypes.VAULT.get(), (menu, inventory, title) -> new VaultScreen(menu, inventory, title));
            MenuScreens.register(ModMenuTypes.DIRECT_TRADE.get(), (menu, inventory, title) -> new DirectTradeScreen(menu, inventory, title));
            MenuScreens.register(ModMenuTypes.AUTO_TRADER.get(), (menu, inventory, title) -> new AutoTraderScreen(menu, inventory, title));
            MenuScreens.register(ModMenuTypes.ECONOMY_HUB.get(), (menu, inventory, title) -> new EconomyHubScreen(menu, inventory, title));
        }));
        HandbookScreen.install(screen -> Minecraft.getInstance().setScreen(screen));
        // Without the harness, init returns here and neither listener below is added.
        if (!GalleryCaptureHarness.available()) {
            return;
        }
        TickEvent.ClientTickEvent.Post.BUS.addListener(event -> GalleryCaptureHarness.tick());
        RegisterClientCommandsEvent.BUS.addListener(event -> GalleryCaptureHarness.registerClientCommands(event.getDispatcher()));
    }
}

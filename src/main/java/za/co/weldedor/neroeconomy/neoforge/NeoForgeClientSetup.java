/*
 * Wires client-only hooks onto the mod and game event buses. init subscribes a listener that binds
 * five mod menu types to their screen constructors when screens are registered, and gives handbook
 * navigation a callback that opens screens on the client. Only if the gallery capture harness
 * reports itself available does it also subscribe the harness to the post-tick and client-command
 * events on the global game bus.
 */
package za.co.weldedor.neroeconomy.neoforge;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;

import za.co.weldedor.neroeconomy.client.AutoTraderScreen;
import za.co.weldedor.neroeconomy.client.DirectTradeScreen;
import za.co.weldedor.neroeconomy.client.EconomyHubScreen;
import za.co.weldedor.neroeconomy.client.GalleryCaptureHarness;
import za.co.weldedor.neroeconomy.client.PlayerShopScreen;
import za.co.weldedor.neroeconomy.client.VaultScreen;
import za.co.weldedor.neroeconomy.registry.ModMenuTypes;

/** NeoForge client setup, run from the entrypoint when loaded on the physical client. */
final class NeoForgeClientSetup {

    /**
     * Private constructor, since the class is used only through its static init.
     */
    private NeoForgeClientSetup() {
    }

    /**
     * Takes the mod bus from the entrypoint; the screen listener and handbook callback are
     * installed before the harness check, so they apply whether or not the harness is available.
     */
    static void init(IEventBus modBus) {
        modBus.addListener(NeoForgeClientSetup::screens);
        // Handbook navigation opens screens through Minecraft.setScreen.
        za.co.weldedor.neroeconomy.client.handbook.HandbookScreen.install(
                screen -> net.minecraft.client.Minecraft.getInstance().setScreen(screen));
        // The capture harness hooks in only when it reports itself available.
        if (!GalleryCaptureHarness.available()) {
            // Returning here skips only the harness subscriptions.
            return;
        }
        // Client tick and client command events are game events, so these go on NeoForge.EVENT_BUS
        // rather than the mod bus.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> GalleryCaptureHarness.tick());
        NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent event) ->
                GalleryCaptureHarness.registerClientCommands(event.getDispatcher()));
    }

    /**
     * Each call resolves a menu type's holder with get() and pairs it with a factory that builds
     * the screen from menu, player inventory and title.
     */
    private static void screens(RegisterMenuScreensEvent event) {
        event.register(ModMenuTypes.PLAYER_SHOP.get(),
                (menu, inv, title) -> new PlayerShopScreen(menu, inv, title));
        event.register(ModMenuTypes.VAULT.get(),
                (menu, inv, title) -> new VaultScreen(menu, inv, title));
        event.register(ModMenuTypes.DIRECT_TRADE.get(),
                (menu, inv, title) -> new DirectTradeScreen(menu, inv, title));
        event.register(ModMenuTypes.AUTO_TRADER.get(),
                (menu, inv, title) -> new AutoTraderScreen(menu, inv, title));
        event.register(ModMenuTypes.ECONOMY_HUB.get(),
                (menu, inv, title) -> new EconomyHubScreen(menu, inv, title));
    }
}

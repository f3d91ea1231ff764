package za.co.weldedor.neroeconomy.neoforge;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.platform.Services;

/**
 * NeoForge mod entrypoint. Runs the shared bootstrap, then wires the loader event bus into
 * the {@link za.co.weldedor.neroeconomy.platform.Services} facade.
 */
@Mod("neroeconomy")
public final class NeroEconomyNeoForge {

    /**
     * Shared init runs before the platform and network services register on the mod bus.
     */
    public NeroEconomyNeoForge(IEventBus modBus, ModContainer container) {
        NeroEconomyCommon.LOGGER.info("[NeroEconomy] NeoForge bootstrap");
        NeroEconomyCommon.init();
        Services.PLATFORM.register(modBus);
        Services.NETWORK.register(modBus);
        // Client setup references client-only classes, so it is reached only on the physical
        // client and never loaded on a dedicated server.
        if (net.neoforged.fml.loading.FMLEnvironment.getDist() == net.neoforged.api.distmarker.Dist.CLIENT) {
            NeoForgeClientSetup.init(modBus);
        }
    }
}

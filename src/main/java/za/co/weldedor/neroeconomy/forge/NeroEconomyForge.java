/*
 * Forge entry point: it runs the shared common initialisation, then registers the platform and
 * network services on the mod's bus group, and adds screen setup only on a physical client.
 */
package za.co.weldedor.neroeconomy.forge;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.platform.Services;

@Mod("neroeconomy")
public final class NeroEconomyForge {
    public NeroEconomyForge(FMLJavaModLoadingContext context) {
        NeroEconomyCommon.LOGGER.info("[NeroEconomy] Forge bootstrap");
        NeroEconomyCommon.init();
        Services.PLATFORM.register(context.getModBusGroup());
        Services.NETWORK.register(context.getModBusGroup());
        // This check keeps client-only screen classes from being set up on a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ForgeClientSetup.init(context.getModBusGroup());
        }
    }
}

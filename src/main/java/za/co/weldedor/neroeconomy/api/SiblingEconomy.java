/*
 * Lets other mods get an EconomyCaller by claiming a mod id and reasons through
 * CallerRegistry.GAME, and reports whether the economy can be used with a given server.
 */
package za.co.weldedor.neroeconomy.api;

import java.util.Set;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.sibling.CallerRegistry;

/** Entry point for sibling mods calling into the economy. */
public final class SiblingEconomy {
    public static final int API_VERSION = 1;

    private SiblingEconomy() {
    }

    public static EconomyCaller claim(String modId, Set<String> reasons) {
        return new EconomyCaller(modId, CallerRegistry.GAME.claim(modId, reasons));
    }

    public static boolean available(MinecraftServer server) {
        // Uses reference equality, so the server must be the instance the currency provider
        // currently holds, and the economy must not be frozen.
        return server != null && server == NeroEconomyCommon.CURRENCY_PROVIDER.serverOrNull()
                && !EconomyHealth.frozen();
    }
}

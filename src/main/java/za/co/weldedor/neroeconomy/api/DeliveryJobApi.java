package za.co.weldedor.neroeconomy.api;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.obligation.EconomyJob;
import za.co.weldedor.neroeconomy.obligation.JobType;
import za.co.weldedor.neroeconomy.obligation.ObligationSavedData;
import za.co.weldedor.neroeconomy.platform.Services;

/**
 * Delivery-job helpers for other mods.
 */
public final class DeliveryJobApi {
    /** Posts a system-issued job. */
    @FunctionalInterface
    public interface SystemIssuer {
        EconomyJob post(MinecraftServer server, JobType type, String itemOrTag, int quantity,
                        String destination, long payout, long expiresAt);
    }

    /**
     * Volatile, so an issuer installed on one thread is seen by the thread posting jobs.
     */
    private static volatile SystemIssuer systemIssuer;

    private DeliveryJobApi() {}

    /** Post a {@link JobType#DELIVERY} job for a player; null when there is no issuer. */
    public static EconomyJob post(ServerPlayer issuer, String itemOrTag, int quantity,
                                  String destination, long payout, long expiresAt) {
        if (issuer == null) return null;
        // The job is posted on the server of the issuing player's own level.
        return ObligationSavedData.get(issuer.level().getServer()).postJob(
                issuer, JobType.DELIVERY, itemOrTag, quantity, destination, payout, expiresAt);
    }

    /** Post via the installed system issuer; null when none is installed or input is invalid. */
    public static EconomyJob postSystem(MinecraftServer server, String itemOrTag, int quantity,
                                        String destination, long payout, long expiresAt) {
        SystemIssuer issuer = systemIssuer;
        // Expiry must be strictly later than now. Quantity and payout must be at least 1. Each
        // refusal returns null instead of throwing.
        if (server == null || issuer == null || itemOrTag == null || itemOrTag.isBlank()
                || quantity < 1 || destination == null || payout < 1L
                || expiresAt <= NeroEconomyCommon.CURRENCY_PROVIDER.now()) {
            // Only the missing-issuer refusal is logged. Invalid input is refused silently.
            if (issuer == null)
                NeroEconomyCommon.LOGGER.debug(
                        "[NeroEconomy] System delivery job refused: no system issuer installed.");
            return null;
        }
        return issuer.post(server, JobType.DELIVERY, itemOrTag, quantity, destination, payout, expiresAt);
    }

    /** Install the system issuer. */
    public static void setSystemIssuer(SystemIssuer issuer) { systemIssuer = issuer; }

    /** Whether NeroLogistics is loaded. */
    public static boolean logisticsPresent() {
        // Only checks that the mod id is loaded. Nothing of that mod is called here.
        return Services.PLATFORM.isModLoaded("nerologistics");
    }
}

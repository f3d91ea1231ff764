package za.co.weldedor.neroeconomy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import za.co.weldedor.neroeconomy.api.DeliveryJobApi;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.data.CoreDataExport;
import za.co.weldedor.neroeconomy.data.LedgerExportFiles;
import za.co.weldedor.neroeconomy.economy.EconomySavedData;
import za.co.weldedor.neroeconomy.economy.ServerCurrencyProvider;
import za.co.weldedor.neroeconomy.exchange.ExchangeStep;
import za.co.weldedor.neroeconomy.exchange.ExchangeSteps;
import za.co.weldedor.neroeconomy.exchange.Investing;
import za.co.weldedor.neroeconomy.house.Houses;
import za.co.weldedor.neroeconomy.link.EconomyAlerts;
import za.co.weldedor.neroeconomy.link.NeroEconomyLinkModule;
import za.co.weldedor.neroeconomy.link.RemoteSpendSection;
import za.co.weldedor.neroeconomy.map.ShopMapLayers;
import za.co.weldedor.neroeconomy.market.MarketSavedData;
import za.co.weldedor.neroeconomy.network.NeroEconomyNetwork;
import za.co.weldedor.neroeconomy.obligation.ObligationSavedData;
import za.co.weldedor.neroeconomy.platform.Services;
import za.co.weldedor.neroeconomy.registry.ModBlockEntities;
import za.co.weldedor.neroeconomy.registry.ModBlocks;
import za.co.weldedor.neroeconomy.registry.ModCreativeTab;
import za.co.weldedor.neroeconomy.registry.ModItems;
import za.co.weldedor.neroeconomy.registry.ModMenuTypes;
import za.co.weldedor.neroeconomy.shop.ShopOwnershipState;
import za.co.weldedor.neroeconomy.sibling.EconomyChannels;
import za.co.weldedor.neroeconomy.sibling.MilestoneSection;
import za.co.weldedor.neroeconomy.sibling.PerkSection;
import za.co.weldedor.neroeconomy.sibling.QuestHooks;
import za.co.weldedor.neroeconomy.sibling.SiblingSection;
import za.co.weldedor.neroeconomy.simulation.Simulation;
import za.co.weldedor.neroeconomy.telemetry.NeroEconomyTelemetry;
import za.co.weldedor.neroeconomy.trade.Trading;
import za.co.weldedor.neroeconomy.trade.TradingSteps;
import za.co.weldedor.neroeconomy.trader.AutoTraders;
import za.co.weldedor.neroeconomy.vault.VaultSection;
import za.co.weldedor.nerolandcore.data.PlayerDataErasure;
import za.co.weldedor.nerolandcore.economy.CoreCurrencies;
import za.co.weldedor.nerolandcore.economy.Currency;
import za.co.weldedor.nerolandcore.economy.CurrencyApi;

/**
 * Loader-neutral mod bootstrap. {@link #init()} runs the common setup once.
 */
public final class NeroEconomyCommon
{
    public static final String MOD_ID = "neroeconomy";
    public static final Logger LOGGER = LoggerFactory.getLogger("NeroEconomy");

    /**
     * The Credits currency, taken from the core currencies.
     */
    public static final Currency CREDITS = CoreCurrencies.CREDITS;

    /**
     * The server currency provider this mod supplies, installed into the
     * currency API by {@link #init()}.
     */
    public static final ServerCurrencyProvider CURRENCY_PROVIDER = new ServerCurrencyProvider();

    private static boolean initialized;

    private NeroEconomyCommon() {}

    /**
     * Registers the per-player data erasers, installs the server currency
     * provider, then initialises platform services, networking, the simulation
     * steps and the registries.
     * Idempotent: only the first call does any work, so a second call cannot
     * double-register the blocks/items.
     */
    public static synchronized void init()
    {
        if (initialized)
        {
            return;
        }
        // The flag is set before any work, so a call that throws partway through leaves it true
        // and a later call will not retry. Because the method is synchronized, a concurrent caller
        // waits and then returns here.
        initialized = true;

        // Per-player data erasers for every section this mod stores.
        PlayerDataErasure.register(SiblingSection::eraseFor);
        PlayerDataErasure.register(MilestoneSection::eraseFor);
        PlayerDataErasure.register(PerkSection::eraseFor);
        PlayerDataErasure.register(EconomySavedData::eraseFor);
        PlayerDataErasure.register(ShopOwnershipState::eraseFor);
        PlayerDataErasure.register(ObligationSavedData::eraseFor);
        PlayerDataErasure.register(Trading::eraseFor);
        PlayerDataErasure.register(Houses::eraseFor);
        PlayerDataErasure.register(Investing::eraseFor);
        PlayerDataErasure.register(MarketSavedData::eraseFor);
        PlayerDataErasure.register(VaultSection::eraseFor);
        // Written export files are deleted on erasure too, so an earlier export does not outlive
        // the player's stored data.
        PlayerDataErasure.register(LedgerExportFiles::delete);
        PlayerDataErasure.register(RemoteSpendSection::eraseFor);
        // Alert throttle marks for the player are forgotten on erasure too.
        PlayerDataErasure.register((server, player) -> EconomyAlerts.forget(player));

        EconomyConfig.init();

        NeroEconomyTelemetry.init();

        // The provider is installed before the simulation steps and the system issuer below are
        // wired, so those run with it already set.
        CurrencyApi.setProvider(CURRENCY_PROVIDER);

        // Initialize platform services
        Services.PLATFORM.getPlatformName();
        // Both results are discarded. The calls only touch the service fields, and getClass throws
        // NullPointerException if NETWORK is null, so a missing service fails here rather than
        // during packet setup.
        Services.NETWORK.getClass();

        // Initialize network packets
        NeroEconomyNetwork.init();

        EconomyChannels.init();
        QuestHooks.init();
        ShopMapLayers.register();
        CoreDataExport.register();

        // Simulation pipeline: trading, then the exchange, then houses.
        TradingSteps.register(Simulation.PIPELINE,
                entry -> Trading.env(entry.store()));

        Simulation.PIPELINE.register(new ExchangeStep(ExchangeStep.GAME));
        ExchangeSteps.register(Simulation.PIPELINE, Investing::env);

        Houses.register(Simulation.PIPELINE);

        // This hands Houses.DELIVERY to trading after Houses has registered its step.
        Trading.systemDelivery(Houses.DELIVERY);

        Trading.ruleBinder(AutoTraders.BINDER);

        // The saved data is looked up from the server passed on each call, so the issuer is not
        // tied to any one server at init time.
        DeliveryJobApi.setSystemIssuer((server, type, target, quantity,
                                               destination, payout, expiresAt) ->
                ObligationSavedData.get(server).postSystemJob(type, target, quantity,
                        destination, payout, expiresAt));

        // Initialize registries
        ModBlocks.init();
        ModItems.init();
        ModBlockEntities.init();
        ModMenuTypes.init();
        ModCreativeTab.init();

        // The link module is optional: a failure is logged and reported, and
        // the mod boots without it.
        try
        {
            NeroEconomyLinkModule.register();
        }
        catch (final RuntimeException | LinkageError failure)
        {
            // LinkageError is caught as well as RuntimeException, so a missing or incompatible
            // class behind the link module does not stop boot. Other Errors still propagate.
            LOGGER.warn("[NeroEconomy] Link module registration failed; gameplay remains available.");
            NeroEconomyTelemetry.captureHandledException(failure, "link_registration");
        }

        LOGGER.info("[NeroEconomy] common init");
    }
}

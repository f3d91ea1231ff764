package za.co.weldedor.neroeconomy.platform;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.transfer.item.WorldlyContainerWrapper;
import net.neoforged.neoforgespi.language.IModInfo;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.block.AutoTraderBlock;
import za.co.weldedor.neroeconomy.block.PlayerShopBlock;
import za.co.weldedor.neroeconomy.command.EconomyCommands;
import za.co.weldedor.neroeconomy.commodity.CommodityData;
import za.co.weldedor.neroeconomy.direct.DirectTrades;
import za.co.weldedor.neroeconomy.exchange.StockData;
import za.co.weldedor.neroeconomy.handbook.HandbookGift;
import za.co.weldedor.neroeconomy.house.HouseData;
import za.co.weldedor.neroeconomy.network.IntentGuard;
import za.co.weldedor.neroeconomy.obligation.BountyHooks;
import za.co.weldedor.neroeconomy.registry.ModBlockEntities;
import za.co.weldedor.neroeconomy.sibling.QuestHooks;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

/** NeoForge mod lifecycle and platform-information adapter. */
public final class NeoForgePlatformInfo implements PlatformInfo {
    @Override
    public void register(Object loaderBus) {
        // loaderBus must be an IEventBus here too.
        RegistrationProvider.attach((IEventBus) loaderBus);
        // Auto traders expose their container as an item handler; a null side falls back to DOWN.
        ((IEventBus) loaderBus).addListener((RegisterCapabilitiesEvent event) ->
                event.registerBlockEntity(Capabilities.Item.BLOCK, ModBlockEntities.AUTO_TRADER.get(),
                        (trader, side) -> new WorldlyContainerWrapper(trader, side != null ? side : Direction.DOWN)));

        // The currency provider is bound at server start, unbound at stop, and ticked after every
        // server tick.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> NeroEconomyCommon.CURRENCY_PROVIDER.bind(event.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> NeroEconomyCommon.CURRENCY_PROVIDER.unbind(event.getServer()));
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> EconomyCommands.register(event.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> NeroEconomyCommon.CURRENCY_PROVIDER.tick(event.getServer()));
        // A null player means a sync to every player, as after a reload, so data reloads once per
        // reload rather than on each login.
        NeoForge.EVENT_BUS.addListener((OnDatapackSyncEvent event) -> {
            if (event.getPlayer() == null) {
                StockData.reload(event.getPlayerList().getServer());
                CommodityData.reload(event.getPlayerList().getServer());
                HouseData.reload(event.getPlayerList().getServer());
            }
        });
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent event) ->
                BountyHooks.entityKilled(event.getEntity(), event.getSource()));
        NeoForge.EVENT_BUS.addListener((BreakBlockEvent event) -> {
            // Cancels when either the shop or the auto-trader refuses. Breaks with no player, or
            // outside a Level, are never cancelled here.
            if (event.getLevel() instanceof Level level && event.getPlayer() != null
                    && (!PlayerShopBlock.canBreak(level, event.getPos(), event.getPlayer())
                    || !AutoTraderBlock.canBreak(level, event.getPos(), event.getPlayer()))) {
                event.setCanceled(true);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.EntityInteract event) ->
                DirectTrades.useEntity(event.getEntity(), event.getTarget(), event.getHand()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                HandbookGift.joined(player);
                QuestHooks.onJoin(player);
            }
        });
        // IntentGuard is cleared for every logout, but DirectTrades only for a ServerPlayer.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) DirectTrades.playerLeft(player);
            IntentGuard.forget(event.getEntity().getUUID());
        });
    }

    @Override
    public String getPlatformName() {
        return "NeoForge";
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return !FMLEnvironment.isProduction();
    }

    @Override
    public String getModVersion() {
        // "unknown" when the neroeconomy container isn't found.
        return ModList.get().getModContainerById("neroeconomy")
                .map(ModContainer::getModInfo).map(IModInfo::getVersion).map(Object::toString)
                .orElse("unknown");
    }

    @Override
    public List<String> getLoadedModIds() {
        // Each entry is "modid version", sorted. isModLoaded depends on this format.
        return ModList.get().getMods().stream()
                .map(info -> info.getModId() + " " + info.getVersion())
                .sorted().toList();
    }
}

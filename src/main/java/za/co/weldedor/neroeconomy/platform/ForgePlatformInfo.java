/*
 * Connects the economy code to Forge's event buses and reports platform details. register attaches
 * the shared registration provider to the given bus, then adds listeners that tie the currency
 * provider to server start, stop and ticks, reload stock, commodity and house data, guard shop
 * block breaking, give auto traders item handlers, and run join and leave hooks. The getters read
 * FML state directly.
 */
package za.co.weldedor.neroeconomy.platform;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.wrapper.SidedInvWrapper;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.block.AutoTraderBlock;
import za.co.weldedor.neroeconomy.block.AutoTraderBlockEntity;
import za.co.weldedor.neroeconomy.block.PlayerShopBlock;
import za.co.weldedor.neroeconomy.command.EconomyCommands;
import za.co.weldedor.neroeconomy.commodity.CommodityData;
import za.co.weldedor.neroeconomy.direct.DirectTrades;
import za.co.weldedor.neroeconomy.exchange.StockData;
import za.co.weldedor.neroeconomy.handbook.HandbookGift;
import za.co.weldedor.neroeconomy.house.HouseData;
import za.co.weldedor.neroeconomy.network.IntentGuard;
import za.co.weldedor.neroeconomy.obligation.BountyHooks;
import za.co.weldedor.neroeconomy.sibling.QuestHooks;
import za.co.weldedor.nerolandcore.registry.RegistrationProvider;

public final class ForgePlatformInfo implements PlatformInfo {
    private static final Identifier TRADER_ITEMS = Identifier.fromNamespaceAndPath("neroeconomy", "auto_trader_items");

    /**
     * Serves an auto trader's inventory as the item handler capability, caching one wrapper per
     * side until invalidate clears them.
     */
    private static final class TraderItems implements ICapabilityProvider {
        private final AutoTraderBlockEntity trader;
        private final EnumMap<Direction, LazyOptional<IItemHandler>> sided = new EnumMap<>(Direction.class);
        private LazyOptional<IItemHandler> unsided;

        TraderItems(AutoTraderBlockEntity trader) {
            this.trader = trader;
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
            if (capability != ForgeCapabilities.ITEM_HANDLER) {
                return LazyOptional.empty();
            }
            // An unsided query gets the inventory as seen from below, built once and reused.
            if (side == null) {
                if (unsided == null) {
                    unsided = LazyOptional.of(() -> new SidedInvWrapper(trader, Direction.DOWN));
                }
                return unsided.cast();
            }
            // Each face keeps its own cached LazyOptional, so two NORTH queries get the same one.
            return sided.computeIfAbsent(side, face -> LazyOptional.of(() -> new SidedInvWrapper(trader, face))).cast();
        }

        /**
         * Invalidates every handed-out handler so holders drop it, then clears the caches so later
         * queries build fresh ones.
         */
        void invalidate() {
            sided.values().forEach(LazyOptional::invalidate);
            sided.clear();
            if (unsided != null) {
                unsided.invalidate();
            }
            unsided = null;
        }
    }

    @Override
    public void register(Object bus) {
        RegistrationProvider.attach(bus);
        // The currency provider is bound on server start, unbound on stop and ticked after each
        // server tick.
        ServerStartedEvent.BUS.addListener(event -> NeroEconomyCommon.CURRENCY_PROVIDER.bind(event.getServer()));
        ServerStoppedEvent.BUS.addListener(event -> NeroEconomyCommon.CURRENCY_PROVIDER.unbind(event.getServer()));
        RegisterCommandsEvent.BUS.addListener(event -> EconomyCommands.register(event.getDispatcher()));
        TickEvent.ServerTickEvent.Post.BUS.addListener(event -> NeroEconomyCommon.CURRENCY_PROVIDER.tick(event.server()));
        OnDatapackSyncEvent.BUS.addListener(event -> {
            // A null player means the sync covers the whole player list, as on a datapack reload,
            // so the three data sets reload then and not on each player's login.
            if (event.getPlayer() == null) {
                StockData.reload(event.getPlayerList().getServer());
                CommodityData.reload(event.getPlayerList().getServer());
                HouseData.reload(event.getPlayerList().getServer());
            }
        });
        LivingDeathEvent.BUS.addListener(event -> BountyHooks.entityKilled(event.getEntity(), event.getSource()));
        BlockEvent.BreakEvent.BUS.addListener(event -> {
            // Returns true, which for this cancellable event asks the bus to cancel the break,
            // only when the level is a Level, a player is breaking, and either the player shop or
            // the auto trader check refuses.
            return event.getLevel() instanceof Level level && event.getPlayer() != null
                    && (!PlayerShopBlock.canBreak(level, event.getPos(), event.getPlayer())
                    || !AutoTraderBlock.canBreak(level, event.getPos(), event.getPlayer()));
        });
        AttachCapabilitiesEvent.BlockEntities.BUS.addListener(event -> {
            // The event's invalidation listener clears this provider's cached handlers when the
            // block entity's capabilities are invalidated.
            if (event.getObject() instanceof AutoTraderBlockEntity trader) {
                TraderItems items = new TraderItems(trader);
                event.addCapability(TRADER_ITEMS, items);
                event.addListener(items::invalidate);
            }
        });
        PlayerInteractEvent.EntityInteractSpecific.BUS.addListener(event -> DirectTrades.useEntity(event.getEntity(), event.getTarget(), event.getHand()));
        PlayerEvent.PlayerLoggedInEvent.BUS.addListener(event -> {
            if (event.getEntity() instanceof ServerPlayer joined) {
                HandbookGift.joined(joined);
                QuestHooks.onJoin(joined);
            }
        });
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(event -> {
            if (event.getEntity() instanceof ServerPlayer leaving) {
                DirectTrades.playerLeft(leaving);
            }
            // Runs for every leaving entity, ServerPlayer or not, keyed by UUID.
            IntentGuard.forget(event.getEntity().getUUID());
        });
    }

    @Override
    public String getPlatformName() {
        return "Forge";
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return !FMLEnvironment.production;
    }

    @Override
    public String getModVersion() {
        // Yields unknown when no container with this id is loaded.
        return ModList.getModContainerById("neroeconomy")
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("unknown");
    }

    @Override
    public List<String> getLoadedModIds() {
        // Each entry is the id, a space and the version, sorted as text; isModLoaded depends on
        // that space.
        return ModList.getMods().stream()
                .map(mod -> mod.getModId() + " " + mod.getVersion())
                .sorted()
                .toList();
    }
}

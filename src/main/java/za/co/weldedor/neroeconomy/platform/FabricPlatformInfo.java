/*
 * Gives Fabric's answers to the shared platform questions (loader name, development flag, mod
 * version, loaded mods), all read from FabricLoader. register ties the common gameplay code to
 * Fabric's global events. These cover the currency provider's server lifecycle and tick, data
 * reloads after datapack reloads, bounty kills, break protection for shops and Auto-Traders, item
 * transfer into Auto-Traders, commands, the direct-trade right-click, and join and leave handling.
 * Each hook only forwards to shared code, so the behavior itself lives outside this class.
 */
package za.co.weldedor.neroeconomy.platform;

import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.transfer.v1.item.ContainerStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;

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

/**
 * Fabric implementation of PlatformInfo.
 */
public final class FabricPlatformInfo implements PlatformInfo {
    @Override
    public String getPlatformName() {
        return "Fabric";
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        // True when Fabric runs in its development environment rather than a normal install.
        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }

    @Override
    public String getModVersion() {
        // Reads the friendly version string of the container with id "neroeconomy"; if no such
        // container is loaded, the Optional is empty and "unknown" is returned.
        return FabricLoader.getInstance()
                .getModContainer("neroeconomy")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }

    @Override
    public List<String> getLoadedModIds() {
        // Each entry is "id version". Sorting compares the whole string, so the list is ordered by
        // mod id and does not depend on load order.
        return FabricLoader.getInstance().getAllMods().stream()
                .map(mod -> mod.getMetadata().getId() + " " + mod.getMetadata().getVersion().getFriendlyString())
                .sorted()
                .toList();
    }

    @Override
    public void register(Object eventBus) {
        // Fabric events are global, so the argument is unused.
        ServerLifecycleEvents.SERVER_STARTED.register(NeroEconomyCommon.CURRENCY_PROVIDER::bind);
        // Unbinding on SERVER_STOPPED pairs with the bind on SERVER_STARTED, so the provider is
        // tied to one running server at a time.
        ServerLifecycleEvents.SERVER_STOPPED.register(NeroEconomyCommon.CURRENCY_PROVIDER::unbind);
        // Gives the provider one call at the end of every server tick, with the server passed in.
        ServerTickEvents.END_SERVER_TICK.register(NeroEconomyCommon.CURRENCY_PROVIDER::tick);

        // Re-read data overrides after a successful datapack reload.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resourceManager, success) -> {
            // When a reload fails, all three reloads are skipped, so they run only after a reload
            // that succeeded.
            if (success) {
                StockData.reload(server);
                CommodityData.reload(server);
                HouseData.reload(server);
            }
        });

        // Called after a living entity has died, with the damage source passed on so bounty code
        // can work out the kill.
        ServerLivingEntityEvents.AFTER_DEATH.register(
                (entity, damageSource) ->
                        BountyHooks.entityKilled(entity, damageSource));

        // Returning false from this BEFORE callback stops the break; true lets it go ahead.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) -> {
            // Shops and Auto-Traders decide whether this player may break them
            if (state.getBlock() instanceof PlayerShopBlock) {
                // The shop block's own check decides for this position and player.
                return PlayerShopBlock.canBreak(level, pos, player);
            }
            if (state.getBlock() instanceof AutoTraderBlock) {
                return AutoTraderBlock.canBreak(level, pos, player);
            }
            // Other blocks are never blocked by this hook.
            return true;
        });

        // Expose the Auto-Trader's inventory to item transfer; a missing side falls back to DOWN.
        ItemStorage.SIDED.registerForBlockEntity(
                (trader, side) -> ContainerStorage.of(trader, side != null ? side : Direction.DOWN),
                ModBlockEntities.AUTO_TRADER.get());

        // Register the economy commands.
        CommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess, environment) -> EconomyCommands.register(dispatcher));

        // Register the direct-trades right-click hook.
        UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            // The hook always returns PASS, so it never uses up the interaction; vanilla handling
            // and other callbacks still run after the direct-trade check.
            DirectTrades.useEntity(player, entity, hand);
            return InteractionResult.PASS;
        });

        // Handbook gift and quest hooks on join; trade and intent cleanup on leave.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // Each join gives the handbook gift code and the quest hooks the joining player, in
            // that order.
            HandbookGift.joined(handler.player);
            QuestHooks.onJoin(handler.player);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Clears the leaving player's direct-trade state, then drops the intent record kept
            // under their UUID, so nothing for them remains once they disconnect.
            DirectTrades.playerLeft(handler.player);
            IntentGuard.forget(handler.player.getUUID());
        });
    }
}

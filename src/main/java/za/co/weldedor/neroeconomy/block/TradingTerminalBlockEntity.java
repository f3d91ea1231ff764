/*
 * A block entity that opens the economy hub menu anchored to itself. The menu starts on the market
 * tab returned by hubTab.
 */
package za.co.weldedor.neroeconomy.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import za.co.weldedor.neroeconomy.hub.HubAnchor;
import za.co.weldedor.neroeconomy.hub.HubTab;
import za.co.weldedor.neroeconomy.menu.EconomyHubMenu;
import za.co.weldedor.neroeconomy.registry.ModBlockEntities;

/** Opens the economy hub on the market tab. */
public final class TradingTerminalBlockEntity extends BlockEntity implements MenuProvider, HubAnchor {
    public TradingTerminalBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TRADING_TERMINAL.get(), pos, state);
    }

    @Override
    public HubTab hubTab() { return HubTab.MARKET; }

    @Override
    public Component getDisplayName() { return Component.translatable("container.neroeconomy.economy_hub"); }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // Passing this as the anchor ties the menu to the terminal block.
        return new EconomyHubMenu(containerId, inventory, this, hubTab());
    }
}

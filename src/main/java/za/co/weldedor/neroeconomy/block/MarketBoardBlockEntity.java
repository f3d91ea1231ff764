/*
 * Opens the shared economy hub menu on the orders tab from a placed market board; like the bank
 * and exchange terminals, it holds no state and differs from them only in its tab and its
 * registered block entity type.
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

public final class MarketBoardBlockEntity extends BlockEntity implements MenuProvider, HubAnchor {

	public MarketBoardBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.MARKET_BOARD.get(), pos, state);
	}

	@Override
	public HubTab hubTab() {
		return HubTab.ORDERS;
	}

	@Override
	public Component getDisplayName() {
		return Component.translatable("container.neroeconomy.economy_hub");
	}

	@Override
	public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
		// Opens on the tab from hubTab, passing this block entity as the anchor.
		return new EconomyHubMenu(id, inventory, this, hubTab());
	}
}

/*
 * Opens the shared economy hub menu from a placed exchange terminal; it keeps no state, and the
 * block entity itself is passed to the menu as its anchor.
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

/**
 * A hub terminal that opens the economy hub on the invest tab.
 */
public final class ExchangeTerminalBlockEntity extends BlockEntity implements MenuProvider, HubAnchor {

	public ExchangeTerminalBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.EXCHANGE_TERMINAL.get(), pos, state);
	}

	/**
	 * createMenu hands this tab to the menu as the one to open on, so this is where the invest
	 * choice is made.
	 */
	@Override
	public HubTab hubTab() {
		return HubTab.INVEST;
	}

	@Override
	public Component getDisplayName() {
		// Uses the same title key as the bank terminal, market board and merchant stall, so the
		// screen title does not tell these terminals apart.
		return Component.translatable("container.neroeconomy.economy_hub");
	}

	@Override
	public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
		return new EconomyHubMenu(id, inventory, this, hubTab());
	}
}

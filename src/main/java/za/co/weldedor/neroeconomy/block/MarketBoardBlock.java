/*
 * A block that owns a MarketBoardBlockEntity and holds no state itself. On an empty-hand use on
 * the server, the entity at the clicked position is passed to openMenu and supplies the menu.
 */
package za.co.weldedor.neroeconomy.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The market board: opens the economy hub on the orders tab. */
public final class MarketBoardBlock extends Block implements EntityBlock {
	public MarketBoardBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		// Created per placed board; useWithoutItem relies on finding exactly this type at pos.
		return new MarketBoardBlockEntity(pos, state);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
			BlockHitResult hitResult) {
		// The menu is opened on the server; the client only reports success.
		if (player instanceof ServerPlayer server
				&& level.getBlockEntity(pos) instanceof MarketBoardBlockEntity board) {
			server.openMenu(board);
		}
		// Also returned on the client and when the lookup fails, so the click is consumed either
		// way.
		return InteractionResult.SUCCESS;
	}
}

package za.co.weldedor.neroeconomy.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import za.co.weldedor.neroeconomy.item.CreditChipItem;

/** The bank terminal: opens the economy hub on the wallet tab, and takes credit chips. */
public final class BankTerminalBlock extends Block implements EntityBlock {
	public BankTerminalBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new BankTerminalBlockEntity(pos, state);
	}

	@Override
	protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
			Player player, InteractionHand hand, BlockHitResult hitResult) {
		// PASS skips useWithoutItem, so a held chip opens no hub and goes on to CreditChipItem.useOn.
		if (stack.getItem() instanceof CreditChipItem) return InteractionResult.PASS;
		return super.useItemOn(stack, state, level, pos, player, hand, hitResult);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
			BlockHitResult hitResult) {
		// The menu is opened on the server; the client only reports success.
		if (player instanceof ServerPlayer server
				&& level.getBlockEntity(pos) instanceof BankTerminalBlockEntity terminal) {
			server.openMenu(terminal);
		}
		return InteractionResult.SUCCESS;
	}
}

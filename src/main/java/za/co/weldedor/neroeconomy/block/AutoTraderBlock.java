package za.co.weldedor.neroeconomy.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.rules.RuleResult;
import za.co.weldedor.neroeconomy.trader.AutoTraders;

/** The Auto-Trader: claimed by whoever places it, and only its owner may open or break it. */
public final class AutoTraderBlock extends Block implements EntityBlock {
	public AutoTraderBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	/**
	 * Only the owner may break an owned trader. Loaders ask this for every broken block, so
	 * anything else, an unowned trader included, may be broken.
	 */
	public static boolean canBreak(Level level, BlockPos pos, Player player) {
		return !(level.getBlockEntity(pos) instanceof AutoTraderBlockEntity trader)
				|| !trader.hasOwner() || trader.isOwner(player.getUUID());
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new AutoTraderBlockEntity(pos, state);
	}

	/** Only the server ticks the trader. */
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
			BlockEntityType<T> type) {
		if (level.isClientSide()) return null;
		return (tickLevel, pos, tickState, entity) -> {
			if (entity instanceof AutoTraderBlockEntity trader) {
				AutoTraderBlockEntity.serverTick(tickLevel, pos, tickState, trader);
			}
		};
	}

	/**
	 * The placing player claims the trader. A refused claim (frozen economy, or the per-owner cap)
	 * takes the block back out and drops it, so a player's trader never stands unowned.
	 */
	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
			ItemStack stack) {
		super.setPlacedBy(level, pos, state, placer, stack);
		if (!(level instanceof ServerLevel server) || !(placer instanceof ServerPlayer player)
				|| AutoTraders.claim(server, pos, player.getUUID())) {
			return;
		}
		RuleResult refusal = EconomyHealth.frozen() ? RuleResult.FROZEN : RuleResult.LIMIT_REACHED;
		player.sendSystemMessage(Component.translatable(refusal.translationKey()));
		level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
		// The placing stack is only shrunk after this call, so one item is dropped back; creative
		// placing uses nothing up.
		if (!player.hasInfiniteMaterials()) popResource(level, pos, stack.copyWithCount(1));
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
			BlockHitResult hitResult) {
		// Only the owner opens it; AutoTraderMenu would close at once for anyone else.
		if (player instanceof ServerPlayer server
				&& level.getBlockEntity(pos) instanceof AutoTraderBlockEntity trader
				&& trader.isOwner(player.getUUID())) {
			server.openMenu(trader);
		}
		return InteractionResult.SUCCESS;
	}
}

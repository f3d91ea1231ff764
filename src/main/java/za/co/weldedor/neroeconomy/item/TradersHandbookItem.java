package za.co.weldedor.neroeconomy.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import za.co.weldedor.neroeconomy.handbook.HandbookOpener;

/** The Trader's Handbook: using it opens the handbook screen. */
public final class TradersHandbookItem extends Item {
	public TradersHandbookItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		// The handbook is a client screen; the server has nothing to do.
		if (level.isClientSide()) {
			HandbookOpener.open();
		}
		return InteractionResult.SUCCESS;
	}
}

package za.co.weldedor.neroeconomy.item;

import net.minecraft.world.item.Item;

public final class TradersHandbookItem extends Item {
	public TradersHandbookItem(Properties properties) {
		super(properties);
	}
}

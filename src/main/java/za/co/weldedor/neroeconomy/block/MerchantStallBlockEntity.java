/*
 * Opens the economy hub on the market tab from a merchant stall and keeps one house id that the
 * hub reads through houseFilter. The id starts as the default house and is changed only by
 * cycleHouse, which marks the block dirty. The save and load methods write it and read it back
 * under the "House" key.
 */
package za.co.weldedor.neroeconomy.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import za.co.weldedor.neroeconomy.hub.HubAnchor;
import za.co.weldedor.neroeconomy.hub.HubTab;
import za.co.weldedor.neroeconomy.menu.EconomyHubMenu;
import za.co.weldedor.neroeconomy.registry.ModBlockEntities;

/**
 * A storefront that opens the economy hub on the market tab, filtered to the house it favours.
 */
public final class MerchantStallBlockEntity extends BlockEntity implements MenuProvider, HubAnchor {
	public static final String DEFAULT_HOUSE = "general";
	/**
	 * Longest house id accepted when loading; cycleHouse does not check this length.
	 */
	private static final int MAX_HOUSE_ID = 64;

	private String house = DEFAULT_HOUSE;

	public MerchantStallBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.MERCHANT_STALL.get(), pos, state);
	}

	@Override
	public HubTab hubTab() {
		return HubTab.MARKET;
	}

	@Override
	public String houseFilter() {
		return house;
	}

	@Override
	public Component getDisplayName() {
		return Component.translatable("container.neroeconomy.economy_hub");
	}

	@Override
	public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
		return new EconomyHubMenu(id, inventory, this, hubTab());
	}

	/** Moves to the next of the given houses; an unknown current house moves to the first. */
	public void cycleHouse(List<String> houses) {
		if (houses == null || houses.isEmpty()) return;
		// indexOf gives -1 for an unknown house, so the next index is 0. With houses general,
		// arms, food and current house food, (2 + 1) % 3 wraps to 0 and picks general. If a house
		// appears twice, only its first occurrence counts.
		int at = houses.indexOf(this.house);
		this.house = houses.get((at + 1) % houses.size());
		// Marks the block dirty so the new house is written on the next save.
		this.setChanged();
	}

	// --- Persistence --------------------------------------------------------

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putString("House", this.house);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		// A blank or overlong id falls back to the default house.
		String stored = input.getStringOr("House", DEFAULT_HOUSE);
		this.house = stored.isBlank() || stored.length() > MAX_HOUSE_ID ? DEFAULT_HOUSE : stored;
	}
}

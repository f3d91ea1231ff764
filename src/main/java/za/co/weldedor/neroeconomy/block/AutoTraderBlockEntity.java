package za.co.weldedor.neroeconomy.block;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

import za.co.weldedor.neroeconomy.goods.Lot;
import za.co.weldedor.neroeconomy.market.MarketSavedData;
import za.co.weldedor.neroeconomy.menu.AutoTraderMenu;
import za.co.weldedor.neroeconomy.network.IntentGuard;
import za.co.weldedor.neroeconomy.registry.ModBlockEntities;
import za.co.weldedor.neroeconomy.trader.AutoTraders;
import za.co.weldedor.neroeconomy.trader.TraderInventory;

/**
 * The auto-trader: an owned seller with 18 slots. Slots 0-8 hold the stock for sale,
 * slots 9-17 collect sale proceeds.
 */
public final class AutoTraderBlockEntity extends BlockEntity implements WorldlyContainer, MenuProvider {
	/** Total slots — sell stock (0-8) plus the receivables (9-17). */
	public static final int SLOTS = 18;
	/** Sell-stock slots; only these accept a pushed item. */
	public static final int INPUTS = 9;
	/** Minimum ticks between two wakes of the trader. */
	private static final int WAKE_TICKS = 20;

	/**
	 * One array serves every face, with entry i naming slot i (0 to 17); a write into it would
	 * change the slots of every face.
	 */
	private static final int[] EVERY_SLOT = everySlot();

	private static int[] everySlot() {
		int[] slots = new int[SLOTS];
		for (int i = 0; i < SLOTS; i++) slots[i] = i;
		return slots;
	}

	private final NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
	/** Set while the block is being removed, so setRemoved does not wake the trader again. */
	private boolean removing;
	/** Whether the trader's contents changed since its last wake. */
	private boolean stirred = true;
	/** Ticks left until the next wake may happen. */
	private int wakeCountdown;

	public AutoTraderBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.AUTO_TRADER.get(), pos, state);
	}

	private UUID owner() {
		return level instanceof ServerLevel server ? AutoTraders.owner(server, worldPosition) : null;
	}

	/** True once the block is bound to an owner. */
	public boolean hasOwner() {
		return owner() != null;
	}

	/** True if the given player is the bound owner. */
	public boolean isOwner(UUID player) {
		UUID current = owner();
		return current != null && current.equals(player);
	}

	/** The trader's slots as seen by the trading engine. */
	public TraderInventory.Slots slots() { return view; }

	/**
	 * The trading engine's view of the slots. Its writes bypass this class's setChanged, so they
	 * never set the stirred flag.
	 */
	private final TraderInventory.Slots view = new TraderInventory.Slots() {
		@Override public boolean reachable() {
			// Not reachable once removal has begun, or while the position is outside block-ticking
			// range.
			return !removing && !isRemoved()
					&& level instanceof ServerLevel server && server.shouldTickBlocksAt(worldPosition);
		}
		@Override public boolean empty(int slot) { return items.get(slot).isEmpty(); }
		/** Only a pristine stack reads as a lot; anything else is null. */
		@Override public Lot unmodified(int slot) {
			ItemStack stack = items.get(slot);
			if (stack.isEmpty() || !MarketSavedData.pristine(stack)) return null;
			// A lot is the item's registry id plus the count; any other data on the stack is not
			// carried.
			return Lot.of(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), stack.getCount());
		}
		@Override public void set(int slot, Lot lot) {
			ItemStack stack = ItemStack.EMPTY;
			if (lot != null) {
				Item item = item(lot.item());
				// An id that cannot be parsed, is unregistered or is air leaves the slot empty.
				if (item != null) stack = new ItemStack(item, lot.count());
			}
			items.set(slot, stack);
			AutoTraderBlockEntity.super.setChanged();   // raw write, so the trade doesn't self-wake
		}
		/** Capped at the smaller of the container's and the item's stack limit. */
		@Override public int limit(String id) {
			Item item = item(id);
			// For example, an item whose own limit is 16 is capped at 16 whatever the container
			// allows. An unknown id gives 0.
			return item == null ? 0 : Math.min(AutoTraderBlockEntity.this.getMaxStackSize(), item.getDefaultMaxStackSize());
		}
	};

	private static Item item(String id) {
		var key = Identifier.tryParse(id);
		var value = key == null ? null : BuiltInRegistries.ITEM.getOptional(key).orElse(null);
		// Air is treated like an unknown id, so it never becomes a stack.
		return value == null || value == Items.AIR ? null : value;
	}

	/** Wakes the trader after its contents changed, at most once every WAKE_TICKS ticks. */
	public static void serverTick(Level level, BlockPos pos, BlockState state, AutoTraderBlockEntity trader) {
		// The countdown only runs while stirred. A change after a long quiet spell still waits out
		// whatever ticks were left.
		if (!trader.stirred) return;
		// It starts at 0, so the first stirred tick after creation or load wakes at once.
		if (--trader.wakeCountdown > 0) return;
		// Cleared before the wake, so a container write made during the wake stirs it again for
		// the next one.
		trader.stirred = false;
		trader.wakeCountdown = WAKE_TICKS;
		if (level instanceof ServerLevel server) AutoTraders.wake(server, pos);
	}

	/** Wakes the trader when the block entity goes away without the block being removed. */
	@Override
	public void setRemoved() {
		super.setRemoved();
		// When preRemoveSideEffects has already reported the removal, this skips a second wake.
		if (!removing && this.level instanceof ServerLevel server) {
			AutoTraders.wake(server, this.worldPosition);
		}
	}

	/** Marks the trader as being removed, then reports the removal. */
	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
		// Set first, so the setRemoved call that follows does not wake the trader as well.
		this.removing = true;
		if (this.level instanceof ServerLevel server) AutoTraders.removed(server, pos);
		super.preRemoveSideEffects(pos, state);
	}

	@Override
	public Component getDisplayName() {
		return Component.translatable("container.neroeconomy.auto_trader");
	}

	@Override
	public AbstractContainerMenu createMenu(int id, Inventory playerInventory, Player player) {
		return new AutoTraderMenu(id, playerInventory, this);
	}

	// --- Container ---------------------------------------------------------

	@Override public int getContainerSize() { return SLOTS; }
	@Override public boolean isEmpty() {
		for (ItemStack stack : items) if (!stack.isEmpty()) return false;
		return true;
	}
	/**
	 * Out-of-range slots read as empty instead of throwing.
	 */
	@Override public ItemStack getItem(int slot) { return slot < 0 || slot >= SLOTS ? ItemStack.EMPTY : items.get(slot); }

	@Override
	public ItemStack removeItem(int slot, int amount) {
		ItemStack taken = ContainerHelper.removeItem(items, slot, amount);
		// Only an actual removal marks the trader changed.
		if (!taken.isEmpty()) setChanged();
		return taken;
	}

	@Override
	public ItemStack removeItemNoUpdate(int slot) { return ContainerHelper.takeItem(items, slot); }

	@Override
	public void setItem(int slot, ItemStack stack) {
		// Out-of-range writes are ignored.
		if (slot < 0 || slot >= SLOTS) return;
		items.set(slot, stack);
		setChanged();
	}

	@Override
	public void setChanged() {
		super.setChanged();
		// Any container write marks the trader for its next wake.
		this.stirred = true;
	}

	@Override
	public boolean stillValid(Player player) {
		return IntentGuard.anchored(player, this);
	}

	// Only stock slots accept items, and on the server only items the market can trade.
	@Override
	public boolean canPlaceItem(int slot, ItemStack stack) {
		// Receivable slots 9-17 never accept a placed item, and neither does an empty stack.
		if (slot < 0 || slot >= INPUTS || stack == null || stack.isEmpty()) return false;
		if (level == null || level.isClientSide()) return true;   // tradeability is only checked on the server
		return MarketSavedData.tradeable(stack, level.registryAccess());
	}

	/** Clears the whole inventory, sell-stock and receivables both. */
	@Override
	public void clearContent() {
		// Clearing counts as a write, so it stirs the trader.
		items.clear();
		setChanged();
	}

	// --- WorldlyContainer: pipes and hoppers ---------------------------------

	/** Both the sell-stock and the receivables are reachable from every face. */
	@Override public int[] getSlotsForFace(Direction side) { return EVERY_SLOT; }

	/** Pushed items follow the same rules as canPlaceItem, from any face. */
	@Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side) {
		return canPlaceItem(slot, stack);
	}

	/** Only the receivables can be taken, from any face. */
	@Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
		// Stock slots 0-8 cannot be pulled out; only the proceeds can.
		return slot >= INPUTS && slot < SLOTS;
	}

	// --- Persistence -------------------------------------------------------

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		ContainerHelper.saveAllItems(output, items);
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		// Cleared first, so slots missing from the saved data end up empty rather than keeping
		// their old stacks.
		items.clear();
		ContainerHelper.loadAllItems(input, items);
		// Loaded contents get a wake of their own.
		this.stirred = true;
	}
}

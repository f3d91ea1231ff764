/*
 * Converts item stacks into lots and back. Stacks with default components become pristine lots
 * with payload 0, while any other stack is interned once in a prototype table and named by a
 * positive id. Ids whose saved data no longer decodes are kept raw in unreadable, so they are
 * written back unchanged and never reissued. sweep gathers every payload the owning store's lots
 * still reference and drops the other prototypes of both kinds; sweepIfDue throttles it. The codec
 * saves next_id plus one row per prototype, and fromRows rebuilds the table with the next id above
 * every restored id.
 */
package za.co.weldedor.neroeconomy.goods;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import za.co.weldedor.neroeconomy.economy.EconomySection;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.market.MarketSavedData;
import za.co.weldedor.neroeconomy.market.StoredStacks;

/**
 * Owns the data necessary to bridge {@link Lot}s and {@link ItemStack}s.
 */
public final class GoodsSection extends EconomySection {
	public static final Codec<GoodsSection> CODEC = Codec.lazyInitialized(GoodsSection::codec);

	/**
	 * Matching ignores count, so stacks that differ only in size share one id.
	 */
	private final Prototypes<ItemStack> table = new Prototypes<>(ItemStack::isSameItemSameComponents, ItemStack::hashItemAndComponents);
	private final Map<Integer, Dynamic<?>> unreadable = new LinkedHashMap<>();
	/**
	 * Wall-clock time before which sweepIfDue does nothing; it starts at 0, so the first call
	 * always sweeps.
	 */
	private long nextSweepAt;
	/**
	 * Custom lots use their prototype's max stack size and pristine lots use the item's default;
	 * an unknown prototype or item falls back to 64.
	 */
	private final StackLimit limits = (item, payload) -> {
		if (payload != Lot.PRISTINE) {
			ItemStack prototype = table.get(payload);
			return prototype == null ? StackLimit.DEFAULT : prototype.getMaxStackSize();
		}
		Item value = item(item);
		return value == null ? StackLimit.DEFAULT : value.getDefaultMaxStackSize();
	};

	public static GoodsSection get(MinecraftServer server) {
		return EconomyStore.get(server).goods();
	}

	public synchronized Lot lotOf(ItemStack stack) {
		if (stack == null || stack.isEmpty()) return null;
		String item = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
		if (MarketSavedData.pristine(stack)) return Lot.of(item, stack.getCount());
		// find returns PRISTINE when the stack is not yet interned.
		int payload = table.find(stack);
		if (payload == Lot.PRISTINE) {
			// A one-count copy is interned because the table keeps the reference it is given;
			// setDirty makes sure the new id gets saved.
			payload = table.intern(stack.copyWithCount(1));
			setDirty();
		}
		return new Lot(item, stack.getCount(), payload);
	}

	public synchronized Lot tradeableLot(ItemStack stack, HolderLookup.Provider registries) {
		return MarketSavedData.tradeable(stack, registries) ? lotOf(stack) : null;
	}

	public synchronized Lot peekLot(ItemStack stack) {
		if (stack == null || stack.isEmpty()) return null;
		String item = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
		if (MarketSavedData.pristine(stack)) return Lot.of(item, stack.getCount());
		int known = table.find(stack);
		// Nothing is interned here: an unseen stack gets the id the next intern would assign, and
		// that id is not reserved.
		return new Lot(item, stack.getCount(), known != Lot.PRISTINE ? known : table.nextId());
	}

	/** Reconstructs the physical stack a lot represents, or an empty stack if it is unknown. */
	public synchronized ItemStack stackOf(Lot lot) {
		if (lot == null) return ItemStack.EMPTY;
		if (lot.pristine()) {
			Item value = item(lot.item());
			return value == null ? ItemStack.EMPTY : new ItemStack(value, lot.count());
		}
		ItemStack prototype = table.get(lot.payload());
		// The item check rejects a lot whose payload names a prototype of a different item.
		if (prototype == null
				|| prototype.isEmpty()
				|| !BuiltInRegistries.ITEM.getKey(prototype.getItem()).toString().equals(lot.item())) return ItemStack.EMPTY;
		return prototype.copyWithCount(lot.count());
	}

	public synchronized boolean showable(Lot lot) {
		if (lot == null) return false;
		if (lot.pristine()) return item(lot.item()) != null;
		ItemStack prototype = table.get(lot.payload());
		return prototype != null
				&& !prototype.isEmpty()
				&& BuiltInRegistries.ITEM.getKey(prototype.getItem()).toString().equals(lot.item());
	}

	public StackLimit limits() {
		return limits;
	}

	/**
	 * Yields null for an unparseable id, an unregistered key or air.
	 */
	private static Item item(String id) {
		Identifier key = Identifier.tryParse(id);
		Item value = key == null ? null : BuiltInRegistries.ITEM.getOptional(key).orElse(null);
		return value == null || value == Items.AIR ? null : value;
	}

	/** Drops prototypes that no lot held by the owning store still references. */
	public synchronized int sweep() {
		EconomyStore store = owner();
		// Skips the walk over all held lots when there is nothing that could be dropped.
		if (store == null || (table.size() == 0 && unreadable.isEmpty())) return 0;
		Set<Integer> inUse = new HashSet<>();
		store.forEachLot(lot -> {
			if (!lot.pristine()) inUse.add(lot.payload());
		});
		int dropped = table.retain(inUse);
		int before = unreadable.size();
		unreadable.keySet().retainAll(inUse);
		dropped += before - unreadable.size();
		if (dropped > 0) setDirty();
		return dropped;
	}

	public synchronized int sweepIfDue(long wallMillis) {
		if (wallMillis < nextSweepAt) return 0;
		// For example, a sweep at 1000 ms blocks further sweeps until 61000 ms.
		nextSweepAt = wallMillis + 60_000L;
		return sweep();
	}

	public synchronized int prototypeCount() {
		return table.size() + unreadable.size();
	}

	/** True when no prototype was ever registered or kept. */
	@Override
	public synchronized boolean isEmpty() {
		// nextId of 1 means no id was ever issued or restored, so a section emptied by sweep is
		// still not empty and keeps saving next_id.
		return table.size() == 0 && unreadable.isEmpty() && table.nextId() == 1;
	}

	private record Stored(ItemStack stack, Dynamic<?> raw) {}

	/**
	 * Decoding never fails. Input that does not parse as a non-empty stack is kept as raw data,
	 * and encoding writes whichever side is set.
	 */
	private static final Codec<Stored> STORED = new Codec<>() {
		@Override
		public <T> DataResult<T> encode(Stored value, DynamicOps<T> ops, T prefix) {
			return value.stack() != null
					? StoredStacks.CODEC.encode(value.stack(), ops, prefix)
					: Codec.PASSTHROUGH.encode(value.raw(), ops, prefix);
		}

		@Override
		public <T> DataResult<Pair<Stored, T>> decode(DynamicOps<T> ops, T input) {
			ItemStack stack = StoredStacks.CODEC.parse(ops, input).result().orElse(null);
			Stored stored = stack == null || stack.isEmpty() ? new Stored(null, new Dynamic<>(ops, input)) : new Stored(stack, null);
			return DataResult.success(Pair.of(stored, ops.empty()));
		}

		@Override
		public String toString() {
			return "StoredPrototype";
		}
	};

	private record Row(int id, Stored stored) {
		static final Codec<Row> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.INT.fieldOf("id").forGetter(Row::id),
				STORED.fieldOf("stack").forGetter(Row::stored)
		).apply(instance, Row::new));
	}

	private static Codec<GoodsSection> codec() {
		return RecordCodecBuilder.create(instance -> instance.group(
				Codec.INT.optionalFieldOf("next_id", 1).forGetter(section -> section.table.nextId()),
				Row.CODEC.listOf().optionalFieldOf("prototypes", List.of()).forGetter(GoodsSection::rows)
		).apply(instance, GoodsSection::fromRows));
	}

	private synchronized List<Row> rows() {
		List<Row> rows = new ArrayList<>(table.size() + unreadable.size());
		// Rows carry copies, so what is serialized does not share the live prototypes.
		table.snapshot().forEach((id, stack) -> rows.add(new Row(id, new Stored(stack.copy(), null))));
		unreadable.forEach((id, raw) -> rows.add(new Row(id, new Stored(null, raw))));
		return rows;
	}

	private static GoodsSection fromRows(int nextId, List<Row> rows) {
		GoodsSection section = new GoodsSection();
		for (Row row : rows) {
			// Ids of 0 or less are skipped, since 0 means pristine.
			if (row.id() <= 0) continue;
			if (row.stored().stack() == null) {
				// For a duplicated id, the first row wins, whether it is readable or not.
				if (!section.table.contains(row.id())) section.unreadable.putIfAbsent(row.id(), row.stored().raw());
				continue;
			}
			if (!section.unreadable.containsKey(row.id())) section.table.restore(row.id(), row.stored().stack().copyWithCount(1));
		}
		// restore already keeps nextId above table ids, so only unreadable ids need raising. For
		// example, next_id 5 with an unreadable id 9 gives 10.
		int highest = nextId;
		for (int id : section.unreadable.keySet()) highest = Math.max(highest, id + 1);
		section.table.restoreNextId(highest);
		return section;
	}
}

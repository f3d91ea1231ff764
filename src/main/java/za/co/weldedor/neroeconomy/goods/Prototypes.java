package za.co.weldedor.neroeconomy.goods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.ToIntFunction;

/**
 * Deduplicating registry of immutable prototypes.
 */
public final class Prototypes<T> {
	private final BiPredicate<T, T> same;
	private final ToIntFunction<T> hash;
	private final Map<Integer, T> byId = new LinkedHashMap<>();
	/**
	 * Ids are bucketed by hash, and matches within a bucket are settled by the equality rule.
	 */
	private final Map<Integer, List<Integer>> byHash = new HashMap<>();
	private int nextId = 1;

	public Prototypes(BiPredicate<T, T> same, ToIntFunction<T> hash) {
		if (same == null || hash == null) throw new IllegalArgumentException("prototype rules");
		this.same = same;
		this.hash = hash;
	}

	/**
	 * Interns a value and returns its stable identifier. The supplied value is retained
	 * by reference, so the caller must already have copied it.
	 */
	public int intern(T value) {
		int found = find(value);
		// 0 means not found; ids start at 1, so 0 never names a prototype.
		if (found != 0) return found;
		// Ids never wrap around, so running out throws instead of reusing an id.
		if (nextId == Integer.MAX_VALUE) throw new IllegalStateException("Prototype ids exhausted");
		int id = nextId++;
		put(id, value);
		return id;
	}

	public int find(T value) {
		List<Integer> candidates = byHash.get(hash.applyAsInt(value));
		if (candidates != null)
			for (int id : candidates) if (same.test(byId.get(id), value)) return id;
		return 0;
	}

	public T get(int id) {
		return byId.get(id);
	}

	public boolean contains(int id) {
		return byId.containsKey(id);
	}

	public int size() {
		return byId.size();
	}

	public int nextId() {
		return nextId;
	}

	public Map<Integer, T> snapshot() {
		return new LinkedHashMap<>(byId);
	}

	/** Deletes every prototype whose id is not in {@code inUse}. Returns how many were removed. */
	public int retain(Set<Integer> inUse) {
		List<Integer> dropped = new ArrayList<>();
		for (int id : byId.keySet()) if (!inUse.contains(id)) dropped.add(id);
		for (int id : dropped) {
			T value = byId.remove(id);
			// The bucket is found by rehashing the stored value, which relies on that value not
			// having changed since it was added.
			int key = hash.applyAsInt(value);
			List<Integer> candidates = byHash.get(key);
			if (candidates == null) continue;
			candidates.remove(Integer.valueOf(id));
			if (candidates.isEmpty()) byHash.remove(key);
		}
		return dropped.size();
	}

	/** Restores a serialized id, keeping the next id above it so ids are not reused. */
	public boolean restore(int id, T value) {
		if (id <= 0 || value == null || byId.containsKey(id)) return false;
		put(id, value);
		// Keeps nextId above every restored id.
		if (id >= nextId) nextId = id + 1;
		return true;
	}

	public void restoreNextId(int saved) {
		// Only ever raises nextId, so a stale saved value cannot cause reuse of an id.
		if (saved > nextId) nextId = saved;
	}

	private void put(int id, T value) {
		byId.put(id, value);
		byHash.computeIfAbsent(hash.applyAsInt(value), ignored -> new ArrayList<>(1)).add(id);
	}
}

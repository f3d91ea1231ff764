// Stand-in for net.minecraft.nbt.NbtOps: DynamicOps over the NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {}

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createString(String value) {
        return new StringTag(value);
    }

    @Override
    public Tag createInt(int value) {
        return new IntTag(value);
    }

    @Override
    public Tag createLong(long value) {
        return new LongTag(value);
    }

    @Override
    public Tag createDouble(double value) {
        return new DoubleTag(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return new ByteTag((byte) (value ? 1 : 0));
    }

    @Override
    public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> map) {
        CompoundTag tag = new CompoundTag();
        map.forEach(tag::put);
        return tag;
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        if (input instanceof StringTag s) return DataResult.success(s.value());
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return switch (input) {
            case ByteTag t -> DataResult.success(t.value());
            case IntTag t -> DataResult.success(t.value());
            case LongTag t -> DataResult.success(t.value());
            case DoubleTag t -> DataResult.success(t.value());
            default -> DataResult.error(() -> "Not a number: " + input);
        };
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        // This tests the whole int, so an IntTag of 256 reads as true here; the DynamicOps default
        // tests byteValue(), which reads 256 as false.
        return getNumberValue(input).map(n -> n.intValue() != 0);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list) return DataResult.success(list.stream());
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag tag)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, Tag> map = new LinkedHashMap<>();
        for (String key : tag.keySet()) map.put(key, tag.get(key));
        return DataResult.success(map);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}

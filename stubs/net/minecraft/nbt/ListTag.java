// Stand-in for net.minecraft.nbt.ListTag: an NBT list; the binary form needs all elements of one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public ListTag() {}

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        byte type = list.isEmpty() ? TAG_END : list.get(0).getId();
        for (Tag tag : list) {
            // In this stub, a list with mixed element types throws when written, whereas the
            // game's ListTag writes such lists by wrapping each element in a compound.
            if (tag.getId() != type) throw new IOException("Mixed NBT list: " + this);
        }
        output.writeByte(type);
        output.writeInt(list.size());
        for (Tag tag : list) tag.write(output);
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }
}

// Stand-in for net.minecraft.nbt.NbtIo: the binary NBT form, for byte counts and gzip-compressed data files.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
    protected NbtIo() {}

    /** The tag's id, then its payload. */
    public static void writeAnyTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) tag.write(output);
    }

    /** A gzip file holding the compound as a root tag with an empty name. */
    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(file))))) {
            out.writeByte(tag.getId());
            out.writeUTF("");
            tag.write(out);
        }
    }

    public static CompoundTag readCompressed(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file))))) {
            byte id = in.readByte();
            if (id != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound, got type " + id);
            in.readUTF();
            return (CompoundTag) read(id, in);
        }
    }

    /**
     * Only the byte, int, long, double, string, list and compound types are read here; the game's
     * NbtIo also reads short, float and array tags, which throw here, and it caps read size
     * through an NbtAccounter, which this stub lacks.
     */
    private static Tag read(byte id, DataInput in) throws IOException {
        switch (id) {
            case Tag.TAG_END: return EndTag.INSTANCE;
            case Tag.TAG_BYTE: return new ByteTag(in.readByte());
            case Tag.TAG_INT: return new IntTag(in.readInt());
            case Tag.TAG_LONG: return new LongTag(in.readLong());
            case Tag.TAG_DOUBLE: return new DoubleTag(in.readDouble());
            case Tag.TAG_STRING: return new StringTag(in.readUTF());
            case Tag.TAG_LIST: {
                byte type = in.readByte();
                int size = in.readInt();
                if (size < 0 || (type == Tag.TAG_END && size > 0)) throw new IOException("Bad NBT list");
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(read(type, in));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag tag = new CompoundTag();
                for (byte t = in.readByte(); t != Tag.TAG_END; t = in.readByte()) {
                    String key = in.readUTF();
                    tag.put(key, read(t, in));
                }
                return tag;
            }
            default: throw new IOException("Unknown NBT tag type " + id);
        }
    }
}

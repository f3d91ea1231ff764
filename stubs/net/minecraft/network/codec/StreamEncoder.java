// Stand-in for net.minecraft.network.codec.StreamEncoder: writes a value into a buffer.
package net.minecraft.network.codec;

public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}

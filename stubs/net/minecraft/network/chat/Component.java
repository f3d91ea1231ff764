// Stand-in for net.minecraft.network.chat.Component: chat text, literal or translatable, with siblings.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null);
    }

    static MutableComponent empty() {
        return literal("");
    }

    MutableComponent copy();

    String getString();
}

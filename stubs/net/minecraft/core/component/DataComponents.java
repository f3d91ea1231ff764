// Stand-in for net.minecraft.core.component.DataComponents: the component kinds a stack can carry here.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;

public final class DataComponents {
    public static final DataComponentType<Component> CUSTOM_NAME = new Type<>("minecraft:custom_name");
    public static final DataComponentType<Integer> DAMAGE = new Type<>("minecraft:damage");

    private DataComponents() {}

    private record Type<T>(String name) implements DataComponentType<T> {
        @Override
        public String toString() { return name; }
    }
}

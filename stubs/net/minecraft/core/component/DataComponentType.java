// Stand-in for net.minecraft.core.component.DataComponentType: the key of one kind of item-stack component.
package net.minecraft.core.component;

public interface DataComponentType<T> {
}

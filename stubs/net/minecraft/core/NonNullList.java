// Stand-in for net.minecraft.core.NonNullList: a fixed-size list that refuses nulls and clears back to its default.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;
    private final E defaultValue;

    private NonNullList(List<E> list, E defaultValue) {
        this.list = list;
        this.defaultValue = defaultValue;
    }

    @SuppressWarnings("unchecked")
    public static <E> NonNullList<E> withSize(int size, E defaultValue) {
        Objects.requireNonNull(defaultValue);
        Object[] values = new Object[size];
        Arrays.fill(values, defaultValue);
        return new NonNullList<>(Arrays.asList((E[]) values), defaultValue);
    }

    /** A growable list without a default (a menu's slots). */
    public static <E> NonNullList<E> create() {
        return new NonNullList<>(new java.util.ArrayList<>(), null);
    }

    @Override public E get(int index) { return list.get(index); }
    @Override public void add(int index, E value) { list.add(index, Objects.requireNonNull(value)); }
    @Override public E set(int index, E value) { return list.set(index, Objects.requireNonNull(value)); }
    @Override public int size() { return list.size(); }

    /** Refills every slot with the default value. */
    @Override
    public void clear() {
        for (int i = 0; i < size(); i++) {
            set(i, defaultValue);
        }
    }
}

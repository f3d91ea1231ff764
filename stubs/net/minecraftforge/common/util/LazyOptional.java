// Stand-in for net.minecraftforge.common.util.LazyOptional: a capability value made on first use, until invalidated.
package net.minecraftforge.common.util;

import java.util.Optional;

public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private NonNullSupplier<T> supplier;
    private T value;

    private LazyOptional(NonNullSupplier<T> supplier) {
        this.supplier = supplier;
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    public static <T> LazyOptional<T> of(NonNullSupplier<T> instanceSupplier) {
        return new LazyOptional<>(instanceSupplier);
    }

    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    /** The value, made on the first call; empty once invalidated. */
    public synchronized Optional<T> resolve() {
        if (supplier == null) {
            return Optional.empty();
        }
        if (value == null) {
            value = supplier.get();
        }
        return Optional.of(value);
    }

    /**
     * No invalidation listeners run here, unlike Forge's LazyOptional; only the supplier and value
     * are dropped.
     */
    public synchronized void invalidate() {
        supplier = null;
        value = null;
    }
}

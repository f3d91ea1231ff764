// Stand-in for com.mojang.datafixers.kinds.Applicative: combines several F-values with a function (record codec plumbing).
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

public interface Applicative<F extends K1, M> {
    /** Combines the fields, in order, into one value built by fn from their values. */
    <R> App<F, R> apN(List<App<F, ?>> fields, Function<Object[], R> fn);
}

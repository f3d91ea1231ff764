// Stand-in for com.mojang.datafixers.Products: the P1..P16 groups of record fields (P12 left out: no record has 12 fields) that apply() turns into one value.
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.datafixers.util.*;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

@SuppressWarnings("unchecked")
public final class Products {
    private Products() {}

    /** The fields of a group, in order; apply() hands them to the applicative with a function over their values. */
    abstract static class Group<F extends K1> {
        private final List<App<F, ?>> fields;

        /**
         * Takes untyped varargs and never checks how many there are, so a short field list is not
         * rejected here, while datafixers gives each Pn a constructor of exactly n typed fields
         * plus accessors.
         */
        Group(App<F, ?>[] fields) {
            this.fields = List.of(fields);
        }

        <R> App<F, R> build(Applicative<F, ?> instance, Function<Object[], R> fn) {
            // Every arity goes through one untyped apN over an Object[], whereas datafixers calls
            // a typed Applicative method for each arity.
            return instance.apN(fields, fn);
        }
    }

    /**
     * Offers no and(), unlike datafixers, where and() grows a P1 into a P2 and so on, so groups
     * here are built whole through the constructor.
     */
    public static final class P1<F extends K1, T1> extends Group<F> {
        @SafeVarargs
        public P1(App<F, ?>... fields) { super(fields); }
        /**
         * The casts are unchecked, so a field value of the wrong type passes here and fails only
         * where the function uses it. Datafixers also has an apply taking the function already
         * wrapped in F, which this stub lacks.
         */
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function<T1, R> function) { return build(instance, a -> function.apply((T1) a[0])); }
    }

    public static final class P2<F extends K1, T1, T2> extends Group<F> {
        @SafeVarargs
        public P2(App<F, ?>... fields) { super(fields); }
        public <R> App<F, R> apply(Applicative<F, ?> instance, BiFunction<T1, T2, R> function) { return build(instance, a -> function.apply((T1) a[0], (T2) a[1])); }
    }

    public static final class P3<F extends K1, T1, T2, T3> extends Group<F> {
        @SafeVarargs
        public P3(App<F, ?>... fields) { super(fields); }
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function3<T1, T2, T3, R> function) { return build(instance, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2])); }
    }

    public static final class P4<F extends K1, T1, T2, T3, T4> extends Group<F> {
        @SafeVarargs
        public P4(App<F, ?>... fields) { super(fields); }
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function4<T1, T2, T3, T4, R> function) { return build(instance, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3])); }
    }

    public static final class P5<F extends K1, T1, T2, T3, T4, T5> extends Group<F> {
        @SafeVarargs
        public P5(App<F, ?>... fields) { super(fields); }
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function5<T1, T2, T3, T4, T5, R> function) { return build(instance, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4])); }
    }

    public static final class P6<F extends K1, T1, T2, T3, T4, T5, T6> extends Group<F> {
        @SafeVarargs
        public P6(App<F, ?>... fields) { super(fields); }
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function6<T1, T2, T3, T4, T5, T6, R> function) { return build(instance, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5])); }
    }

    public static final class P7<F extends K1, T1, T2, T3, T4, T5, T6, T7> extends Group<F> {
        @SafeVarargs
        public P7(App<F, ?>... fields) { super(fields); }
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function7<T1, T2, T3, T4, T5, T6, T7, R> function) { return build(instance, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6])); }
    }

    public static final class P8<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8> extends Group<F> {
        @SafeVarargs
        public P8(App<F, ?>... fields) { super(fields); }
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> function) { return build(instance, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7])); }
    }

    public static final class P9<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9> extends Group<F> {
        @SafeVarargs
        public P9(App<F, ?>... fields) { super(fields); }
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, R> function) { return build(instance, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8])); }
    }

    public static final class P10<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> extends Group<F> {
        @SafeVarargs
        public P10(App<F, ?>... fields) { super(fields); }
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> function) { return build(instance, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9])); }
    }

    public static final class P11<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> extends Group<F> {
        @SafeVarargs
        public P11(App<F, ?>... fields) { super(fields); }
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, R> function) { return build(instance, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10])); }
    }

    public static final class P13<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> extends Group<F> {
        @SafeVarargs
        public P13(App<F, ?>... fields) { super(fields); }
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function13<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, R> function) { return build(instance, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12])); }
    }

    public static final class P14<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> extends Group<F> {
        @SafeVarargs
        public P14(App<F, ?>... fields) { super(fields); }
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function14<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, R> function) { return build(instance, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12], (T14) a[13])); }
    }

    public static final class P15<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> extends Group<F> {
        @SafeVarargs
        public P15(App<F, ?>... fields) { super(fields); }
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function15<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, R> function) { return build(instance, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12], (T14) a[13], (T15) a[14])); }
    }

    public static final class P16<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> extends Group<F> {
        @SafeVarargs
        public P16(App<F, ?>... fields) { super(fields); }
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function16<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16, R> function) { return build(instance, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12], (T14) a[13], (T15) a[14], (T16) a[15])); }
    }
}

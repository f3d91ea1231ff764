// Stand-in for com.mojang.datafixers.Products (R): a plain replacement written from the mod's calls.
package com.mojang.datafixers;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.datafixers.util.Function10;
import com.mojang.datafixers.util.Function11;
import com.mojang.datafixers.util.Function13;
import com.mojang.datafixers.util.Function14;
import com.mojang.datafixers.util.Function15;
import com.mojang.datafixers.util.Function16;
import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.datafixers.util.Function7;
import com.mojang.datafixers.util.Function8;
import com.mojang.datafixers.util.Function9;

public final class Products {
    protected Products() {}
    public static final class P1 <F extends K1, T1> {
        public <R> App<F,R> apply(Applicative<F,?> instance, Function<T1,R> function) { return null; }
        protected P1() {}
    }
    public static final class P10 <F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> {
        public <R> App<F,R> apply(Applicative<F,?> instance, Function10<T1,T2,T3,T4,T5,T6,T7,T8,T9,T10,R> function) { return null; }
        protected P10() {}
    }
    public static final class P11 <F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> {
        public <R> App<F,R> apply(Applicative<F,?> instance, Function11<T1,T2,T3,T4,T5,T6,T7,T8,T9,T10,T11,R> function) { return null; }
        protected P11() {}
    }
    public static final class P13 <F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> {
        public <R> App<F,R> apply(Applicative<F,?> instance, Function13<T1,T2,T3,T4,T5,T6,T7,T8,T9,T10,T11,T12,T13,R> function) { return null; }
        protected P13() {}
    }
    public static final class P14 <F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> {
        public <R> App<F,R> apply(Applicative<F,?> instance, Function14<T1,T2,T3,T4,T5,T6,T7,T8,T9,T10,T11,T12,T13,T14,R> function) { return null; }
        protected P14() {}
    }
    public static final class P15 <F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> {
        public <R> App<F,R> apply(Applicative<F,?> instance, Function15<T1,T2,T3,T4,T5,T6,T7,T8,T9,T10,T11,T12,T13,T14,T15,R> function) { return null; }
        protected P15() {}
    }
    public static final class P16 <F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> {
        public <R> App<F,R> apply(Applicative<F,?> instance, Function16<T1,T2,T3,T4,T5,T6,T7,T8,T9,T10,T11,T12,T13,T14,T15,T16,R> function) { return null; }
        protected P16() {}
    }
    public static final class P2 <F extends K1, T1, T2> {
        public <R> App<F,R> apply(Applicative<F,?> instance, BiFunction<T1,T2,R> function) { return null; }
        protected P2() {}
    }
    public static final class P3 <F extends K1, T1, T2, T3> {
        public <R> App<F,R> apply(Applicative<F,?> instance, Function3<T1,T2,T3,R> function) { return null; }
        protected P3() {}
    }
    public static final class P4 <F extends K1, T1, T2, T3, T4> {
        public <R> App<F,R> apply(Applicative<F,?> instance, Function4<T1,T2,T3,T4,R> function) { return null; }
        protected P4() {}
    }
    public static final class P5 <F extends K1, T1, T2, T3, T4, T5> {
        public <R> App<F,R> apply(Applicative<F,?> instance, Function5<T1,T2,T3,T4,T5,R> function) { return null; }
        protected P5() {}
    }
    public static final class P6 <F extends K1, T1, T2, T3, T4, T5, T6> {
        public <R> App<F,R> apply(Applicative<F,?> instance, Function6<T1,T2,T3,T4,T5,T6,R> function) { return null; }
        protected P6() {}
    }
    public static final class P7 <F extends K1, T1, T2, T3, T4, T5, T6, T7> {
        public <R> App<F,R> apply(Applicative<F,?> instance, Function7<T1,T2,T3,T4,T5,T6,T7,R> function) { return null; }
        protected P7() {}
    }
    public static final class P8 <F extends K1, T1, T2, T3, T4, T5, T6, T7, T8> {
        public <R> App<F,R> apply(Applicative<F,?> instance, Function8<T1,T2,T3,T4,T5,T6,T7,T8,R> function) { return null; }
        protected P8() {}
    }
    public static final class P9 <F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9> {
        public <R> App<F,R> apply(Applicative<F,?> instance, Function9<T1,T2,T3,T4,T5,T6,T7,T8,T9,R> function) { return null; }
        protected P9() {}
    }
}

// Stand-in for com.mojang.serialization.codecs.RecordCodecBuilder (R): a plain replacement written from the mod's calls.
package com.mojang.serialization.codecs;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.util.concurrent.*;
import java.io.*;
import java.nio.file.*;
import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

public final class RecordCodecBuilder <O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    public static <O> Codec<O> create(Function<RecordCodecBuilder.Instance<O>,? extends App<RecordCodecBuilder.Mu<O>,O>> builder) { return null; }
    public static <O> MapCodec<O> mapCodec(Function<RecordCodecBuilder.Instance<O>,? extends App<RecordCodecBuilder.Mu<O>,O>> builder) { return null; }
    protected RecordCodecBuilder() {}
    public static final class Instance <O> implements Applicative<RecordCodecBuilder.Mu<O>, Object> {
        public <T1, T2> Products.P2<RecordCodecBuilder.Mu<O>,T1,T2> group(App<RecordCodecBuilder.Mu<O>,T1> t1, App<RecordCodecBuilder.Mu<O>,T2> t2) { return null; }
        public <T1, T2, T3> Products.P3<RecordCodecBuilder.Mu<O>,T1,T2,T3> group(App<RecordCodecBuilder.Mu<O>,T1> t1, App<RecordCodecBuilder.Mu<O>,T2> t2, App<RecordCodecBuilder.Mu<O>,T3> t3) { return null; }
        public <T1> Products.P1<RecordCodecBuilder.Mu<O>,T1> group(App<RecordCodecBuilder.Mu<O>,T1> t1) { return null; }
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9> Products.P9<RecordCodecBuilder.Mu<O>,T1,T2,T3,T4,T5,T6,T7,T8,T9> group(App<RecordCodecBuilder.Mu<O>,T1> t1, App<RecordCodecBuilder.Mu<O>,T2> t2, App<RecordCodecBuilder.Mu<O>,T3> t3, App<RecordCodecBuilder.Mu<O>,T4> t4, App<RecordCodecBuilder.Mu<O>,T5> t5, App<RecordCodecBuilder.Mu<O>,T6> t6, App<RecordCodecBuilder.Mu<O>,T7> t7, App<RecordCodecBuilder.Mu<O>,T8> t8, App<RecordCodecBuilder.Mu<O>,T9> t9) { return null; }
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> Products.P10<RecordCodecBuilder.Mu<O>,T1,T2,T3,T4,T5,T6,T7,T8,T9,T10> group(App<RecordCodecBuilder.Mu<O>,T1> t1, App<RecordCodecBuilder.Mu<O>,T2> t2, App<RecordCodecBuilder.Mu<O>,T3> t3, App<RecordCodecBuilder.Mu<O>,T4> t4, App<RecordCodecBuilder.Mu<O>,T5> t5, App<RecordCodecBuilder.Mu<O>,T6> t6, App<RecordCodecBuilder.Mu<O>,T7> t7, App<RecordCodecBuilder.Mu<O>,T8> t8, App<RecordCodecBuilder.Mu<O>,T9> t9, App<RecordCodecBuilder.Mu<O>,T10> t10) { return null; }
        public <T1, T2, T3, T4, T5, T6, T7, T8> Products.P8<RecordCodecBuilder.Mu<O>,T1,T2,T3,T4,T5,T6,T7,T8> group(App<RecordCodecBuilder.Mu<O>,T1> t1, App<RecordCodecBuilder.Mu<O>,T2> t2, App<RecordCodecBuilder.Mu<O>,T3> t3, App<RecordCodecBuilder.Mu<O>,T4> t4, App<RecordCodecBuilder.Mu<O>,T5> t5, App<RecordCodecBuilder.Mu<O>,T6> t6, App<RecordCodecBuilder.Mu<O>,T7> t7, App<RecordCodecBuilder.Mu<O>,T8> t8) { return null; }
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> Products.P13<RecordCodecBuilder.Mu<O>,T1,T2,T3,T4,T5,T6,T7,T8,T9,T10,T11,T12,T13> group(App<RecordCodecBuilder.Mu<O>,T1> t1, App<RecordCodecBuilder.Mu<O>,T2> t2, App<RecordCodecBuilder.Mu<O>,T3> t3, App<RecordCodecBuilder.Mu<O>,T4> t4, App<RecordCodecBuilder.Mu<O>,T5> t5, App<RecordCodecBuilder.Mu<O>,T6> t6, App<RecordCodecBuilder.Mu<O>,T7> t7, App<RecordCodecBuilder.Mu<O>,T8> t8, App<RecordCodecBuilder.Mu<O>,T9> t9, App<RecordCodecBuilder.Mu<O>,T10> t10, App<RecordCodecBuilder.Mu<O>,T11> t11, App<RecordCodecBuilder.Mu<O>,T12> t12, App<RecordCodecBuilder.Mu<O>,T13> t13) { return null; }
        public <T1, T2, T3, T4> Products.P4<RecordCodecBuilder.Mu<O>,T1,T2,T3,T4> group(App<RecordCodecBuilder.Mu<O>,T1> t1, App<RecordCodecBuilder.Mu<O>,T2> t2, App<RecordCodecBuilder.Mu<O>,T3> t3, App<RecordCodecBuilder.Mu<O>,T4> t4) { return null; }
        public <T1, T2, T3, T4, T5, T6, T7> Products.P7<RecordCodecBuilder.Mu<O>,T1,T2,T3,T4,T5,T6,T7> group(App<RecordCodecBuilder.Mu<O>,T1> t1, App<RecordCodecBuilder.Mu<O>,T2> t2, App<RecordCodecBuilder.Mu<O>,T3> t3, App<RecordCodecBuilder.Mu<O>,T4> t4, App<RecordCodecBuilder.Mu<O>,T5> t5, App<RecordCodecBuilder.Mu<O>,T6> t6, App<RecordCodecBuilder.Mu<O>,T7> t7) { return null; }
        public <T1, T2, T3, T4, T5> Products.P5<RecordCodecBuilder.Mu<O>,T1,T2,T3,T4,T5> group(App<RecordCodecBuilder.Mu<O>,T1> t1, App<RecordCodecBuilder.Mu<O>,T2> t2, App<RecordCodecBuilder.Mu<O>,T3> t3, App<RecordCodecBuilder.Mu<O>,T4> t4, App<RecordCodecBuilder.Mu<O>,T5> t5) { return null; }
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> Products.P14<RecordCodecBuilder.Mu<O>,T1,T2,T3,T4,T5,T6,T7,T8,T9,T10,T11,T12,T13,T14> group(App<RecordCodecBuilder.Mu<O>,T1> t1, App<RecordCodecBuilder.Mu<O>,T2> t2, App<RecordCodecBuilder.Mu<O>,T3> t3, App<RecordCodecBuilder.Mu<O>,T4> t4, App<RecordCodecBuilder.Mu<O>,T5> t5, App<RecordCodecBuilder.Mu<O>,T6> t6, App<RecordCodecBuilder.Mu<O>,T7> t7, App<RecordCodecBuilder.Mu<O>,T8> t8, App<RecordCodecBuilder.Mu<O>,T9> t9, App<RecordCodecBuilder.Mu<O>,T10> t10, App<RecordCodecBuilder.Mu<O>,T11> t11, App<RecordCodecBuilder.Mu<O>,T12> t12, App<RecordCodecBuilder.Mu<O>,T13> t13, App<RecordCodecBuilder.Mu<O>,T14> t14) { return null; }
        public <T1, T2, T3, T4, T5, T6> Products.P6<RecordCodecBuilder.Mu<O>,T1,T2,T3,T4,T5,T6> group(App<RecordCodecBuilder.Mu<O>,T1> t1, App<RecordCodecBuilder.Mu<O>,T2> t2, App<RecordCodecBuilder.Mu<O>,T3> t3, App<RecordCodecBuilder.Mu<O>,T4> t4, App<RecordCodecBuilder.Mu<O>,T5> t5, App<RecordCodecBuilder.Mu<O>,T6> t6) { return null; }
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> Products.P15<RecordCodecBuilder.Mu<O>,T1,T2,T3,T4,T5,T6,T7,T8,T9,T10,T11,T12,T13,T14,T15> group(App<RecordCodecBuilder.Mu<O>,T1> t1, App<RecordCodecBuilder.Mu<O>,T2> t2, App<RecordCodecBuilder.Mu<O>,T3> t3, App<RecordCodecBuilder.Mu<O>,T4> t4, App<RecordCodecBuilder.Mu<O>,T5> t5, App<RecordCodecBuilder.Mu<O>,T6> t6, App<RecordCodecBuilder.Mu<O>,T7> t7, App<RecordCodecBuilder.Mu<O>,T8> t8, App<RecordCodecBuilder.Mu<O>,T9> t9, App<RecordCodecBuilder.Mu<O>,T10> t10, App<RecordCodecBuilder.Mu<O>,T11> t11, App<RecordCodecBuilder.Mu<O>,T12> t12, App<RecordCodecBuilder.Mu<O>,T13> t13, App<RecordCodecBuilder.Mu<O>,T14> t14, App<RecordCodecBuilder.Mu<O>,T15> t15) { return null; }
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> Products.P16<RecordCodecBuilder.Mu<O>,T1,T2,T3,T4,T5,T6,T7,T8,T9,T10,T11,T12,T13,T14,T15,T16> group(App<RecordCodecBuilder.Mu<O>,T1> t1, App<RecordCodecBuilder.Mu<O>,T2> t2, App<RecordCodecBuilder.Mu<O>,T3> t3, App<RecordCodecBuilder.Mu<O>,T4> t4, App<RecordCodecBuilder.Mu<O>,T5> t5, App<RecordCodecBuilder.Mu<O>,T6> t6, App<RecordCodecBuilder.Mu<O>,T7> t7, App<RecordCodecBuilder.Mu<O>,T8> t8, App<RecordCodecBuilder.Mu<O>,T9> t9, App<RecordCodecBuilder.Mu<O>,T10> t10, App<RecordCodecBuilder.Mu<O>,T11> t11, App<RecordCodecBuilder.Mu<O>,T12> t12, App<RecordCodecBuilder.Mu<O>,T13> t13, App<RecordCodecBuilder.Mu<O>,T14> t14, App<RecordCodecBuilder.Mu<O>,T15> t15, App<RecordCodecBuilder.Mu<O>,T16> t16) { return null; }
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> Products.P11<RecordCodecBuilder.Mu<O>,T1,T2,T3,T4,T5,T6,T7,T8,T9,T10,T11> group(App<RecordCodecBuilder.Mu<O>,T1> t1, App<RecordCodecBuilder.Mu<O>,T2> t2, App<RecordCodecBuilder.Mu<O>,T3> t3, App<RecordCodecBuilder.Mu<O>,T4> t4, App<RecordCodecBuilder.Mu<O>,T5> t5, App<RecordCodecBuilder.Mu<O>,T6> t6, App<RecordCodecBuilder.Mu<O>,T7> t7, App<RecordCodecBuilder.Mu<O>,T8> t8, App<RecordCodecBuilder.Mu<O>,T9> t9, App<RecordCodecBuilder.Mu<O>,T10> t10, App<RecordCodecBuilder.Mu<O>,T11> t11) { return null; }
        protected Instance() {}
    }
    public static final class Mu <O> implements K1 {
        protected Mu() {}
    }
}

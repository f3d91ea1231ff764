// Stand-in for com.mojang.datafixers.kinds.App: a value of F applied to A (record codec plumbing).
package com.mojang.datafixers.kinds;

public interface App<F extends K1, A> {
}

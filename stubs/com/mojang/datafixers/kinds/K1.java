// Stand-in for com.mojang.datafixers.kinds.K1: marker for a type constructor (record codec plumbing).
package com.mojang.datafixers.kinds;

public interface K1 {
}

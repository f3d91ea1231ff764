// Stand-in for net.minecraft.world.phys.Vec3: a position in the world.
package net.minecraft.world.phys;

import net.minecraft.core.Position;

public record Vec3(double x, double y, double z) implements Position {
}

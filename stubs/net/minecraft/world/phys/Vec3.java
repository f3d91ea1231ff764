// Stand-in for net.minecraft.world.phys.Vec3: a position in the world.
package net.minecraft.world.phys;

import net.minecraft.core.Position;

public record Vec3(double x, double y, double z) implements Position {
    public double distanceToSqr(Vec3 o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }
}

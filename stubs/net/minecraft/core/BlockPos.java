// Stand-in for net.minecraft.core.BlockPos: a block position, packed into a long as the game packs it.
package net.minecraft.core;

public class BlockPos extends Vec3i {

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public double distToCenterSqr(Position position) {
        double dx = x + 0.5 - position.x(), dy = y + 0.5 - position.y(), dz = z + 0.5 - position.z();
        return dx * dx + dy * dy + dz * dz;
    }

    public static BlockPos of(long packed) {
        return new BlockPos(getX(packed), getY(packed), getZ(packed));
    }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }

    public long asLong() { return asLong(x, y, z); }

    public static int getX(long packed) { return (int) (packed << 0 >> 38); }
    public static int getY(long packed) { return (int) (packed << 52 >> 52); }
    public static int getZ(long packed) { return (int) (packed << 26 >> 38); }

    /**
     * Always returns a new copy in this stub, unlike the game, where an immutable BlockPos returns
     * itself and only MutableBlockPos copies.
     */
    public BlockPos immutable() { return new BlockPos(x, y, z); }

    /** The neighbouring position on that side. */
    public BlockPos relative(Direction side) {
        return switch (side) {
            case DOWN -> new BlockPos(x, y - 1, z);
            case UP -> new BlockPos(x, y + 1, z);
            case NORTH -> new BlockPos(x, y, z - 1);
            case SOUTH -> new BlockPos(x, y, z + 1);
            case WEST -> new BlockPos(x - 1, y, z);
            case EAST -> new BlockPos(x + 1, y, z);
        };
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public BlockPos.MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }
    }
}

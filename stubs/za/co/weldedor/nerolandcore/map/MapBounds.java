// Stand-in for za.co.weldedor.nerolandcore.map.MapBounds: the block area (X/Z, inclusive) a map view shows.
package za.co.weldedor.nerolandcore.map;

public class MapBounds {
    private final int minX;
    private final int minZ;
    private final int maxX;
    private final int maxZ;

    public MapBounds(int x1, int z1, int x2, int z2) {
        this.minX = Math.min(x1, x2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxZ = Math.max(z1, z2);
    }

    public int centreX() {
        return (int) Math.floorDiv((long) minX + maxX, 2L);
    }

    public int centreZ() {
        return (int) Math.floorDiv((long) minZ + maxZ, 2L);
    }

    public boolean contains(int x, int z) {
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    @Override
    public String toString() {
        return "[" + minX + "," + minZ + " .. " + maxX + "," + maxZ + "]";
    }
}

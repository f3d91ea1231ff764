package za.co.weldedor.neroeconomy.gallery;

import java.util.ArrayList;
import java.util.List;

/**
 * Where every showcase sits, as plain data: pure geometry with no Minecraft
 * types. A cluster stands {@code radius + depth} blocks from the centre along
 * its bearing and {@code lateral} blocks sideways of it.
 */
public final class GalleryLayout {
    /** Radius of the original four clusters. */
    public static final int INNER_RADIUS = 24;
    /** Distance between successive added clusters on one bearing. */
    public static final int TIER_STEP = 20;
    public static final int HALF_WIDTH = 3;
    public static final int HALF_DEPTH = 2;
    public static final int WALL_HEIGHT = 5;

    private GalleryLayout() { }

    /** The four compass bearings a cluster can stand on. */
    public enum Bearing {
        NORTH(0, -1), EAST(1, 0), SOUTH(0, 1), WEST(-1, 0);

        /** Unit step along the bearing. */
        public final int dx;
        public final int dz;

        Bearing(int dx, int dz) {
            this.dx = dx;
            this.dz = dz;
        }

        /** One block sideways, perpendicular to the bearing. */
        public int lateralX() {
            // This turns the bearing a quarter clockwise as seen from above, so north's sideways
            // step is +x and east's is +z.
            return -dz;
        }

        public int lateralZ() {
            return dx;
        }
    }

    /** One showcase: its shot name, the bearing it stands on, its distance from the centre and its lift. */
    public enum Cluster {
        BANK_TERMINAL("bank_terminal", Bearing.NORTH, INNER_RADIUS, 0),
        PLAYER_SHOP("player_shop", Bearing.EAST, INNER_RADIUS, 0),
        TRADING_TERMINAL("trading_terminal", Bearing.SOUTH, INNER_RADIUS, 1),
        MARKET_BOARD("market_board", Bearing.WEST, INNER_RADIUS, 0),
        /**
         * These radii are written out as INNER_RADIUS plus multiples of 20. Changing TIER_STEP
         * does not move them.
         */
        EXCHANGE_FLOOR("exchange_floor", Bearing.NORTH, 44, 0),
        AUTO_TRADER("auto_trader", Bearing.NORTH, 64, 0),
        JOBS_BOARD("jobs_board", Bearing.NORTH, 84, 0),
        BANK_VAULT("bank_vault", Bearing.NORTH, 104, 0),
        DIRECT_TRADE("direct_trade", Bearing.WEST, 44, 0),
        MERCHANT_STALL("merchant_stall", Bearing.WEST, 64, 0),
        AUCTION_PODIUM("auction_podium", Bearing.WEST, 84, 1);

        public final String shot;
        /** The bearing it stands on. */
        public final Bearing bearing;
        /** Blocks from the centre along the bearing. */
        public final int radius;
        /** Extra height added to the shot's camera and target. */
        public final int lift;

        Cluster(String shot, Bearing bearing, int radius, int lift) {
            this.shot = shot;
            this.bearing = bearing;
            this.radius = radius;
            this.lift = lift;
        }

        /** Whether this is one of the four clusters at {@link #INNER_RADIUS}. */
        public boolean original() {
            // Original and added clusters are told apart by radius alone, so an added cluster at
            // radius 24 would drop out of added() and get no shot.
            return radius == INNER_RADIUS;
        }

        /**
         * The block for a slot: {@code depth} blocks beyond the cluster's
         * radius along the bearing, {@code lateral} blocks sideways.
         */
        public int x(int ox, int depth, int lateral) {
            // For BANK_TERMINAL (north, radius 24), depth 2 and lateral 1 give x = ox + 1 and z =
            // oz - 26.
            return ox + bearing.dx * (radius + depth) + bearing.lateralX() * lateral;
        }

        public int z(int oz, int depth, int lateral) {
            return oz + bearing.dz * (radius + depth) + bearing.lateralZ() * lateral;
        }
    }

    /** The clusters beyond the original four. */
    public static List<Cluster> added() {
        List<Cluster> out = new ArrayList<>();
        for (Cluster cluster : Cluster.values()) {
            // Declaration order is kept here, and it fixes the order of the added shots.
            if (!cluster.original()) out.add(cluster);
        }
        return out;
    }

    /** The largest cluster radius plus two, never less than 26. */
    public static int reach() {
        // 26 is INNER_RADIUS plus two, the floor when only the original clusters exist. With the
        // radius 104 clusters the result is 106.
        int reach = 26;
        for (Cluster cluster : Cluster.values()) {
            reach = Math.max(reach, cluster.radius + 2);
        }
        return reach;
    }

    /**
     * One camera set-up.
     *
     * @param shot      the screenshot name
     * @param cameraX   eye position
     * @param targetX   look-at point
     */
    public record Pose(String shot, double cameraX, double cameraY, double cameraZ, double targetX, double targetY,
            double targetZ) {
    }

    /**
     * The storyboard shots for a house whose origin is {@code ox/oy/oz}
     * (its floor at {@code oy}).
     */
    public static List<Pose> shots(int ox, int oy, int oz) {
        int r = INNER_RADIUS;
        List<Pose> shots = new ArrayList<>();
        // The original four are placed by hand and named directly rather than read from Cluster.
        // The trading_terminal heights are raised about a block to match its lift of 1.
        shots.add(new Pose("bank_terminal", ox + 2.5, oy + 2.6, oz - r + 4.5, ox, oy + 1.6, oz - r - 0.5));
        shots.add(new Pose("player_shop", ox + r - 3, oy + 2.4, oz - 5.5, ox + r, oy + 1.6, oz + 0.5));
        shots.add(new Pose("trading_terminal", ox - 2.5, oy + 3.8, oz + r - 4.5, ox, oy + 2.6, oz + r + 0.5));
        shots.add(new Pose("market_board", ox - r + 4.5, oy + 2.6, oz + 3, ox - r - 0.5, oy + 1.7, oz - 0.5));
        // every addition: 4.5 back along the bearing and 2.5 sideways, looking
        // half a block past the cluster's centre
        for (Cluster cluster : added()) {
            Bearing b = cluster.bearing;
            double cx = cluster.x(ox, 0, 0) + 0.5;
            double cz = cluster.z(oz, 0, 0) + 0.5;
            // For exchange_floor (north, radius 44), the camera sits at ox + 3, oz - 39 and looks
            // at ox + 0.5, oz - 44.
            shots.add(new Pose(cluster.shot, cx - 4.5 * b.dx + 2.5 * b.lateralX(), oy + 2.6 + cluster.lift,
                    cz - 4.5 * b.dz + 2.5 * b.lateralZ(), cx + 0.5 * b.dx, oy + 1.6 + cluster.lift,
                    cz + 0.5 * b.dz));
        }
        return shots;
    }
}

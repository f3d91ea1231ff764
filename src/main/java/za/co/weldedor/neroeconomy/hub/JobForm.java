package za.co.weldedor.neroeconomy.hub;

/**
 * A job post as typed into the board's fields: what kind of job, its target, how many, and where
 * a delivery ends up. Encodes to and parses from a {@code ;}-separated line.
 */
public record JobForm(Kind kind, String target, int quantity, String destination) {
    public enum Kind { CONTRACT, DELIVERY, BOUNTY, PLAYER_BOUNTY }

    /** The most a single post may name. */
    public static final int MAX_QUANTITY = 2304;
    /**
     * Also bounds a destination's dimension length.
     */
    public static final int MAX_TARGET = 64;

    /** The destination word that means "where the poster stands". */
    public static final String HERE = "here";

    /** Blocks either side of world origin a destination may name. */
    public static final long MAX_COORDINATE = 30_000_000;

    public String encode() {
        // These letters must match the cases in parse.
        char kc = switch (kind) {
            case CONTRACT -> 'C';
            case DELIVERY -> 'D';
            case BOUNTY -> 'B';
            case PLAYER_BOUNTY -> 'P';
        };
        // No escaping is done, so this parses back only when no field contains ';'.
        return kc + ";" + target + ";" + quantity + ";" + destination;
    }

    /** Whether the destination stands where the post does, rather than naming somewhere. */
    public boolean here() {
        return kind == Kind.DELIVERY && HERE.equals(destination);
    }

    /**
     * Reads the four fields back, or {@code null} when the kind, target, quantity or destination
     * is not well formed.
     */
    public static JobForm parse(String input) {
        if (input == null) {
            return null;
        }
        // A limit of -1 keeps trailing empty fields, so "C;x;1;" still yields four parts with an
        // empty destination.
        String[] parts = input.trim().split(";", -1);
        if (parts.length != 4) {
            return null;
        }
        Kind kind = switch (parts[0].trim().toUpperCase(java.util.Locale.ROOT)) {
            case "C" -> Kind.CONTRACT;
            case "D" -> Kind.DELIVERY;
            case "B" -> Kind.BOUNTY;
            case "P" -> Kind.PLAYER_BOUNTY;
            default -> null;
        };
        if (kind == null) {
            return null;
        }
        // A player's name keeps its case; everything else is lowercased.
        String target = kind == Kind.PLAYER_BOUNTY ? parts[1].trim() : parts[1].trim().toLowerCase(java.util.Locale.ROOT);
        if (target.isEmpty() || target.length() > MAX_TARGET || target.indexOf(' ') >= 0) {
            return null;
        }
        // Contracts and deliveries accept a '#' tag; bounties and player bounties do not.
        boolean tag = target.startsWith("#");
        switch (kind) {
            case CONTRACT, DELIVERY -> {
                String id = tag ? target.substring(1) : target;
                // The colon must exist and not come first, so a namespace is required: "#:x" and
                // ":x" are rejected.
                if (id.indexOf(':') < 1) {
                    return null;
                }
            }
            case BOUNTY -> {
                if (tag || target.indexOf(':') < 1 || target.startsWith("player:")) {
                    return null;
                }
            }
            default -> {
                // A player's name: no tag and no namespace.
                if (tag || target.indexOf(':') >= 0) {
                    return null;
                }
            }
        }
        long quantity;
        try {
            // Parsed as long so values past int range fail the bound check, and the cast below
            // stays in range.
            quantity = Long.parseLong(parts[2].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (quantity < 1 || quantity > MAX_QUANTITY) {
            return null;
        }
        String destination = parts[3].trim();
        if (kind == Kind.DELIVERY) {
            // A delivery destination is either the word "here" or dimension|x|y|z.
            if (!HERE.equals(destination) && destination(destination) == null) {
                return null;
            }
        } else if (!destination.isEmpty()) {
            // Only deliveries carry a destination.
            return null;
        }
        return new JobForm(kind, target, (int) quantity, destination);
    }

    /** A destination already read and bounded: NOT something the world is known to contain. */
    public record Place(String dimension, int x, int y, int z) {}

    /**
     * Reads {@code dimension|x|y|z}, or {@code null} when the shape or bounds could not be a place.
     * Whether the dimension exists is not checked here.
     */
    public static Place destination(String input) {
        if (input == null) {
            return null;
        }
        // The pipe is escaped because split takes a regex. A limit of -1 keeps empty trailing
        // parts so the count check sees them.
        String[] parts = input.split("\\|", -1);
        if (parts.length != 4) {
            return null;
        }
        String dimension = parts[0].trim().toLowerCase(java.util.Locale.ROOT);
        if (dimension.indexOf(':') < 1 || dimension.length() > MAX_TARGET || dimension.indexOf(' ') >= 0) {
            return null;
        }
        long x;
        long y;
        long z;
        try {
            x = Long.parseLong(parts[1].trim());
            y = Long.parseLong(parts[2].trim());
            z = Long.parseLong(parts[3].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (Math.abs(x) > MAX_COORDINATE || Math.abs(z) > MAX_COORDINATE
                || Math.abs(y) > 4096L) {
            return null;
        }
        return new Place(dimension, (int) x, (int) y, (int) z);
    }
}

package za.co.weldedor.neroeconomy.book;

/** Where an order's goods live. */
public enum OrderSource {
    HAND,
    VAULT,
    /** A trade rule's order. */
    RULE,
    /** A server-owned order. */
    HOUSE;

    /**
     * An unknown or null name parses as HAND rather than failing.
     */
    public static OrderSource parse(String name) {
        for (OrderSource value : values()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return HAND;
    }
}

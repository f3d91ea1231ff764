package za.co.weldedor.neroeconomy.exchange;

/** Text formatting for the exchange's own number shapes, with no Minecraft types. */
public final class PriceText {
    private PriceText() {
    }

    /** A price in cents formatted as credits, e.g. 10042 -> "100.42". */
    public static String credits(long cents) {
        long magnitude = Math.abs(cents);
        long fraction = magnitude % 100;
        // The fraction is padded to two digits, so -5 becomes "-0.05".
        return (cents < 0 ? "-" : "") + (magnitude / 100) + "." + (fraction < 10 ? "0" : "") + fraction;
    }

    /** A basis-point change formatted as a signed percentage, e.g. 2150 -> "+21.50%". */
    public static String percent(int basisPoints) {
        // Widening to long first keeps Math.abs of Integer.MIN_VALUE from overflowing.
        long magnitude = Math.abs((long) basisPoints);
        long fraction = magnitude % 100;
        String sign = basisPoints > 0 ? "+" : basisPoints < 0 ? "-" : "";
        return sign + (magnitude / 100) + "." + (fraction < 10 ? "0" : "") + fraction + "%";
    }
}

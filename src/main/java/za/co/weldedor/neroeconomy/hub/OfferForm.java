package za.co.weldedor.neroeconomy.hub;

/**
 * An offer as typed into the form's fields: who it is for, what it holds (an item stack from a
 * source and/or credits), and what it asks back (an item and/or credits). Encodes to and parses
 * from a {@code ;}-separated line.
 */
public record OfferForm(String recipient, Source source, int count, long credits,
                        String askItem, int askCount, long askCredits) {
    /** Where the offered items come from, or NONE when no items are offered. */
    public enum Source { HAND, VAULT, NONE }

    /** The most items an offer may hold or ask for. */
    public static final int MAX_COUNT = 6400;

    /** A sanity ceiling on credits: input bounding. */
    public static final long MAX_CREDITS = 1_000_000_000_000L;

    /** Largest accepted item id length. */
    public static final int MAX_ITEM = 128;

    /** The recipient followed by the six fields, {@code ;}-separated. */
    public String encode() {
        // name().charAt(0) gives H, V or N, which must stay in step with the letters parse
        // accepts.
        return recipient + ";" + source.name().charAt(0) + ";" + count + ";" + credits
                + ";" + askItem + ";" + askCount + ";" + askCredits;
    }

    /** Reads the offer back, or {@code null} for anything that could not be a legal offer. */
    public static OfferForm parse(String input) {
        if (input == null) {
            return null;
        }
        String[] parts = input.trim().split(";", -1);
        if (parts.length != 7) {
            return null;
        }
        String recipient = parts[0].trim();
        // Same limit as a job's target.
        if (recipient.isEmpty() || recipient.length() > HubRouter.MAX_RECIPIENT || recipient.indexOf(' ') >= 0) {
            return null;
        }
        Source source = switch (parts[1].trim().toUpperCase(java.util.Locale.ROOT)) {
            case "H" -> Source.HAND;
            case "V" -> Source.VAULT;
            case "N" -> Source.NONE;
            default -> null;
        };
        if (source == null) {
            return null;
        }
        // Malformed numbers come back as -1, so they fail the negative check below.
        long count = number(parts[2]);
        long credits = number(parts[3]);
        String askItem = parts[4].trim().toLowerCase(java.util.Locale.ROOT);
        long askCount = number(parts[5]);
        long askCredits = number(parts[6]);
        // These bounds keep count and askCount within int for the casts at the end.
        if (count < 0 || credits < 0 || askCount < 0 || askCredits < 0
                || count > MAX_COUNT || askCount > MAX_COUNT
                || credits > MAX_CREDITS || askCredits > MAX_CREDITS) {
            return null;
        }
        // The source and the offered count must agree: NONE exactly when no items are offered.
        if ((source == Source.NONE) != (count == 0)) {
            return null;
        }
        // An offer must hold items, credits or both.
        if (count == 0 && credits == 0) {
            return null;
        }
        // The asked item and its count come together; the item must be a namespaced id, not a tag.
        if (askItem.isEmpty() != (askCount == 0)) {
            return null;
        }
        if (!askItem.isEmpty() && (askItem.length() > MAX_ITEM || askItem.indexOf(':') < 1
                || askItem.indexOf(' ') >= 0 || askItem.startsWith("#"))) {
            return null;
        }
        return new OfferForm(recipient, source, (int) count, credits, askItem, (int) askCount, askCredits);
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            // -1 is never a legal field value, so it marks bad input.
            return -1;
        }
    }
}

package za.co.weldedor.neroeconomy.book;

/** What a single fill against a chosen order did, and whether the goods went to a vault. */
public record Traded(BookResult result, Fill fill, boolean toVault) {
    /**
     * A refusal has a null fill, so check ok() before reading fill.
     */
    static Traded refused(BookResult result) {
        return new Traded(result, null, false);
    }

    public boolean ok() {
        return result.ok();
    }
}

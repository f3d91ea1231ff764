package za.co.weldedor.neroeconomy.market;

/** Result of a fill with its fee breakdown. */
public record FillOutcome(FillResult result, long gross, long fee, long net) {
    /**
     * A refusal carries no money: gross, fee and net are all zero.
     */
    static FillOutcome refused(FillResult result) {
        return new FillOutcome(result, 0L, 0L, 0L);
    }

    public boolean success() {
        return result == FillResult.SUCCESS;
    }
}

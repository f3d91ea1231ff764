package za.co.weldedor.neroeconomy.rules;

/**
 * What a rule operation returns. {@code rule} is the new or updated rule, if any.
 * {@code escrowed}/{@code refunded} are the cash that moved; {@code refundedToClaim}
 * tells whether the refund went somewhere other than the wallet.
 */
public record RuleOutcome(
        RuleResult result,
        TradeRule rule,
        long escrowed,
        long refunded,
        boolean refundedToClaim) {

    /**
     * A refusal carries no rule and no moved cash, whatever the reason.
     */
    static RuleOutcome refused(RuleResult r) {
        return new RuleOutcome(r, null, 0, 0, false);
    }

    /**
     * A success where no cash was escrowed or refunded.
     */
    static RuleOutcome of(TradeRule rule) {
        return new RuleOutcome(RuleResult.OK, rule, 0, 0, false);
    }

    public boolean ok() {
        return result.ok();
    }
}

package za.co.weldedor.neroeconomy.rules;

/** Whether a rule buys or sells. */
public enum RuleSide {
    /**
     * BUY banks purchases into the bound inventory; SELL draws from it.
     */
    BUY,
    SELL
}

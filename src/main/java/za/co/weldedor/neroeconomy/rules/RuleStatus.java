package za.co.weldedor.neroeconomy.rules;

import java.util.Locale;

import za.co.weldedor.neroeconomy.link.EconomyAlerts;

/**
 * A rule's runtime state. The lowercase name is the lang-key suffix.
 */
public enum RuleStatus {
    RUNNING,
    FILLED,
    OUT_OF_BUDGET,
    NOTHING_TO_SELL,
    UNREACHABLE,
    PRICE_NOT_MET,
    PAUSED,
    DAILY_CAP,
    STORAGE_FULL,
    ORDER_LIMIT;

    public String translationKey() {
        return "message.neroeconomy.rule.status." + name().toLowerCase(Locale.ROOT);
    }

    /** Whether this status means the rule was stopped (versus running or owner-paused). */
    public boolean stopped() {
        // RUNNING, FILLED, PRICE_NOT_MET and PAUSED are not stops: the rule is active, done,
        // waiting on price, or held by its owner.
        return this == OUT_OF_BUDGET || this == NOTHING_TO_SELL || this == UNREACHABLE
                || this == DAILY_CAP || this == STORAGE_FULL || this == ORDER_LIMIT;
    }

    /** The inbox alert for this status, or null for none. */
    public EconomyAlerts.Kind alert() {
        // A filled rule gets its own alert; every stopped status shares the paused alert; the rest
        // send none.
        if (this == FILLED) return EconomyAlerts.Kind.RULE_FILLED;
        return stopped() ? EconomyAlerts.Kind.RULE_PAUSED : null;
    }
}

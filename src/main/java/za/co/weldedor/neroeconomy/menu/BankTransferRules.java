/*
 * Decides whether a bank transfer may go ahead using only plain numbers and flags. It returns the
 * first failing Check in this order: amount, recipient, self, balance, spendable.
 */
package za.co.weldedor.neroeconomy.menu;

import java.util.Locale;

/**
 * Bank transfer admission kept free of Minecraft bootstrap requirements.
 */
public final class BankTransferRules {
    private BankTransferRules() {
    }

    public enum Check {
        OK,
        INVALID_AMOUNT,
        UNKNOWN_RECIPIENT,
        SELF,
        INSUFFICIENT_FUNDS,
        FUNDS_LOCKED;

        /**
         * For example, INSUFFICIENT_FUNDS becomes gui.neroeconomy.bank.refused.insufficient_funds.
         */
        public String translationKey() {
            return "gui.neroeconomy.bank.refused." + name().toLowerCase(Locale.ROOT);
        }
    }

    public static Check check(long amount, boolean recipientKnown, boolean self,
                              long balance) {
        // Treats the whole balance as spendable, so this form never returns FUNDS_LOCKED.
        return check(amount, recipientKnown, self, balance, balance);
    }

    public static Check check(long amount, boolean recipientKnown, boolean self,
                              long balance, long spendable) {
        if (amount < 1) {
            return Check.INVALID_AMOUNT;
        }
        if (!recipientKnown) {
            return Check.UNKNOWN_RECIPIENT;
        }
        if (self) {
            return Check.SELF;
        }
        // With balance 100 and spendable 40, an amount of 150 gives INSUFFICIENT_FUNDS and an
        // amount of 60 gives FUNDS_LOCKED.
        if (balance < amount) {
            return Check.INSUFFICIENT_FUNDS;
        }
        if (spendable < amount) {
            return Check.FUNDS_LOCKED;
        }
        return Check.OK;
    }
}

// Stand-in for za.co.weldedor.nerolandcore.economy.CoreCurrencies: the shared currencies defined by the core.
package za.co.weldedor.nerolandcore.economy;

import net.minecraft.resources.Identifier;

public class CoreCurrencies {
    /** Credits; its id is written into ledger records and exports, so it stays fixed. */
    public static final Currency CREDITS = new Currency(Identifier.fromNamespaceAndPath("nerolandcore", "credits"));

    protected CoreCurrencies() {}
}

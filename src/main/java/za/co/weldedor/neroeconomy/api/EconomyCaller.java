package za.co.weldedor.neroeconomy.api;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.sibling.SiblingPayments;

/**
 * Cash-movement handle bound to one mod id and its declared reasons. Every
 * call is delegated to {@link SiblingPayments} with that mod id.
 *
 * <p>The constructor is package-private, so callers cannot choose the mod id.
 */
public final class EconomyCaller {
    private final String modId;
    private final Set<String> reasons;

    /**
     * Package-private, so only this package can bind a handle to a mod id.
     */
    EconomyCaller(String modId, Set<String> reasons) {
        this.modId = modId;
        // Copied so that later changes to the passed set cannot widen the declared reasons.
        // Set.copyOf throws on null elements.
        this.reasons = Set.copyOf(reasons);
    }

    /** The mod id this handle acts for. */
    public String modId() {
        return modId;
    }

    /** The transaction reasons declared for this handle. */
    public Set<String> reasons() {
        return reasons;
    }

    public EconomyResult pay(MinecraftServer server, UUID player, long amount, String reason, String requestKey) {
        // Every cash call passes the bound mod id and reasons. The store is null unless the server
        // is the active one.
        return SiblingPayments.pay(store(server), modId, reasons, player, amount, reason, requestKey);
    }

    public EconomyResult charge(MinecraftServer server, UUID player, long amount, String reason, String requestKey) {
        return SiblingPayments.charge(store(server), modId, reasons, player, amount, reason, requestKey);
    }

    public EconomyResult transfer(MinecraftServer server, UUID payer, UUID payee, long amount, String reason, String requestKey) {
        return SiblingPayments.transfer(store(server), modId, reasons, payer, payee, amount, reason, requestKey);
    }

    public EconomyResult deposit(MinecraftServer server, UUID player, AccountId to, long amount, String reason, String requestKey) {
        return SiblingPayments.deposit(store(server), modId, reasons, player, to, amount, reason, requestKey);
    }

    public EconomyResult withdraw(MinecraftServer server, AccountId from, UUID player, long amount, String reason, String requestKey) {
        return SiblingPayments.withdraw(store(server), modId, reasons, from, player, amount, reason, requestKey);
    }

    public long balance(MinecraftServer server, AccountId account) {
        // Balance and canPay are scoped by mod id only; reasons are not passed.
        return SiblingPayments.balance(store(server), modId, account);
    }

    public EconomyResult canPay(MinecraftServer server, UUID player, long amount) {
        return SiblingPayments.canPay(store(server), modId, player, amount);
    }

    public long remainingToday(MinecraftServer server) {
        return SiblingPayments.remainingToday(store(server), modId);
    }

    public long feeFor(long amount) {
        // Needs no server or store. Only the amount goes in.
        return SiblingPayments.feeFor(amount);
    }

    /** The store for the active server, or null for any other server. */
    static EconomyStore store(MinecraftServer server) {
        // Compares instances by identity. Any other server, including a stale one, gets a null
        // store.
        return server != null && server == NeroEconomyCommon.CURRENCY_PROVIDER.serverOrNull()
                ? EconomyStore.get(server) : null;
    }
}

/*
 * Keeps a server's persisted credits ledger: balances per account, audit rows, starting-balance
 * locks, daily chip-redemption counts, erasure tombstones, and the supply and reserve bookkeeping
 * that goes with them. Every public method is synchronized on the instance. Money that enters or
 * leaves circulation goes through mint and burn, checked multi-leg moves go through
 * apply(LedgerPlan), and internal moves go through moveUnchecked, and each of these records audit
 * rows through append and marks the data dirty. Player accounts are opened lazily by open(), which
 * may pay a starting grant out of the reserve and lock it until markVested. The codec flattens all
 * state into rows, and fromData rebuilds it, drops unparseable entries and purges expired audit
 * rows on load.
 */
package za.co.weldedor.neroeconomy.economy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedDataType;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.ForeignAccountId;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.api.SystemAccountId;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.sibling.SiblingRules;
import za.co.weldedor.nerolandcore.economy.Currency;
import za.co.weldedor.nerolandcore.economy.CurrencyProvider;

/**
 * As a CurrencyProvider it knows only credits: any other currency reads as a zero balance and
 * every mutation with it is refused.
 */
public final class EconomySavedData extends EconomySection implements CurrencyProvider {
    /**
     * Key under which TYPE registers this ledger as saved data.
     */
    public static final Identifier ID =
            Identifier.fromNamespaceAndPath("neroeconomy", "ledger");
    /**
     * String form of the credits currency id, written into every audit row and balance row;
     * fromData keeps only balance rows whose currency equals it.
     */
    private static final String CREDITS_ID = NeroEconomyCommon.CREDITS.id().toString();
    /**
     * Declared after CREDITS_ID and before TYPE because static fields initialize in order: the row
     * codecs read CREDITS_ID as a default, and TYPE must receive a non-null codec.
     */
    static final Codec<EconomySavedData> CODEC = codec();
    /**
     * A fresh world gets the no-argument constructor, and an existing save is decoded through
     * CODEC.
     */
    public static final SavedDataType<EconomySavedData> TYPE = new SavedDataType<>(ID,
            EconomySavedData::new, CODEC, null);
    /**
     * economyDay divides by this, so day 0 spans economy times 0 to 86,399,999, and negative times
     * fall on negative days.
     */
    private static final long MILLIS_PER_DAY = 86_400_000L;
    /**
     * append purges only once the list passes MAX_TRANSACTION_RECORDS plus this slack; with a cap
     * of 1000, the purge first runs when the 1257th row is added, not on every append.
     */
    private static final int PURGE_SLACK = 256; // records allowed past the cap before a purge runs
    /**
     * now() requests a save when the wall reading has moved at least this far from the last saved
     * reading, so clock_last_wall is refreshed about once a minute unless the clock offset changes
     * sooner.
     */
    private static final long CLOCK_SAVE_INTERVAL_MILLIS = 60_000L;
    /**
     * export writes this in place of any reference that is neither empty, the player's own, nor a
     * system: key, so the export does not show who the other party was.
     */
    public static final String COUNTERPARTY = "counterparty";

    /**
     * Shared by all instances and read on every unpinned now(); it is volatile so a replacement
     * installed by wallClockForTest is seen by other threads.
     */
    private static volatile LongSupplier wallClock = System::currentTimeMillis;

    /**
     * Redemptions counted for one economy day; chipsRedeemed reads a count from any other day as
     * zero, and purgeExpired drops counts from earlier days.
     */
    private record ChipCount(long day, int count) {}

    /**
     * Keys are canonical account ids. Insertion order is kept, so saved balance rows come out in a
     * stable order.
     */
    private final Map<AccountId, Long> balances = new LinkedHashMap<>();
    /**
     * Player accounts that open() has already processed; membership makes open() return at once,
     * so the starting grant is paid at most once while the account stays here.
     */
    private final Set<AccountId> initialized = new LinkedHashSet<>();
    /**
     * Players whose reference pseudonym() leaves blank in new audit rows; rows written earlier
     * keep their reference.
     */
    private final Set<AccountId> loggingOptOut = new LinkedHashSet<>();
    private final Set<AccountId> handbookGiven = new LinkedHashSet<>();
    /**
     * Tombstones holding the references of forgotten players; a matching reference stops open()
     * and getBalance from offering a starting balance again.
     */
    private final Set<String> erased = new LinkedHashSet<>();
    /**
     * Audit rows in append order; retained() sorts by timestamp when reading, and append and
     * purgeExpired bound the size.
     */
    private final List<TransactionRecord> transactions = new ArrayList<>();
    /**
     * At most one entry per player, holding the day of the last claim and the count for that day.
     */
    private final Map<AccountId, ChipCount> chipRedemptions = new LinkedHashMap<>();
    /**
     * The part of a player's balance still held by an unvested starting grant. clampLock keeps
     * each entry no larger than the balance and removes it once it would reach zero.
     */
    private final Map<AccountId, Long> locked = new LinkedHashMap<>();
    private final Set<AccountId> unvested = new LinkedHashSet<>();
    /**
     * Minted and burned totals per reason, plus today's counters; mint and burn update it, and
     * supplyBalanced compares its net with the sum of balances.
     */
    private final Supply supply = new Supply();
    /**
     * Holds the reserve's seeded flag, last mint day and daily budget usage; it moves money only
     * through book.
     */
    private final Reserve reserve = new Reserve();

    /** True once the supply ledger has adopted the currently-held balances as its baseline. */
    private boolean supplyTracked = true; // fresh worlds start empty
    /**
     * A fresh random salt per new ledger, mixed into every reference hash so references only match
     * within this ledger; fromData replaces it with the saved salt unless that is blank.
     */
    private String pseudonymSalt = UUID.randomUUID().toString();
    private EconomyClock clock = new EconomyClock();
    /**
     * The wall reading last saved as clock_last_wall; now() compares against it to decide when to
     * mark the data dirty.
     */
    private long savedWallMillis;
    /**
     * Set by runAt: while the pinning thread runs its work, now() returns pinnedMillis for that
     * thread instead of reading the clock.
     */
    private Thread pinnedThread;
    private long pinnedMillis;
    // Audit attribution for the mutation in progress; set by the origin-taking
    // overloads so every append inside the critical section records which surface asked.
    private String origin = "";
    /**
     * Adapter through which Reserve reads and moves this ledger's credits; it is handed to Reserve
     * only from synchronized methods of this class.
     */
    private final Reserve.Book book = new Reserve.Book() {
        @Override public long reserveBalance() {
            return balanceOf(SystemAccountId.RESERVE);
        }

        // Refuses a null account, a negative amount and any amount that would overflow the target;
        // a balance of Long.MAX_VALUE - 5 can take at most 5 more.
        @Override public boolean canCredit(AccountId account, long amount) {
            return account != null && amount >= 0
                    && Long.MAX_VALUE - balanceOf(account) >= amount;
        }

        @Override public void payOut(AccountId account, long amount,
                TransactionType reason) {
            // moveUnchecked does no balance check, so the amount must already fit in the reserve
            // balance; zero amounts and moves to the reserve itself do nothing.
            moveUnchecked(SystemAccountId.RESERVE, account, amount, reason);
        }

        @Override public boolean mintReserve(long amount) {
            // Goes through mint, so the supply limits and the rule that RESERVE_MINT may only
            // credit the reserve still apply, and a refusal comes back as false.
            return mint(SystemAccountId.RESERVE, amount, TransactionType.RESERVE_MINT);
        }
    };

    /**
     * Returns the ledger held by the server's EconomyStore.
     */
    public static EconomySavedData get(MinecraftServer server) {
        return EconomyStore.get(server).ledger();
    }

    /** Erases one player from every ledger surface and sweeps balances to reserve. */
    public static void eraseFor(MinecraftServer server, UUID player) {
        // The ledger is forgotten first, so afterErasure runs after the balance has been swept and
        // the tombstone stored.
        if (server == null || player == null) return;
        EconomyStore store = EconomyStore.get(server);
        store.ledger().forgetPlayer(player);
        EconomyStore.afterErasure(server, player);
    }

    /**
     * A thread pinned by runAt gets its pinned time without touching the clock. Otherwise the wall
     * reading passes through EconomyClock.observe. A save is requested when observe changed the
     * offset or the wall time is a minute or more away from the last saved reading, in either
     * direction. With savedWallMillis at 1,000,000, a call at 1,059,999 marks nothing, while one
     * at 1,060,000 marks dirty and stores 1,060,000.
     */
    public synchronized long now() {
        if (pinnedThread == Thread.currentThread()) return pinnedMillis;
        long wall = wallClock.getAsLong();
        long offsetBefore = clock.offsetMillis();
        long value = clock.observe(wall);
        if (clock.offsetMillis() != offsetBefore
                || Math.abs(wall - savedWallMillis) >= CLOCK_SAVE_INTERVAL_MILLIS) {
            savedWallMillis = wall;
            setDirty();
        }
        return value;
    }

    /**
     * The previous pin is saved and restored in finally, so nested runAt calls on one thread
     * unwind in order and an exception from work still unpins. The lock is held only while the pin
     * is swapped, not while work runs.
     */
    public void runAt(long economyMillis, Runnable work) {
        Thread previousThread;
        long previousMillis;
        synchronized (this) {
            previousThread = pinnedThread;
            previousMillis = pinnedMillis;
            pinnedThread = Thread.currentThread();
            pinnedMillis = economyMillis;
        }
        try {
            work.run();
        } finally {
            synchronized (this) {
                pinnedThread = previousThread;
                pinnedMillis = previousMillis;
            }
        }
    }

    public synchronized long toWallMillis(long economyMillis) {
        return clock.toWallMillis(economyMillis);
    }

    /**
     * floorDiv rounds negative times down: -1 ms is day -1, not day 0.
     */
    public static long economyDay(long economyMillis) {
        return Math.floorDiv(economyMillis, MILLIS_PER_DAY);
    }

    /**
     * Uses now(), so inside runAt this is the pinned day.
     */
    private long today() {
        return economyDay(now());
    }

    public synchronized long getBalance(UUID player, Currency currency) {
        if (player == null) return 0;
        return getBalance(new PlayerAccountId(player), currency);
    }

    /**
     * Only credits have balances; any other currency reads as 0. A stored entry is returned as is,
     * whatever kind of account it belongs to.
     */
    public synchronized long getBalance(AccountId account, Currency currency) {
        AccountId id = canonical(account);
        if (id == null || !creditsOnly(currency)) return 0;
        Long balance = balances.get(id);
        if (balance != null) return balance;
        // A player who was never opened and is not tombstoned reports the grant open() would pay,
        // capped by the reserve. A starting balance of 100 with 40 in reserve reads 40, and
        // nothing is written until open() runs.
        if (id instanceof PlayerAccountId && !initialized.contains(id) && !tombstoned(id)) {
            return Math.min(EconomyConfig.STARTING_BALANCE.get(),
                    balanceOf(SystemAccountId.RESERVE));
        }
        return 0;
    }

    public synchronized long balance(SystemAccountId account) {
        return account == null ? 0 : balanceOf(account);
    }

    /**
     * For an opened account, the lock comes from lockedOf and so never exceeds the current
     * balance.
     */
    public synchronized long locked(UUID player) {
        if (player == null) return 0;
        AccountId account = new PlayerAccountId(player);
        if (unopened(account)) {
            // An unopened account would receive a locked starting grant while vesting is on.
            return vestingEnabled() ? getBalance(account, NeroEconomyCommon.CREDITS) : 0;
        }
        return lockedOf(account);
    }

    /**
     * With vesting on, an unopened player's balance and locked part are the same prospective
     * grant, so the result is 0 until the account is opened and vested.
     */
    public synchronized long spendable(UUID player) {
        return player == null ? 0 : Math.max(0,
                getBalance(player, NeroEconomyCommon.CREDITS) - locked(player));
    }

    public synchronized boolean unvested(UUID player) {
        if (player == null) return false;
        AccountId account = new PlayerAccountId(player);
        // An unopened account whose would-be grant locked() reports as locked is unvested too.
        return unvested.contains(account) || unopened(account) && locked(player) > 0;
    }

    /**
     * A balance entry without initialized membership, such as one restored from a save, counts as
     * opened. open() would then add the account to initialized without a grant, because
     * putIfAbsent finds the entry.
     */
    private boolean unopened(AccountId account) {
        return !balances.containsKey(account) && !initialized.contains(account);
    }

    public synchronized boolean hasUnvested() {
        return !unvested.isEmpty();
    }

    /**
     * The credits come out of the reserve through payFromReserve, drawn against the SIBLING daily
     * budget, not minted; the method returns false when that payout does not succeed.
     */
    public synchronized boolean deposit(UUID player, Currency currency, long amount) {
        return player != null && creditsOnly(currency)
                && payFromReserve(BudgetKind.SIBLING,
                    new PlayerAccountId(player), amount,
                    TransactionType.SIBLING_PAYOUT).ok();
    }

    /** Takes {@code amount} credits back to reserve; all or nothing. */
    public synchronized boolean withdraw(UUID player, Currency currency, long amount) {
        // Applied as a single-leg checked transfer to the reserve, so the player's balance must
        // cover the amount, and the supply totals do not change.
        return player != null && creditsOnly(currency)
                && apply(LedgerPlan.of(new PlayerAccountId(player), SystemAccountId.RESERVE,
                        amount, TransactionType.SIBLING_CHARGE)).ok();
    }

    public synchronized boolean transfer(UUID from, UUID to, Currency currency, long amount) {
        // Uses PLAYER_PAYMENT as the reason, which apply accepts only because it neither mints nor
        // burns.
        return transfer(from, to, currency, amount, TransactionType.PLAYER_PAYMENT);
    }

    public synchronized boolean deposit(UUID player, Currency currency, long amount,
            TransactionType type) {
        return player != null && deposit(new PlayerAccountId(player), currency, amount, type);
    }

    // -- Typed balance mutations ------------------------------------------
    // Every balance change flows through here or apply(LedgerPlan), where
    // the reason's economic category is enforced: wallet deposits may only
    // MINT, withdrawals may only BURN, and transfers may do neither.

    public synchronized boolean deposit(AccountId account, Currency currency, long amount,
            TransactionType type) {
        // Only minting reasons are accepted here, and nothing is done while the economy is frozen.
        // The account is opened first, so a new player's starting grant lands before the minted
        // amount, and mint then enforces which accounts the reason may credit.
        AccountId id = canonical(account);
        if (id == null || !creditsOnly(currency) || amount < 0 || type == null
                || EconomyHealth.frozen()) return false;
        if (!type.mints()) return false;
        open(id);
        return mint(id, amount, type);
    }

    public synchronized boolean withdraw(UUID player, Currency currency, long amount,
            TransactionType type) {
        return player != null && withdraw(new PlayerAccountId(player), currency, amount, type);
    }

    public synchronized boolean withdraw(AccountId account, Currency currency, long amount,
            TransactionType type) {
        // Mirrors deposit: only burning reasons are accepted, and burn refuses any amount above
        // the balance, so a withdrawal never takes part of the amount.
        AccountId id = canonical(account);
        if (id == null || !creditsOnly(currency) || amount < 0 || type == null
                || EconomyHealth.frozen()) return false;
        if (!type.burns()) return false;
        open(id);
        return burn(id, amount, type);
    }

    /**
     * Accepts only ADMIN_SET and reaches the target by minting or burning the difference, so the
     * supply totals follow the change. A balance of 70 set to 100 mints 30, and one set to 20
     * burns 50. Setting the current value succeeds without writing a row.
     */
    public synchronized boolean setBalance(UUID player, long amount, TransactionType type) {
        if (player == null || amount < 0 || type != TransactionType.ADMIN_SET
                || EconomyHealth.frozen()) return false;
        AccountId account = new PlayerAccountId(player);
        open(account);
        long before = balanceOf(account);
        if (before == amount) return true;
        return amount > before ? mint(account, amount - before, type)
                : burn(account, before - amount, type);
    }

    /**
     * Checks run in order: the reason may credit this account, the supply ledger allows the
     * amount, and the balance cannot overflow. A zero amount that passes these checks returns true
     * without writing anything. Supply, balance and audit row all change together under the lock.
     */
    private boolean mint(AccountId account, long amount, TransactionType type) {
        if (!mintTarget(account, type) || !supply.canMint(type, amount)) return false;
        long current = balanceOf(account);
        // Tests for overflow without computing current + amount, which could wrap negative.
        if (Long.MAX_VALUE - current < amount) return false;
        if (amount == 0) return true;
        long now = now();
        supply.mint(type, amount, economyDay(now));
        balances.put(account, current + amount);
        append(type, amount, null, account, now);
        setDirty();
        return true;
    }

    private boolean burn(AccountId account, long amount, TransactionType type) {
        // Only players and the reserve can be burned from. The amount may not exceed the balance,
        // so a burn never leaves a negative balance, and clampLock then shrinks any lock to the
        // new balance.
        boolean target = account instanceof PlayerAccountId || SystemAccountId.RESERVE.equals(account);
        long current = balanceOf(account);
        if (!target || amount > current || !supply.canBurn(type, amount)) return false;
        if (amount == 0) return true;
        long now = now();
        supply.burn(type, amount, economyDay(now));
        balances.put(account, current - amount);
        clampLock(account);
        append(type, amount, account, null, now);
        setDirty();
        return true;
    }

    /**
     * Decides which account a minting reason may credit. Any reason not listed here cannot mint to
     * any account, even if its type mints.
     */
    private static boolean mintTarget(AccountId account, TransactionType type) {
        return switch (type) {
            // The grant/set admin tools may fund a player or the treasury.
            case ADMIN_GRANT, ADMIN_SET ->
                    account instanceof PlayerAccountId || SystemAccountId.RESERVE.equals(account);
            case RESERVE_MINT -> SystemAccountId.RESERVE.equals(account);
            case MIGRATION -> SystemAccountId.ESCROW.equals(account);
            default -> false;
        };
    }

    public synchronized boolean transfer(UUID from, UUID to, Currency currency, long amount,
            TransactionType type) {
        return from != null && to != null
                && transfer(new PlayerAccountId(from), new PlayerAccountId(to),
                    currency, amount, type);
    }

    /**
     * Builds a single-leg plan, so apply's rules hold: the reason must neither mint nor burn, and
     * the accounts must canonicalise.
     */
    public synchronized boolean transfer(AccountId from, AccountId to, Currency currency,
            long amount, TransactionType type) {
        return creditsOnly(currency) && apply(LedgerPlan.of(from, to, amount, type)).ok();
    }

    /** Applies the plan, recording {@code callOrigin} as the audit origin. */
    public synchronized LedgerResult apply(LedgerPlan plan, String callOrigin) {
        String before = origin;
        origin = SiblingRules.validOrigin(callOrigin) ? callOrigin : "";
        try {
            return apply(plan);
        } finally {
            origin = before;
        }
    }

    /**
     * The checked path for every multi-legged money movement. The planned balances are
     * committed only after every leg and cumulative account balance has been checked,
     * then one audit record is appended per moved leg.
     */
    public synchronized LedgerResult apply(LedgerPlan plan) {
        if (plan == null) return LedgerResult.INVALID;
        if (EconomyHealth.frozen()) return LedgerResult.FROZEN;
        // The first pass canonicalises every leg and rejects the whole plan on any bad leg, before
        // any account is opened or any balance is read.
        List<LedgerPlan.Leg> legs = new ArrayList<>(plan.legs().size());
        for (LedgerPlan.Leg leg : plan.legs()) {
            AccountId from = canonical(leg.from());
            AccountId to = canonical(leg.to());
            if (from == null || to == null || leg.amount() < 0 || leg.type() == null
                    || leg.type().mints() || leg.type().burns()) {
                return LedgerResult.INVALID;
            }
            // Budgets limit money leaving the reserve, so a budget named on a leg from any other
            // source makes the plan invalid.
            if (leg.budget() != null && !SystemAccountId.RESERVE.equals(from)) {
                return LedgerResult.INVALID;
            }
            legs.add(new LedgerPlan.Leg(from, to, leg.amount(), leg.type(), leg.budget(),
                    leg.lockedSpendable()));
        }
        // Opening every account before planning puts new players' starting grants into the
        // balances the legs are checked against. This happens before the checks, so a plan
        // rejected later still leaves those accounts opened.
        for (LedgerPlan.Leg leg : legs) {
            open(leg.from());
            open(leg.to());
        }

        long now = now();
        long day = economyDay(now);
        // next and nextLocked carry the planned state from leg to leg, so each leg sees the
        // earlier ones. A player holding 50 who pays 30 and then 30 again fails on the second leg,
        // because it reads 20 from next.
        Map<AccountId, Long> next = new HashMap<>();
        Map<AccountId, Long> nextLocked = new HashMap<>();
        EnumMap<BudgetKind, Long> drawn = new EnumMap<>(BudgetKind.class);
        for (LedgerPlan.Leg leg : legs) {
            AccountId from = leg.from();
            long source = next.containsKey(from) ? next.get(from) : balanceOf(from);
            // Shortfall is checked before the zero and self-move skip, so even those legs need
            // cover, and a short reserve gets its own result.
            if (leg.amount() > source) {
                return SystemAccountId.RESERVE.equals(from)
                        ? LedgerResult.RESERVE_SHORT : LedgerResult.INSUFFICIENT_FUNDS;
            }
            if (leg.amount() == 0 || from.equals(leg.to())) continue;
            // held is the lock still in force, capped by the planned balance. A lockedSpendable
            // leg may spend locked credits and lowers the lock by the amount. Any other leg may
            // spend only the unlocked part: with a balance of 100 and 60 locked, paying 40 passes
            // and paying 50 returns FUNDS_LOCKED.
            if (from instanceof PlayerAccountId) {
                long held = Math.min(source,
                        nextLocked.containsKey(from) ? nextLocked.get(from) : lockedOf(from));
                if (leg.lockedSpendable()) {
                    nextLocked.put(from, Math.max(0, held - leg.amount()));
                } else if (leg.amount() > source - held) {
                    return LedgerResult.FUNDS_LOCKED;
                }
            }
            // Draws are summed per budget kind across the plan, so two legs of 30 against a kind
            // with 50 left fail on the second, even though each fits alone.
            if (leg.budget() != null) {
                long total = drawn.merge(leg.budget(), leg.amount(), EconomySavedData::saturatingAdd);
                if (total > reserve.remaining(leg.budget(),
                        EconomySavedData::dailyLimit, day)) {
                    return LedgerResult.BUDGET_SPENT;
                }
            }
            AccountId to = leg.to();
            long target = next.containsKey(to) ? next.get(to) : balanceOf(to);
            // Overflow is tested against the planned target balance, which includes earlier legs
            // paid into the same account.
            if (Long.MAX_VALUE - target < leg.amount()) return LedgerResult.OVERFLOW;
            next.put(from, source - leg.amount());
            next.put(to, target + leg.amount());
        }
        // Reached when every leg was zero or moved to itself: the plan is valid and there is
        // nothing to commit.
        if (next.isEmpty()) return LedgerResult.APPLIED;

        // Commit only after the complete planned state is known to be valid.
        balances.putAll(next);
        // A lock planned down to zero is removed rather than stored as 0.
        nextLocked.forEach((account, amount) -> {
            if (amount <= 0) locked.remove(account);
            else locked.put(account, amount);
        });
        // clampLock then caps any remaining lock at the committed balance of every touched
        // account.
        next.keySet().forEach(this::clampLock);
        // Budgets are charged only here, once the plan is certain to commit, so a rejected plan
        // uses no budget.
        drawn.forEach((kind, amount) -> reserve.spend(kind, amount, day));
        // One audit row per moving leg, all stamped with the same time.
        for (LedgerPlan.Leg leg : legs) {
            if (leg.amount() > 0 && !leg.from().equals(leg.to())) {
                append(leg.type(), leg.amount(), leg.from(), leg.to(), now);
            }
        }
        setDirty();
        return LedgerResult.APPLIED;
    }

    /** Would committing {@code amount} more out of the balance break active locks? */
    public synchronized boolean lockBlocks(UUID player, long amount) {
        // True only when the balance alone would cover the amount but the lock stops it. With a
        // balance of 100 and 60 locked, 50 blocks and 30 does not; 150 also does not, because
        // plain insufficient funds is the cause.
        if (player == null || amount <= 0) return false;
        long balance = getBalance(player, NeroEconomyCommon.CREDITS);
        return balance >= amount && balance - locked(player) < amount;
    }

    // -- Reserve-backed money requests ------------------------------------
    // Payments from reserve are drawn against daily budgets; the pro-rata
    // variants share a shortfall across all recipients.

    /** Pays from reserve, recording {@code callOrigin} as the audit origin. */
    public synchronized LedgerResult payFromReserve(BudgetKind kind, AccountId account,
            long amount, TransactionType reason, String callOrigin) {
        String before = origin;
        // Same save-and-restore of origin as apply(plan, callOrigin).
        origin = SiblingRules.validOrigin(callOrigin) ? callOrigin : "";
        try {
            return payFromReserve(kind, account, amount, reason);
        } finally {
            origin = before;
        }
    }

    /** Pays a player a fixed amount from reserve against one daily budget. */
    public synchronized LedgerResult payFromReserve(BudgetKind kind, AccountId account,
            long amount, TransactionType reason) {
        // The recipient is opened first, so a new player's starting grant leaves the reserve
        // before the budgeted payout. Reserve.tryPay then does the work through book, using
        // today's day and dailyLimit for the ceiling.
        AccountId id = canonical(account);
        if (id == null || kind == null || amount < 0) return LedgerResult.INVALID;
        if (EconomyHealth.frozen()) return LedgerResult.FROZEN;
        open(id);
        return reserve.tryPay(book, EconomySavedData::dailyLimit, today(),
                kind, id, amount, reason);
    }

    /** Shares reserve pro rata across recipients under one budget kind. */
    public synchronized Reserve.ProRata payProRata(BudgetKind kind,
            Map<AccountId, Long> amounts, TransactionType reason) {
        // Ids that canonicalise to the same account are merged, negative requests count as zero,
        // and null ids or amounts are dropped. While frozen, the map stays empty and the
        // distribution runs over no recipients.
        Map<AccountId, Long> canonical = new LinkedHashMap<>();
        if (amounts != null && !EconomyHealth.frozen()) {
            amounts.forEach((account, amount) -> {
                AccountId id = canonical(account);
                if (id != null && amount != null) {
                    canonical.merge(id, Math.max(0, amount), EconomySavedData::saturatingAdd);
                }
            });
        }
        // Recipients are opened only after merging, so each starting grant leaves the reserve
        // before the shares are computed.
        canonical.keySet().forEach(this::open);
        return reserve.payProRata(book, EconomySavedData::dailyLimit, today(),
                kind, canonical, reason);
    }

    /** Read-only projection of a pro-rata distribution — changes nothing. */
    public synchronized Reserve.ProRata quoteProRata(BudgetKind kind,
            Map<AccountId, Long> amounts) {
        // The pool is the smaller of the reserve balance and what the budget still allows, and
        // zero while frozen. No account is opened and the ids are not canonicalised, so pending
        // starting grants are not yet taken out of the reserve.
        long available = Math.min(balanceOf(SystemAccountId.RESERVE),
                reserve.remaining(kind, EconomySavedData::dailyLimit, today()));
        return Reserve.shares(amounts, EconomyHealth.frozen() ? 0 : available);
    }

    // -- Reserve treasury operations --------------------------------------

    /** First-start funding so reserve-backed payouts can work. */
    public synchronized long seedReserve(long initial) {
        // The data is marked dirty whatever amount reserve.seed returns.
        long minted = reserve.seed(book, today(), initial);
        setDirty();
        return minted;
    }

    /** Rate-limited refill toward the cap; safe every tick. */
    public synchronized long topUpReserve() {
        return topUpReserve(today());
    }

    /** As {@link #topUpReserve()} for an explicit day; a day at or before the
     *  last mint adds nothing. */
    public synchronized long topUpReserve(long day) {
        // Nothing is minted while frozen or before the reserve has been seeded, and a day at or
        // before the last mint day returns at once.
        if (EconomyHealth.frozen() || !reserve.seeded()) return 0;
        if (day <= reserve.lastMintDay()) return 0;
        long minted = reserve.topUp(book, day, EconomyConfig.RESERVE_DAILY_MINT.get(),
                EconomyConfig.RESERVE_CAP.get());
        setDirty();
        return minted;
    }

    public synchronized long budgetUsed(BudgetKind kind) {
        return reserve.used(kind, today());
    }

    public synchronized long budgetRemaining(BudgetKind kind) {
        return reserve.remaining(kind, EconomySavedData::dailyLimit, today());
    }

    /**
     * Reads each ceiling from config at call time, so a changed setting applies to the next check;
     * UNBUDGETED has no ceiling. As a switch expression without a default, it must cover every
     * BudgetKind.
     */
    public static long dailyLimit(BudgetKind kind) {
        return switch (kind) {
            case NPC -> EconomyConfig.NPC_DAILY_BUDGET.get();
            case EXCHANGE -> EconomyConfig.EXCHANGE_DAILY_BUDGET.get();
            case SIBLING -> EconomyConfig.SIBLING_DAILY_BUDGET.get();
            case SYSTEM_JOB -> EconomyConfig.SYSTEM_JOB_DAILY_PAYOUT_CAP.get();
            case UNBUDGETED -> Long.MAX_VALUE;
            case CREDIT_CHIP -> EconomyConfig.CREDIT_CHIP_DAILY_BUDGET.get();
        };
    }

    /**
     * Adopts the migrated balances as the baseline of circulating supply, then tops
     * escrow up to what the obligations require. Idempotent: the adoption runs once
     * and later calls only top up any shortfall. Returns the credits escrow gained.
     */
    public synchronized long adoptLegacySupply(long obligations) {
        long day = today();
        // Counts every held balance, system accounts included, as minted under MIGRATION, once.
        // The saturating sum stops at Long.MAX_VALUE, and the warning is logged when supply.mint
        // refuses the total.
        if (!supplyTracked) {
            long held = 0;
            for (long balance : balances.values()) held = saturatingAdd(held, balance);
            if (!supply.mint(TransactionType.MIGRATION, held, day)) {
                NeroEconomyCommon.LOGGER.warn(
                        "[NeroEconomy] The existing balances are too large to count; the supply check will report a difference.");
            }
            supplyTracked = true;
            setDirty();
        }
        // The escrow gap comes from EscrowMath and is minted to escrow under MIGRATION, the only
        // reason mintTarget allows to credit escrow.
        long shortfall = EscrowMath.shortfall(obligations,
                balanceOf(SystemAccountId.ESCROW));
        if (shortfall == 0) return 0;
        if (mint(SystemAccountId.ESCROW, shortfall, TransactionType.MIGRATION)) {
            return shortfall;
        }
        NeroEconomyCommon.LOGGER.warn(
                "[NeroEconomy] Escrow from the previous version could not be restored in full; run the economy health command.");
        return 0;
    }

    /**
     * Compares the sum of all balances with supply.net(); an overflowing sum or untracked supply
     * reports unbalanced. mint and burn move both sides together, while transfers and sweeps only
     * move credits between accounts.
     */
    public synchronized boolean supplyBalanced() {
        long total = 0;
        for (long balance : balances.values()) {
            if (Long.MAX_VALUE - total < balance) return false;
            total += balance;
        }
        return supplyTracked && total == supply.net();
    }

    public synchronized SupplyReport supplyReport(long obligations) {
        return supplyReport(obligations, balanceOf(SystemAccountId.EXCHANGE));
    }

    /**
     * circulation counts player accounts only, and houses counts the system accounts flagged as
     * houses; reserve, escrow and exchange are reported on their own. The one-argument form passes
     * the exchange balance as exchangeHeld, so its exchange flag is always true.
     */
    public synchronized SupplyReport supplyReport(long obligations, long exchangeHeld) {
        long circulation = 0;
        long houses = 0;
        for (Map.Entry<AccountId, Long> entry : balances.entrySet()) {
            if (entry.getKey() instanceof PlayerAccountId) {
                circulation = saturatingAdd(circulation, entry.getValue());
            } else if (entry.getKey() instanceof SystemAccountId system && system.isHouse()) {
                houses = saturatingAdd(houses, entry.getValue());
            }
        }
        long day = today();
        EnumMap<BudgetKind, Long> budgets = new EnumMap<>(BudgetKind.class);
        for (BudgetKind kind : BudgetKind.values()) {
            // UNBUDGETED is left out because it has no ceiling to report against.
            if (kind != BudgetKind.UNBUDGETED) budgets.put(kind, reserve.used(kind, day));
        }
        long escrow = balanceOf(SystemAccountId.ESCROW);
        long exchange = balanceOf(SystemAccountId.EXCHANGE);
        return new SupplyReport(circulation,
                balanceOf(SystemAccountId.RESERVE), escrow, exchange, houses,
                supply.mintedToday(day), supply.burnedToday(day),
                supply.mintedTotal(), supply.burnedTotal(),
                supply.mintedByReason(), supply.burnedByReason(), budgets,
                obligations, supplyBalanced(), escrow == obligations,
                exchangeHeld, exchange == exchangeHeld);
    }

    public synchronized boolean reserveSeeded() {
        return reserve.seeded();
    }

    /** All foreign-kind balances, summed by kind. */
    public synchronized Map<String, Long> foreignBalances() {
        // A TreeMap keeps the kinds sorted; balances of one kind are summed with saturation.
        Map<String, Long> out = new TreeMap<>();
        balances.forEach((account, balance) -> {
            if (account instanceof ForeignAccountId) {
                out.merge(account.kind(), balance, EconomySavedData::saturatingAdd);
            }
        });
        return out;
    }

    /**
     * Returns whether anything changed. Clearing both the unvested flag and the lock makes the
     * whole balance spendable.
     */
    public synchronized boolean markVested(UUID player) {
        if (player == null) return false;
        AccountId account = new PlayerAccountId(player);
        // An unopened account is opened first, so its grant is paid and then unlocked here.
        open(account);
        boolean changed = unvested.remove(account);
        changed |= locked.remove(account) != null;
        if (changed) setDirty();
        return changed;
    }

    /**
     * With the vest minutes set to 0 or below, every player has reached it, matching
     * vestingEnabled() being false.
     */
    public static boolean vestingReached(long minutesPlayed) {
        return minutesPlayed >= EconomyConfig.STARTING_BALANCE_VEST_MINUTES.get();
    }

    private static boolean vestingEnabled() {
        return EconomyConfig.STARTING_BALANCE_VEST_MINUTES.get() > 0;
    }

    /** At most {@code limit} entries, newest first; a non-positive request is empty. */
    public synchronized List<TransactionRecord> history(UUID player, int limit) {
        // The limit is also capped by HISTORY_LIMIT_PER_PLAYER: asking for 500 with a cap of 100
        // gives at most 100. Only rows carrying the player's reference match, so rows written
        // while the player was opted out are not found.
        if (player == null || limit <= 0) return List.of();
        return retained(reference(new PlayerAccountId(player))).stream()
                .limit(Math.min(limit, EconomyConfig.HISTORY_LIMIT_PER_PLAYER.get()))
                .toList();
    }

    /**
     * The same rows as history, reduced to type, amount, currency, time and whether the player
     * received the credits; the other party is dropped.
     */
    public synchronized List<SubjectLedgerRow> subjectHistory(UUID player, int limit) {
        if (player == null || limit <= 0) return List.of();
        String ref = reference(new PlayerAccountId(player));
        return retained(ref).stream()
                .limit(Math.min(limit, EconomyConfig.HISTORY_LIMIT_PER_PLAYER.get()))
                .map(row -> new SubjectLedgerRow(row.type(), row.amount(),
                        ref.equals(row.destinationAccount()), row.currency(), row.timestamp()))
                .toList();
    }

    /**
     * Rows older than the retention window are hidden even before purgeExpired removes them. A
     * retention of 0 or less gives a cutoff of Long.MAX_VALUE, which hides every row. Results come
     * newest first.
     */
    private List<TransactionRecord> retained(String ref) {
        int days = EconomyConfig.TRANSACTION_RETENTION_DAYS.get();
        long cutoff = days <= 0 ? Long.MAX_VALUE : now() - days * MILLIS_PER_DAY;
        return transactions.stream()
                .filter(row -> row.timestamp() >= cutoff)
                .filter(row -> ref.equals(row.sourceAccount())
                        || ref.equals(row.destinationAccount()))
                .sorted(Comparator.comparingLong(TransactionRecord::timestamp).reversed())
                .toList();
    }

    public synchronized boolean loggingOptOut(UUID player) {
        return player != null && loggingOptOut.contains(new PlayerAccountId(player));
    }

    public synchronized void setLoggingOptOut(UUID player, boolean optOut) {
        if (player == null) return;
        AccountId account = new PlayerAccountId(player);
        // add and remove report whether the set changed, so a save is requested only on a real
        // change.
        boolean changed = optOut ? loggingOptOut.add(account) : loggingOptOut.remove(account);
        if (changed) setDirty();
    }

    public synchronized boolean handbookGiven(UUID player) {
        return player != null && handbookGiven.contains(new PlayerAccountId(player));
    }

    public synchronized int handbookGivenCount() {
        return handbookGiven.size();
    }

    /**
     * Returns false when the player was already marked, so true means this call made the change.
     */
    public synchronized boolean markHandbookGiven(UUID player) {
        if (player == null || !handbookGiven.add(new PlayerAccountId(player))) return false;
        setDirty();
        return true;
    }

    /** Stable player-owned balance, audit and preference data without other subjects. */
    public synchronized PlayerLedgerExport export(UUID player) {
        // Unlike the other readers, a null player here is an error rather than an empty result.
        if (player == null) throw new IllegalArgumentException("player");
        AccountId account = new PlayerAccountId(player);
        // Uses getBalance, so an unopened player exports the starting balance it would receive.
        long balance = getBalance(account, NeroEconomyCommon.CREDITS);
        String ref = reference(account);
        List<TransactionRecord> rows = retained(ref).stream()
                .map(row -> new TransactionRecord(row.type(), row.amount(),
                        row.currency(), row.timestamp(),
                        redact(row.sourceAccount(), ref),
                        redact(row.destinationAccount(), ref), row.origin()))
                .toList();
        // The stored chip day and count are exported as they are, even when that day has passed.
        ChipCount chips = chipRedemptions.get(account);
        return new PlayerLedgerExport(player, balance, CREDITS_ID,
                loggingOptOut.contains(account), rows, ref,
                chips == null ? 0 : chips.day(),
                chips == null ? 0 : chips.count(),
                lockedOf(account), !unvested.contains(account),
                handbookGiven.contains(account));
    }

    /**
     * Keeps empty references, the player's own reference and system: keys; every other reference
     * becomes COUNTERPARTY.
     */
    private static String redact(String reference, String own) {
        return reference.isEmpty() || reference.equals(own) || reference.startsWith("system:")
                ? reference : COUNTERPARTY;
    }

    /**
     * Claims one redemption slot at the current economy time; releaseChipRedemption gives a slot
     * back.
     */
    public synchronized boolean reserveChipRedemption(UUID player, int dailyLimit) {
        return reserveChipRedemption(player, dailyLimit, now());
    }

    /**
     * A stored count from another day counts as 0, so the first claim of a new day stores a count
     * of 1 for that day. With a daily limit of 3, a fourth claim on one day returns false and
     * changes nothing.
     */
    synchronized boolean reserveChipRedemption(UUID player, int dailyLimit, long now) {
        if (player == null || dailyLimit <= 0) return false;
        AccountId account = new PlayerAccountId(player);
        long day = economyDay(now);
        int used = chipsRedeemed(account, day);
        if (used >= dailyLimit) return false;
        chipRedemptions.put(account, new ChipCount(day, used + 1));
        setDirty();
        return true;
    }

    public synchronized int chipRedemptionsToday(UUID player) {
        return player == null ? 0 : chipsRedeemed(new PlayerAccountId(player), today());
    }

    private int chipsRedeemed(AccountId account, long day) {
        ChipCount current = chipRedemptions.get(account);
        return current != null && current.day() == day ? current.count() : 0;
    }

    /**
     * Lowers the stored count whatever day it belongs to; a count of 1 removes the entry.
     */
    public synchronized void releaseChipRedemption(UUID player) {
        if (player == null) return;
        AccountId account = new PlayerAccountId(player);
        ChipCount current = chipRedemptions.get(account);
        if (current == null) return;
        if (current.count() <= 1) {
            chipRedemptions.remove(account);
        } else {
            chipRedemptions.put(account, new ChipCount(current.day(), current.count() - 1));
        }
        setDirty();
    }

    /**
     * Removes every stored datum for a player, sweeps their balance to reserve and
     * keeps a tombstone of their pseudonymous reference.
     */
    public synchronized void forgetPlayer(UUID player) {
        if (player == null) return;
        AccountId account = new PlayerAccountId(player);
        // The reference is computed before anything is removed and is kept as the tombstone;
        // tombstoned() recomputes it with the same salt.
        String ref = reference(account);
        Long held = balances.remove(account);
        boolean changed = held != null;
        changed |= initialized.remove(account);
        changed |= loggingOptOut.remove(account);
        changed |= handbookGiven.remove(account);
        changed |= chipRedemptions.remove(account) != null;
        changed |= locked.remove(account) != null;
        changed |= unvested.remove(account);
        // Every audit row naming the reference is deleted, including rows where the player was the
        // other party.
        changed |= transactions.removeIf(row -> ref.equals(row.sourceAccount())
                || ref.equals(row.destinationAccount()));
        // The swept balance goes straight into the reserve without a supply change, so the sum of
        // balances still matches the supply net. The ERASURE_SWEEP row has no source, so it does
        // not name the erased player.
        if (held != null && held > 0) {
            balances.merge(SystemAccountId.RESERVE, held, EconomySavedData::saturatingAdd);
            append(TransactionType.ERASURE_SWEEP, held, null, SystemAccountId.RESERVE, now());
        }
        // add returns false when the reference was already tombstoned.
        changed |= erased.add(ref);
        if (changed) setDirty();
    }

    /** Moves up to {@code amount} from escrow to reserve. */
    public synchronized long sweepErasedEscrow(long amount) {
        // Clamped between 0 and the escrow balance: asking for 500 with 200 in escrow moves 200.
        // moveUnchecked makes no balance check, so this clamp is what keeps escrow from going
        // negative.
        long moved = Math.min(Math.max(0, amount), balanceOf(SystemAccountId.ESCROW));
        if (moved > 0) {
            moveUnchecked(SystemAccountId.ESCROW, SystemAccountId.RESERVE, moved,
                    TransactionType.ERASURE_SWEEP);
            setDirty();
        }
        return moved;
    }

    public synchronized long sweepErasedExchange(long amount) {
        // Same clamp as the escrow sweep, applied to the exchange account.
        long moved = Math.min(Math.max(0, amount),
                balanceOf(SystemAccountId.EXCHANGE));
        if (moved > 0) {
            moveUnchecked(SystemAccountId.EXCHANGE, SystemAccountId.RESERVE, moved,
                    TransactionType.ERASURE_SWEEP);
            setDirty();
        }
        return moved;
    }

    /**
     * Drops rows past retention (every row when retention is 0 or less), then lets AuditRetention
     * trim to MAX_TRANSACTION_RECORDS with its own rule for which rows to keep, then drops chip
     * counts from earlier days. The result and the dirty mark cover changes from all three steps.
     */
    public synchronized boolean purgeExpired(long now) {
        int before = transactions.size();
        int days = EconomyConfig.TRANSACTION_RETENTION_DAYS.get();
        long cutoff = days <= 0 ? Long.MAX_VALUE : now - days * MILLIS_PER_DAY;
        transactions.removeIf(row -> row.timestamp() < cutoff);
        int max = EconomyConfig.MAX_TRANSACTION_RECORDS.get();
        AuditRetention.trim(transactions, max,
                row -> AuditRetention.kept(row.type(), row.amount()));
        long today = economyDay(now);
        boolean changed = chipRedemptions.values().removeIf(row -> row.day() < today);
        changed |= before != transactions.size();
        if (changed) setDirty();
        return changed;
    }

    @Override
    public synchronized boolean isEmpty() {
        // Overrides EconomySection; true only when none of these collections hold data and the
        // clock has no offset.
        return balances.isEmpty() && initialized.isEmpty() && loggingOptOut.isEmpty()
                && handbookGiven.isEmpty()
                && erased.isEmpty() && transactions.isEmpty() && chipRedemptions.isEmpty()
                && clock.offsetMillis() == 0;
    }

    /**
     * Non-player accounts and accounts already in initialized return at once. The grant goes only
     * to an account with no earlier balance entry and no tombstone, and never exceeds the reserve:
     * a starting balance of 100 with 30 in reserve grants 30. With vesting on, the whole grant is
     * locked and the player flagged unvested until markVested. Marking dirty even without a grant
     * persists the initialized membership.
     */
    private void open(AccountId account) {
        if (!(account instanceof PlayerAccountId) || !initialized.add(account)) return;
        boolean fresh = balances.putIfAbsent(account, 0L) == null;
        long wanted = fresh && !tombstoned(account) ? EconomyConfig.STARTING_BALANCE.get() : 0;
        long grant = Math.min(wanted, balanceOf(SystemAccountId.RESERVE));
        if (grant > 0) {
            moveUnchecked(SystemAccountId.RESERVE, account, grant,
                    TransactionType.STARTING_BALANCE);
            if (vestingEnabled()) {
                locked.put(account, grant);
                unvested.add(account);
            }
        }
        setDirty();
    }

    /**
     * Makes no balance or overflow check, so callers must cap the amount first. Zero, negative and
     * self moves are ignored, and the source's lock is clamped to its new balance.
     */
    private void moveUnchecked(AccountId from, AccountId to, long amount, TransactionType type) {
        if (amount <= 0 || from.equals(to)) return;
        balances.put(from, balanceOf(from) - amount);
        balances.put(to, balanceOf(to) + amount);
        clampLock(from);
        append(type, amount, from, to, now());
        setDirty();
    }

    private long balanceOf(AccountId account) {
        return balances.getOrDefault(account, 0L);
    }

    /**
     * Caps the stored lock at the balance on read; clampLock keeps the stored value in line after
     * writes.
     */
    private long lockedOf(AccountId account) {
        Long held = locked.get(account);
        return held == null ? 0 : Math.min(held, balanceOf(account));
    }

    private void clampLock(AccountId account) {
        Long held = locked.get(account);
        if (held == null) return;
        long capped = Math.min(held, balanceOf(account));
        // A lock that would be zero or less is removed, so locked never stores empty entries.
        if (capped <= 0) locked.remove(account);
        else if (capped != held) locked.put(account, capped);
    }

    private boolean tombstoned(AccountId account) {
        // Skips hashing when nothing has been erased.
        return !erased.isEmpty() && erased.contains(reference(account));
    }

    private static boolean creditsOnly(Currency currency) {
        return currency != null && NeroEconomyCommon.CREDITS.equals(currency);
    }

    /**
     * The three known id types pass through unchanged. Any other AccountId is re-parsed from its
     * kind and value, and a result that comes out foreign is rejected as null.
     */
    private static AccountId canonical(AccountId account) {
        if (account == null) return null;
        if (account instanceof PlayerAccountId || account instanceof SystemAccountId
                || account instanceof ForeignAccountId) {
            return account;
        }
        AccountId parsed = parseAccount(account.kind(), account.value());
        return parsed instanceof ForeignAccountId ? null : parsed;
    }

    /**
     * Caps at Long.MAX_VALUE instead of wrapping: Long.MAX_VALUE - 1 plus 5 gives Long.MAX_VALUE.
     */
    private static long saturatingAdd(long left, long right) {
        return Long.MAX_VALUE - left < right ? Long.MAX_VALUE : left + right;
    }

    /**
     * Nothing is recorded for a zero amount, or when the record cap or retention is configured to
     * 0. Each row takes the current origin and pseudonyms. The purge waits until the list is
     * PURGE_SLACK rows past the cap, so the list can briefly exceed MAX_TRANSACTION_RECORDS.
     */
    private void append(TransactionType type, long amount, AccountId source,
            AccountId target, long now) {
        int max = EconomyConfig.MAX_TRANSACTION_RECORDS.get();
        if (amount == 0 || max == 0 || EconomyConfig.TRANSACTION_RETENTION_DAYS.get() == 0) return;
        transactions.add(new TransactionRecord(type, amount, CREDITS_ID, now,
                pseudonym(source), pseudonym(target), origin));
        if (transactions.size() > max + PURGE_SLACK) purgeExpired(now);
    }

    /**
     * System and foreign accounts are logged by stable key; players by salted reference, or as an
     * empty string while opted out.
     */
    private String pseudonym(AccountId account) {
        if (account == null) return "";
        if (account instanceof SystemAccountId || account instanceof ForeignAccountId) {
            return account.stableKey();
        }
        return loggingOptOut.contains(account) ? "" : reference(account);
    }

    /**
     * A salted SHA-256 of the stable key, keeping the first 12 bytes as 24 hex characters. The
     * same salt and account always give the same reference, which history, erasure and tombstones
     * all match on.
     */
    private String reference(AccountId account) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((pseudonymSalt + ":" + account.stableKey())
                    .getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash, 0, 12);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    /**
     * Replaces the wall clock shared by every instance; null puts the system clock back.
     */
    static void wallClockForTest(LongSupplier clock) {
        wallClock = clock == null ? System::currentTimeMillis : clock;
    }

    /**
     * Appends the record as given, without append's checks, pseudonyms or purge.
     */
    void importRecord(TransactionRecord record) {
        transactions.add(record);
    }

    void pruneForTest(long now) {
        purgeExpired(now);
    }

    int transactionCount() {
        return transactions.size();
    }

    boolean tombstoned(UUID player) {
        return tombstoned(new PlayerAccountId(player));
    }

    EconomyClock clockForTest() {
        return clock;
    }

    int chipRedemptionsForTest(UUID player) {
        ChipCount row = chipRedemptions.get(new PlayerAccountId(player));
        return row == null ? 0 : row.count();
    }

    Supply supplyForTest() {
        return supply;
    }

    Reserve reserveForTest() {
        return reserve;
    }

    List<TransactionRecord> rowsForTest() {
        return List.copyOf(transactions);
    }

    /**
     * The saturating sum stops at Long.MAX_VALUE instead of wrapping.
     */
    long totalBalancesForTest() {
        long total = 0;
        for (long balance : balances.values()) total = saturatingAdd(total, balance);
        return total;
    }

    /**
     * A missing account_kind defaults to player and a missing currency to credits; the account
     * value is stored under the key player for every kind.
     */
    private record BalanceRow(String accountKind, String account, String currency, long balance) {
        static final Codec<BalanceRow> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.optionalFieldOf("account_kind", "player").forGetter(BalanceRow::accountKind),
                Codec.STRING.fieldOf("player").forGetter(BalanceRow::account),
                Codec.STRING.optionalFieldOf("currency", CREDITS_ID).forGetter(BalanceRow::currency),
                Codec.LONG.fieldOf("balance").forGetter(BalanceRow::balance)).apply(instance, BalanceRow::new));
    }

    /**
     * The type is stored by enum name; fromData skips rows whose name no longer matches a
     * TransactionType.
     */
    private record AuditRow(String type, long amount, String currency, long timestamp,
            String source, String destination, String origin) {
        static final Codec<AuditRow> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("type").forGetter(AuditRow::type),
                Codec.LONG.fieldOf("amount").forGetter(AuditRow::amount),
                Codec.STRING.fieldOf("currency").forGetter(AuditRow::currency),
                Codec.LONG.fieldOf("timestamp").forGetter(AuditRow::timestamp),
                Codec.STRING.optionalFieldOf("source", "").forGetter(AuditRow::source),
                Codec.STRING.optionalFieldOf("destination", "").forGetter(AuditRow::destination),
                Codec.STRING.optionalFieldOf("origin", "").forGetter(AuditRow::origin))
                .apply(instance, AuditRow::new));
    }

    private record ChipRow(String account, long day, int count) {
        static final Codec<ChipRow> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("account").forGetter(ChipRow::account),
                Codec.LONG.fieldOf("day").forGetter(ChipRow::day),
                Codec.INT.fieldOf("count").forGetter(ChipRow::count)).apply(instance, ChipRow::new));
    }

    private record LockRow(String account, long amount) {
        static final Codec<LockRow> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("account").forGetter(LockRow::account),
                Codec.LONG.fieldOf("amount").forGetter(LockRow::amount)).apply(instance, LockRow::new));
    }

    /**
     * Maps an enum name to an amount; countRows writes only positive amounts.
     */
    private record CountRow(String name, long amount) {
        static final Codec<CountRow> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("name").forGetter(CountRow::name),
                Codec.LONG.fieldOf("amount").forGetter(CountRow::amount)).apply(instance, CountRow::new));
    }

    /**
     * Totals by reason, plus the per-day counters and the day they belong to.
     */
    private record SupplyRows(List<CountRow> minted, List<CountRow> burned, long day,
            List<CountRow> mintedToday, List<CountRow> burnedToday) {
        static final Codec<SupplyRows> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                CountRow.CODEC.listOf().optionalFieldOf("minted", List.of()).forGetter(SupplyRows::minted),
                CountRow.CODEC.listOf().optionalFieldOf("burned", List.of()).forGetter(SupplyRows::burned),
                Codec.LONG.optionalFieldOf("day", 0L).forGetter(SupplyRows::day),
                CountRow.CODEC.listOf().optionalFieldOf("minted_today", List.of())
                        .forGetter(SupplyRows::mintedToday),
                CountRow.CODEC.listOf().optionalFieldOf("burned_today", List.of())
                        .forGetter(SupplyRows::burnedToday)).apply(instance, SupplyRows::new));
    }

    /**
     * Every field is optional, so a save without reserve state loads as unseeded with day 0 and no
     * budget used.
     */
    private record ReserveRows(boolean seeded, long lastMintDay, long budgetDay,
            List<CountRow> budgetUsed) {
        static final Codec<ReserveRows> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.BOOL.optionalFieldOf("seeded", false).forGetter(ReserveRows::seeded),
                Codec.LONG.optionalFieldOf("last_mint_day", 0L).forGetter(ReserveRows::lastMintDay),
                Codec.LONG.optionalFieldOf("budget_day", 0L).forGetter(ReserveRows::budgetDay),
                CountRow.CODEC.listOf().optionalFieldOf("budget_used", List.of())
                        .forGetter(ReserveRows::budgetUsed)).apply(instance, ReserveRows::new));
    }

    /**
     * The field order in group must match the parameter order of fromData. Every field is
     * optional, so a save missing any of them still loads with empty or default values. supply is
     * written only while supplyTracked, so its absence on load marks supply as untracked.
     */
    private static Codec<EconomySavedData> codec() {
        return RecordCodecBuilder.create(instance -> instance.group(
                BalanceRow.CODEC.listOf().optionalFieldOf("balances", List.of())
                        .forGetter(EconomySavedData::balanceRows),
                Codec.STRING.listOf().optionalFieldOf("initialized", List.of())
                        .forGetter(EconomySavedData::initializedRows),
                Codec.STRING.listOf().optionalFieldOf("logging_opt_out", List.of())
                        .forGetter(EconomySavedData::optOutRows),
                AuditRow.CODEC.listOf().optionalFieldOf("transactions", List.of())
                        .forGetter(EconomySavedData::auditRows),
                Codec.STRING.optionalFieldOf("pseudonym_salt", "")
                        .forGetter(data -> data.pseudonymSalt),
                Codec.STRING.listOf().optionalFieldOf("erased", List.of())
                        .forGetter(EconomySavedData::erasedRows),
                Codec.LONG.optionalFieldOf("clock_offset", 0L)
                        .forGetter(data -> data.clock.offsetMillis()),
                Codec.LONG.optionalFieldOf("clock_last_wall", 0L)
                        .forGetter(data -> data.savedWallMillis),
                ChipRow.CODEC.listOf().optionalFieldOf("chip_redemptions", List.of())
                        .forGetter(EconomySavedData::chipRows),
                LockRow.CODEC.listOf().optionalFieldOf("locked", List.of())
                        .forGetter(EconomySavedData::lockRows),
                Codec.STRING.listOf().optionalFieldOf("unvested", List.of())
                        .forGetter(EconomySavedData::unvestedRows),
                SupplyRows.CODEC.optionalFieldOf("supply").forGetter(EconomySavedData::supplyRows),
                ReserveRows.CODEC.optionalFieldOf("reserve").forGetter(EconomySavedData::reserveRows),
                Codec.STRING.listOf().optionalFieldOf("handbook_given", List.of())
                        .forGetter(EconomySavedData::handbookRows))
                .apply(instance, EconomySavedData::fromData));
    }

    /**
     * Kind and value are written separately to match BalanceRow's fields, and the currency is
     * always credits.
     */
    private List<BalanceRow> balanceRows() {
        return balances.entrySet().stream()
                .map(entry -> new BalanceRow(entry.getKey().kind(), entry.getKey().value(),
                        CREDITS_ID, entry.getValue()))
                .toList();
    }
    /**
     * Sets are saved by stable key; parseStableAccount reads them back.
     */
    private List<String> initializedRows() { return initialized.stream().map(AccountId::stableKey).toList(); }
    private List<String> optOutRows() { return loggingOptOut.stream().map(AccountId::stableKey).toList(); }
    private List<String> handbookRows() { return handbookGiven.stream().map(AccountId::stableKey).toList(); }
    private List<String> erasedRows() { return List.copyOf(erased); }
    private List<String> unvestedRows() { return unvested.stream().map(AccountId::stableKey).toList(); }
    private List<ChipRow> chipRows() {
        return chipRedemptions.entrySet().stream()
                .map(entry -> new ChipRow(entry.getKey().stableKey(),
                        entry.getValue().day(), entry.getValue().count()))
                .toList();
    }
    private List<LockRow> lockRows() {
        return locked.entrySet().stream()
                .map(entry -> new LockRow(entry.getKey().stableKey(), entry.getValue()))
                .toList();
    }
    private List<AuditRow> auditRows() {
        return transactions.stream()
                .map(row -> new AuditRow(row.type().name(), row.amount(),
                        row.currency(), row.timestamp(), row.sourceAccount(),
                        row.destinationAccount(), row.origin()))
                .toList();
    }
    /**
     * Left out while untracked, so a reload keeps supplyTracked false and adoptLegacySupply still
     * counts the balances.
     */
    private Optional<SupplyRows> supplyRows() {
        if (!supplyTracked) return Optional.empty();
        return Optional.of(new SupplyRows(
                countRows(supply.mintedByReason()), countRows(supply.burnedByReason()),
                supply.day(), countRows(supply.mintedTodayByReason()),
                countRows(supply.burnedTodayByReason())));
    }
    private Optional<ReserveRows> reserveRows() {
        return Optional.of(new ReserveRows(reserve.seeded(), reserve.lastMintDay(),
                reserve.budgetDay(), countRows(reserve.usedByKind())));
    }

    /**
     * Zero amounts are omitted and come back as absent on restore.
     */
    private static <E extends Enum<E>> List<CountRow> countRows(Map<E, Long> values) {
        return values.entrySet().stream()
                .filter(entry -> entry.getValue() > 0)
                .map(entry -> new CountRow(entry.getKey().name(), entry.getValue()))
                .toList();
    }

    /**
     * Rebuilds the ledger from saved rows and filters as it goes. It drops negative or non-credit
     * balances, unparseable ids, non-player ids in the player sets, chip counts and locks that are
     * not positive, and audit rows with a negative amount or an unknown type. It ends with
     * purgeExpired at the loaded clock's current time, so rows already past retention at load are
     * removed.
     */
    private static EconomySavedData fromData(List<BalanceRow> balances, List<String> initialized,
            List<String> optOut, List<AuditRow> transactions, String salt,
            List<String> erased, long clockOffset, long clockLastWall, List<ChipRow> chips,
            List<LockRow> locks, List<String> unvested, Optional<SupplyRows> supplyRows,
            Optional<ReserveRows> reserveRows, List<String> handbook) {
        EconomySavedData data = new EconomySavedData();
        // A blank saved salt keeps the random salt made by the constructor.
        if (!salt.isBlank()) data.pseudonymSalt = salt;
        data.clock = new EconomyClock(clockOffset, clockLastWall);
        // A negative saved wall reading is treated as 0 for the save interval check.
        data.savedWallMillis = Math.max(0, clockLastWall);
        for (ChipRow row : chips) {
            AccountId account = parseStableAccount(row.account());
            if (account instanceof PlayerAccountId && row.count() > 0) {
                data.chipRedemptions.put(account, new ChipCount(row.day(), row.count()));
            }
        }
        erased.stream()
                .filter(value -> !value.isBlank())
                .forEach(data.erased::add);
        for (BalanceRow row : balances) {
            AccountId account = parseAccount(row.accountKind(), row.account());
            if (account != null && row.balance() >= 0 && row.currency().equals(CREDITS_ID)) {
                data.balances.put(account, row.balance());
            }
        }
        initialized.stream()
                .map(EconomySavedData::parseStableAccount)
                .filter(PlayerAccountId.class::isInstance)
                .forEach(data.initialized::add);
        optOut.stream()
                .map(EconomySavedData::parseStableAccount)
                .filter(PlayerAccountId.class::isInstance)
                .forEach(data.loggingOptOut::add);
        handbook.stream()
                .map(EconomySavedData::parseStableAccount)
                .filter(PlayerAccountId.class::isInstance)
                .forEach(data.handbookGiven::add);
        for (LockRow row : locks) {
            AccountId account = parseStableAccount(row.account());
            if (account instanceof PlayerAccountId && row.amount() > 0) {
                data.locked.put(account, row.amount());
            }
        }
        unvested.stream()
                .map(EconomySavedData::parseStableAccount)
                .filter(PlayerAccountId.class::isInstance)
                .forEach(data.unvested::add);
        // An origin that SiblingRules rejects is loaded as empty, matching how apply records
        // origins.
        for (AuditRow row : transactions) {
            try {
                TransactionType type = TransactionType.valueOf(row.type());
                if (row.amount() >= 0) {
                    data.transactions.add(new TransactionRecord(type, row.amount(), row.currency(),
                            row.timestamp(), row.source(), row.destination(),
                            SiblingRules.validOrigin(row.origin()) ? row.origin() : ""));
                }
            } catch (IllegalArgumentException ignored) {
                // Rows with an unknown transaction type are skipped.
            }
        }
        // The presence of the supply block alone decides whether supply counts as tracked.
        data.supplyTracked = supplyRows.isPresent();
        supplyRows.ifPresent(rows -> {
            // The first flag chooses minted or burned, and the second chooses today's counters
            // over the totals; an unknown reason name reaches restore as null from reason().
            rows.minted().forEach(countRow -> data.supply.restore(true, false,
                    reason(countRow.name()), countRow.amount()));
            rows.burned().forEach(countRow -> data.supply.restore(false, false,
                    reason(countRow.name()), countRow.amount()));
            rows.mintedToday().forEach(countRow -> data.supply.restore(true, true,
                    reason(countRow.name()), countRow.amount()));
            rows.burnedToday().forEach(countRow -> data.supply.restore(false, true,
                    reason(countRow.name()), countRow.amount()));
            // The day is restored after the counters it belongs to.
            data.supply.restoreDay(rows.day());
        });
        reserveRows.ifPresent(rows -> {
            EnumMap<BudgetKind, Long> used = new EnumMap<>(BudgetKind.class);
            for (CountRow countRow : rows.budgetUsed()) {
                try {
                    used.put(BudgetKind.valueOf(countRow.name()), countRow.amount());
                } catch (IllegalArgumentException ignored) {
                    // Unknown budget kinds are skipped.
                }
            }
            data.reserve.restore(rows.seeded(), rows.lastMintDay(), rows.budgetDay(), used);
        });
        // Uses now(), which may itself mark the data dirty, and any rows purged here mark it dirty
        // as well.
        data.purgeExpired(data.now());
        return data;
    }

    /**
     * Returns null for a name that is not a TransactionType.
     */
    private static TransactionType reason(String name) {
        try {
            return TransactionType.valueOf(name);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    /**
     * Splits at the first colon, so "a:b:c" gives kind "a" and value "b:c". A value with no colon,
     * or one starting with a colon, is read as a player UUID.
     */
    private static AccountId parseStableAccount(String value) {
        int separator = value.indexOf(':');
        return separator < 1 ? parseAccount("player", value)
                : parseAccount(value.substring(0, separator), value.substring(separator + 1));
    }

    /**
     * The system and player kinds are parsed here, and a malformed player UUID gives null. Any
     * other kind goes to ForeignAccountId.parse.
     */
    private static AccountId parseAccount(String kind, String value) {
        if (kind == null || value == null) return null;
        if ("system".equals(kind)) return SystemAccountId.parse(value);
        if ("player".equals(kind)) {
            try {
                return new PlayerAccountId(UUID.fromString(value));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        return ForeignAccountId.parse(kind, value);
    }
}

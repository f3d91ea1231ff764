/*
 * Holds one player's state on the admin tab of the hub: the chosen view, the last reload check,
 * the typed player lookup and the last result. It turns that state into pages through AdminPages.
 * build reads live data from EconomyStore, the registries and the simulation on every call.
 * signature hashes that state together with a coarse tick clock, so a caller can tell when a
 * rebuild is due. Each action first passes allowed, then calls AdminOps and bumps revision. The
 * player operations need target to run first, because later row actions must name the id it
 * resolved.
 */
package za.co.weldedor.neroeconomy.hub;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroeconomy.admin.AdminOps;
import za.co.weldedor.neroeconomy.api.ExchangeApi;
import za.co.weldedor.neroeconomy.commodity.CommodityData;
import za.co.weldedor.neroeconomy.commodity.CommodityDefinition;
import za.co.weldedor.neroeconomy.commodity.CommodityRegistry;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.economy.BudgetKind;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomySavedData;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.economy.KnownAccounts;
import za.co.weldedor.neroeconomy.economy.SupplyReport;
import za.co.weldedor.neroeconomy.economy.TransactionType;
import za.co.weldedor.neroeconomy.exchange.StockState;
import za.co.weldedor.neroeconomy.house.HouseData;
import za.co.weldedor.neroeconomy.house.HouseDefinition;
import za.co.weldedor.neroeconomy.house.HouseRegistry;
import za.co.weldedor.neroeconomy.house.HouseSection;
import za.co.weldedor.neroeconomy.simulation.Simulation;

/** The admin tab: state and real actions. */
final class HubAdmin {

    /**
     * Source of the server, the permission set and the chat channel for every method here.
     */
    private final ServerPlayer player;

    private HubAction.AdminView view = HubAction.AdminView.SUPPLY;
    /**
     * Outcome of the last reloadCheck call. It stays NONE until that call runs and is drawn only
     * on the CHECK view.
     */
    private AdminPages.Check check = AdminPages.Check.NONE;
    /**
     * The trimmed lookup text. It is kept only while a target resolved and is cleared to empty on
     * a failed lookup or an erase.
     */
    private String typed = "";
    /**
     * The id resolved by target, or null. Row actions act only when their row id equals this
     * value.
     */
    private UUID target;
    /**
     * True only when KnownAccounts resolved the input. credits refuses to act unless this is true.
     */
    private boolean known;
    /**
     * A random id drawn for each successful lookup and handed to the player page. It is null
     * whenever target is null.
     */
    private UUID rowId;
    /**
     * Translation key and number from the last player operation, shown on the PLAYER view.
     */
    private String result = "";
    private long amount;
    /** Bumped on any admin action so the BUILD poll repaints feedback. */
    private int revision;

    HubAdmin(ServerPlayer player) {
        this.player = player;
    }

    private MinecraftServer server() {
        return player.level().getServer();
    }

    /**
     * The permission check reads the player's current permissions on every call, so a change in
     * rank takes effect on the next click.
     */
    private boolean admin() {
        return Commands.LEVEL_ADMINS.check(player.permissions());
    }

    /**
     * The config value is read each time, so turning the switch changes behaviour without
     * rebuilding this object.
     */
    private static boolean mutations() {
        return EconomyConfig.ADMIN_MUTATIONS_ENABLED.get();
    }

    private void say(String key, Object... args) {
        player.sendSystemMessage(Component.translatable(key, args));
    }

    /**
     * Gate an admin action. Viewing is gated by the permission alone; a server
     * whose {@code admin_mutations_enabled} was turned off sees a denial,
     * never a button that silently does nothing.
     */
    private boolean allowed(boolean mutation) {
        if (!admin()) {
            return false;
        }
        // The denial is sent only for changing actions. A player without permission gets false
        // with no message.
        if (mutation && !mutations()) {
            say("gui.neroeconomy.hub.admin.mutations_off");
            return false;
        }
        return true;
    }

    /**
     * Every player operation reports through here, so each one bumps revision and changes the next
     * signature.
     */
    private void result(String key, long number) {
        result = key;
        amount = number;
        revision++;
    }

    /**
     * Built fresh for each page from the config switch, the market-closed flag and the freeze
     * flag.
     */
    private AdminPages.State state() {
        return new AdminPages.State(mutations(),
                EconomyStore.get(server()).marketClosed(),
                EconomyHealth.frozen());
    }

    /**
     * A player without permission gets the coming-soon placeholder instead of any admin data. Only
     * the paged views use page.
     */
    HubPages.Built build(int page) {
        if (!admin()) {
            return HubPages.comingSoon(HubTab.ADMIN);
        }
        AdminPages.State state = state();
        return switch (view) {
            case SUPPLY -> AdminPages.supply(supply(), state, page);
            case SIM -> AdminPages.sim(sim(), state);
            case COMMODITIES -> AdminPages.commodities(commodities(), state, page);
            case STOCKS -> AdminPages.stocks(stocks(), state, page);
            case HOUSES -> AdminPages.houses(houses(), state, page);
            case CHECK -> AdminPages.check(check, state, page);
            case HEALTH -> AdminPages.health(health(), state);
            case PLAYER -> AdminPages.player(new AdminPages.Player(
                    typed, rowId, target, known, result, amount), state);
        };
    }

    /**
     * Live economic state plus a slow clock: supply, freeze, the health card
     * and admin counts all change without a click.
     */
    long signature() {
        // The tick count is divided by 100, so the clock part changes once every 100 server ticks.
        // Ticks 0 to 99 hash as 0 and tick 100 hashes as 1, which repaints live numbers that no
        // click touches.
        return Objects.hash(view, revision, EconomyHealth.frozen(),
                EconomyStore.get(server()).marketClosed(), mutations(),
                server().getTickCount() / 100);
    }

    private AdminPages.Supply supply() {
        EconomyStore store = EconomyStore.get(server());
        SupplyReport report = store.supplyReport();
        List<AdminPages.Budget> budgets = new ArrayList<>();
        // Each budget kind is matched against AdminPages.BUDGETS by its lower-case name. A kind
        // missing from that set is left out, and a kind with no usage today shows 0.
        for (BudgetKind kind : BudgetKind.values()) {
            String key = kind.name().toLowerCase(Locale.ROOT);
            if (AdminPages.BUDGETS.contains(key)) {
                budgets.add(new AdminPages.Budget(key,
                        report.budgetUsedToday().getOrDefault(kind, 0L),
                        EconomySavedData.dailyLimit(kind)));
            }
        }
        List<AdminPages.Reason> reasons = new ArrayList<>();
        for (TransactionType type : TransactionType.values()) {
            long minted = report.mintedByReason().getOrDefault(type, 0L);
            long burned = report.burnedByReason().getOrDefault(type, 0L);
            // Only transaction types that minted or burned something get a row, so types that
            // never ran stay off the page.
            if (minted != 0L || burned != 0L) {
                reasons.add(new AdminPages.Reason(
                        "command.neroeconomy.transaction_type."
                                + type.name().toLowerCase(Locale.ROOT), minted, burned));
            }
        }
        return new AdminPages.Supply(report.circulation(), report.reserve(),
                report.escrow(), report.exchange(), report.houses(),
                report.obligations(), report.exchangeHeld(),
                report.mintedToday(), report.burnedToday(),
                report.mintedAllTime(), report.burnedAllTime(),
                report.supplyBalanced(), report.escrowBalanced(),
                report.exchangeBalanced(), budgets, reasons);
    }

    private AdminPages.Sim sim() {
        Simulation.Status status = Simulation.status(server());
        List<AdminPages.ActionCount> counts = new ArrayList<>();
        for (var entry : EconomyStore.get(server()).admin().counts().entrySet()) {
            counts.add(new AdminPages.ActionCount(entry.getKey().key(), entry.getValue()));
        }
        return new AdminPages.Sim(status.stepMillis(), status.lastStep(),
                status.behind(), status.fast(), status.autonomous(),
                status.catchingUp(), counts);
    }

    /** Every pricing dial the service owns, with movement read from the data. */
    private List<AdminPages.Commodity> commodities() {
        CommodityRegistry registry = CommodityData.forServer(server());
        HouseSection houses = EconomyStore.get(server()).houses();
        // These are commodity keys the house section has marked as drift buy-off. They are merged
        // with the registry's buy-off set further down.
        Set<String> drifted = houses.driftBuyOff();
        List<AdminPages.Commodity> out = new ArrayList<>();
        for (CommodityDefinition commodity : registry.commodities()) {
            String key = commodity.key();
            List<String> items = registry.itemsOf(key);
            // An item tag is not an item id and must never reach the item-icon
            // renderer.
            String icon = !commodity.tag() ? commodity.target()
                    : items.isEmpty() ? "minecraft:name_tag" : items.get(0);
            Optional<HouseSection.Quote> quote = houses.quote(key);
            // The house quote's reference is used when a quote exists. Otherwise the definition's
            // reference price is scaled by 1000, so a reference price of 12 gives 12000.
            long reference = quote.map(HouseSection.Quote::referenceMillis)
                    .orElse(commodity.referencePrice() * 1000L);
            out.add(new AdminPages.Commodity(key, icon, reference,
                    quote.map(HouseSection.Quote::ask).orElse(0L),
                    quote.map(HouseSection.Quote::bid).orElse(0L),
                    quote.map(HouseSection.Quote::soldToday).orElse(0L),
                    quote.map(HouseSection.Quote::boughtToday).orElse(0L),
                    registry.buyOff().contains(key) || drifted.contains(key),
                    registry.sellOff().contains(key),
                    quote.map(HouseSection.Quote::sells).orElse(commodity.npcSells()),
                    quote.map(HouseSection.Quote::buys).orElse(commodity.npcBuys())));
        }
        return out;
    }

    private List<AdminPages.Stock> stocks() {
        EconomyStore store = EconomyStore.get(server());
        List<AdminPages.Stock> out = new ArrayList<>();
        for (ExchangeApi.StockQuote quote : ExchangeApi.stocks(server())) {
            StockState state = store.exchange().state(quote.id());
            out.add(new AdminPages.Stock(quote.nameKey(), quote.priceCents(),
                    quote.dayChangeBasisPoints(), quote.halted(), quote.delisted(),
                    state == null ? 0L : state.splits()));
        }
        return out;
    }

    private List<AdminPages.House> houses() {
        HouseRegistry registry = HouseData.forServer(server());
        List<AdminPages.House> out = new ArrayList<>();
        for (HouseSection.HouseReport report
                : EconomyStore.get(server()).houses().report(registry)) {
            // A house in the report but not in the registry is shown by its raw id. It is flagged
            // true and gets a working capital of 0.
            HouseDefinition house = registry.get(report.id());
            out.add(new AdminPages.House(
                    house != null ? house.nameKey() : report.id(), house == null,
                    report.capital(), house != null ? house.workingCapital() : 0L,
                    report.paidToday(), report.receivedToday()));
        }
        return out;
    }

    private AdminPages.Health health() {
        EconomyStore store = EconomyStore.get(server());
        SupplyReport report = store.supplyReport();
        return new AdminPages.Health(store.schema(), 1,
                report.supplyBalanced(), report.escrowBalanced(),
                report.exchangeBalanced(), store.sectionsPresent());
    }

    /**
     * Switching views needs the permission only, so a read-only server can still browse every
     * view.
     */
    void view(HubAction.AdminView next) {
        if (!allowed(false)) {
            return;
        }
        this.view = next;
        revision++;
    }

    void simStep(int steps) {
        if (!allowed(true)) {
            return;
        }
        // The message depends on the number of steps that ran: more than zero reports a step, and
        // zero reports the frozen message.
        int ran = AdminOps.simStep(server(), steps);
        say(ran > 0 ? "command.neroeconomy.sim.stepped"
                : "message.neroeconomy.frozen", ran);
        revision++;
    }

    void marketFreeze(boolean closed) {
        if (!allowed(true)) {
            return;
        }
        // A false result means the market was already in the requested state, which gets its own
        // already-open or already-closed message.
        boolean changed = AdminOps.setMarketClosed(server(), closed);
        say(!changed ? (closed ? "command.neroeconomy.market_switch.already_closed"
                        : "command.neroeconomy.market_switch.already_open")
                : (closed ? "command.neroeconomy.market_switch.closed"
                        : "command.neroeconomy.market_switch.opened"));
        revision++;
    }

    /**
     * This needs only the permission. After it runs, the view jumps to CHECK so the outcome is
     * shown at once.
     */
    void reloadCheck() {
        if (!allowed(false)) {
            return;
        }
        check = AdminOps.reloadCheck(server());
        view = HubAction.AdminView.CHECK;
        revision++;
    }

    void acceptFresh() {
        if (!allowed(true)) {
            return;
        }
        // When the call returns false, the not-frozen message is shown.
        say(AdminOps.acceptFreshStart(server())
                ? "command.neroeconomy.health.accepted"
                : "command.neroeconomy.health.not_frozen");
        revision++;
    }

    // ── Player operations ───────────────────────────────────────────────────

    /**
     * Resolve the typed player; export and erase act on the resolved id,
     * never on the typed string.
     */
    void target(String input) {
        if (!allowed(false)) {
            return;
        }
        // Null input is treated as an empty string before it is resolved.
        String trimmed = input == null ? "" : input.trim();
        UUID resolved = KnownAccounts.resolve(server(), trimmed);
        this.known = resolved != null;
        // When KnownAccounts finds nothing, AdminOps.subject gets a second try. A match found that
        // way leaves known false, so credits stays blocked for it.
        this.target = resolved != null ? resolved : AdminOps.subject(server(), trimmed);
        // A failed lookup clears typed and rowId, so the page shows no stale row next to the
        // not-found message.
        this.typed = target == null ? "" : trimmed;
        this.rowId = target == null ? null : UUID.randomUUID();
        result(target == null ? "gui.neroeconomy.hub.admin.player.not_found"
                : (this.known ? "gui.neroeconomy.hub.admin.player.found"
                        : "gui.neroeconomy.hub.admin.player.found_id"), 0L);
    }

    private UUID targetOf(HubPages.RowRef row) {
        // Returns the current target only when the row names exactly that id. A row drawn before a
        // new lookup or an erase therefore resolves to null, and the action does nothing.
        return row == null || row.id() == null || !row.id().equals(target) ? null : target;
    }

    void export(HubPages.RowRef row) {
        UUID subject = targetOf(row);
        // Export and erase pass allowed(false), so they are gated by the permission alone and not
        // by the mutations switch.
        if (!allowed(false) || subject == null) {
            return;
        }
        // A null result from AdminOps.export is reported as export_failed.
        result(AdminOps.export(server(), subject) != null ? "gui.neroeconomy.hub.admin.player.exported"
                : "command.neroeconomy.export_failed", 0L);
    }

    void erase(HubPages.RowRef row) {
        UUID subject = targetOf(row);
        if (!allowed(false) || subject == null) {
            return;
        }
        // After the erase, all lookup state is cleared, so no row built for the erased id can
        // match targetOf again.
        AdminOps.erase(server(), subject);
        this.target = null;
        this.known = false;
        this.typed = "";
        this.rowId = null;
        result("gui.neroeconomy.hub.admin.player.erased", 0L);
    }

    void credits(HubPages.RowRef row, long whole, TransactionType type) {
        UUID subject = targetOf(row);
        // Changing credits needs the mutations switch, a row that matches the target and an
        // account resolved through KnownAccounts.
        if (!allowed(true) || subject == null || !known) {
            return;
        }
        boolean done = AdminOps.credits(server(), subject, whole, type);
        // On success, the message is chosen by transaction type. Any type other than grant or take
        // is reported as a set, and whole is shown as the amount.
        result(!done ? "command.neroeconomy.admin_failed"
                : switch (type) {
                    case ADMIN_GRANT -> "gui.neroeconomy.hub.admin.player.granted";
                    case ADMIN_TAKE -> "gui.neroeconomy.hub.admin.player.taken";
                    default -> "gui.neroeconomy.hub.admin.player.set";
                }, whole);
    }
}

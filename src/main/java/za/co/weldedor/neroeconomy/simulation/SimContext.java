package za.co.weldedor.neroeconomy.simulation;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroeconomy.economy.EconomySavedData;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.exchange.ExchangeSection;
import za.co.weldedor.neroeconomy.goods.GoodsSection;
import za.co.weldedor.neroeconomy.market.MarketSavedData;
import za.co.weldedor.neroeconomy.obligation.ObligationSavedData;
import za.co.weldedor.neroeconomy.vault.VaultSection;

/** Everything a simulation handler may couple to. */
public final class SimContext {
    private final EconomyStore store;
    private final MinecraftServer server;
    /**
     * The same array is shared by every per-handler copy. It is used only to seed random().
     */
    private final byte[] secret;
    private final String handler;
    private final long step;
    private final long stepMillis;
    private final long now;
    private final boolean autonomous;

    /**
     * Package-private, so contexts are built only inside this package.
     */
    SimContext(EconomyStore store, MinecraftServer server, byte[] secret,
               String handler, long step, long stepMillis, long now, boolean autonomous) {
        this.store = store;
        this.server = server;
        this.secret = secret;
        this.handler = handler;
        this.step = step;
        this.stepMillis = stepMillis;
        // now caps deadlineTime(). Example: step 5 at 1,000 ms with now 4,200 gives deadline
        // 4,200, not 5,000.
        this.now = now;
        this.autonomous = autonomous;
    }

    /**
     * Only the handler name differs, so each handler draws from its own random streams.
     */
    SimContext forHandler(String handler) {
        return new SimContext(store, server, secret, handler, step, stepMillis, now, autonomous);
    }

    public EconomyStore store() { return store; }
    /**
     * Sections are fetched from the store on each call, not held here.
     */
    public EconomySavedData ledger() { return store.ledger(); }
    public MarketSavedData market() { return store.market(); }
    public ObligationSavedData obligations() { return store.obligations(); }

    public VaultSection vault() {
        return store.vault();
    }

    public GoodsSection goods() {
        return store.goods();
    }

    public SimulationSection simulation() {
        return store.simulation();
    }

    public ExchangeSection exchange() {
        return store.exchange();
    }

    /** May be null. */
    public MinecraftServer server() { return server; }

    /**
     * For step 0, previousTime() is one step length below zero.
     */
    public long step() { return step; }
    public long stepMillis() { return stepMillis; }

    /** Economy-time end of this step. */
    public long time() { return SimClock.stepTime(step, stepMillis); }

    /** Start of the step; used by handlers deriving an elapsed interval. */
    public long previousTime() { return SimClock.stepTime(step - 1, stepMillis); }

    /** Effective ledger deadline: the step time, but never later than "now". */
    public long deadlineTime() { return Math.min(time(), now); }

    /** Whether non-housekeeping handlers run for this step. */
    public boolean autonomous() { return autonomous; }

    /** Deterministic random stream keyed by world secret, handler, step and requested label. */
    public SimRandom random(String label) { return SimRandom.of(secret, handler, step, label); }
}

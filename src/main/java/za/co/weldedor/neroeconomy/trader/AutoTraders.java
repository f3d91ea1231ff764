package za.co.weldedor.neroeconomy.trader;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.api.AccountId;
import za.co.weldedor.neroeconomy.api.PlayerAccountId;
import za.co.weldedor.neroeconomy.block.AutoTraderBlock;
import za.co.weldedor.neroeconomy.block.AutoTraderBlockEntity;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.goods.GoodsSource;
import za.co.weldedor.neroeconomy.rules.RuleBinder;
import za.co.weldedor.neroeconomy.rules.RuleOutcome;
import za.co.weldedor.neroeconomy.rules.RuleResult;
import za.co.weldedor.neroeconomy.rules.RuleSide;
import za.co.weldedor.neroeconomy.rules.TradeRule;
import za.co.weldedor.neroeconomy.shop.ShopOwnershipState;
import za.co.weldedor.neroeconomy.shop.ShopSweep;
import za.co.weldedor.neroeconomy.trade.Trading;

/**
 * Server-side glue for the Auto-Trader blocks: ownership, the rule front and
 * lifecycle. {@link #BINDER} resolves a player's bound {@code trader:} rules
 * onto the block entity's slots; a trader counts only when its position is
 * ticking, its chunk is loaded and its block entity is not removed.
 */
public final class AutoTraders {
    /** The binding prefix this module's binder answers to. */
    public static final String BINDING_PREFIX = TraderRules.BINDING_PREFIX;

    /** The binder for {@code trader:} rules, gated per owner by {@link #maySupply}. */
    public static final RuleBinder BINDER = TraderRules.binder(keyed -> {
        // Returns null unless the trader is ticking, its chunk is loaded and its block entity is
        // not removed. TraderRules turns null into an unreachable, empty window.
        AutoTraderBlockEntity trader = loaded(keyed);
        return trader == null ? null : trader.slots();
    }, AutoTraders::maySupply);

    private AutoTraders() {
    }

    /**
     * May this owner supply goods right now? An OFFLINE owner passes; an
     * online one is asked {@link GoodsSource#allowed}.
     */
    private static boolean maySupply(UUID owner) {
        MinecraftServer server = server();
        ServerPlayer online = server == null || owner == null ? null
            : server.getPlayerList().getPlayer(owner);
        // With no server, a null owner or an offline owner, supply is allowed. Only an online
        // owner is asked GoodsSource.allowed.
        return online == null || GoodsSource.allowed(online);
    }

    /** A placed trader's store key. */
    public static String location(ServerLevel level, BlockPos pos) {
        return ShopOwnershipState.key(level, pos);
    }

    /** The binding a player's {@code trader:<key>} rules carry. */
    public static String binding(String keyed) {
        return TraderRules.binding(keyed);
    }

    /** The registered owner of the trader at {@code pos}, or {@code null} for an unregistered one. */
    public static UUID owner(ServerLevel level, BlockPos pos) {
        // While frozen, every trader reads as unregistered.
        return level == null || EconomyHealth.frozen() ? null
            : EconomyStore.get(level.getServer()).autoTraders().owner(location(level, pos));
    }

    /**
     * Register or transfer the trader at {@code pos} to {@code who}.
     * @return whether the claim stood.
     */
    public static boolean claim(ServerLevel level, BlockPos pos, UUID who) {
        // Short-circuits, so a frozen economy or missing input never reaches the registry.
        return level != null && who != null && !EconomyHealth.frozen()
            && EconomyStore.get(level.getServer()).autoTraders().claim(location(level, pos), who);
    }

    // -- resolution (the binder's leg) ---------------------------------------

    private static AutoTraderBlockEntity loaded(String keyed) {
        MinecraftServer server = server();
        ShopSweep.Location parsed = ShopSweep.parse(keyed);
        // A malformed key, an unparsable dimension or a missing level all read as "not loaded",
        // never as an error.
        if (server == null || parsed == null) return null;
        Identifier id = Identifier.tryParse(parsed.dimension());
        if (id == null) return null;
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (level == null) return null;
        BlockPos pos = BlockPos.of(parsed.packedPosition());
        // Positions that do not tick blocks are excluded even when their chunk is present.
        if (!level.shouldTickBlocksAt(pos)) return null;
        // Shifting by 4 turns block coordinates into chunk coordinates (16 blocks per chunk).
        // getChunkNow returns null instead of loading, so resolution never forces a chunk load.
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk != null && chunk.getBlockEntity(pos) instanceof AutoTraderBlockEntity trader
            && !trader.isRemoved() ? trader : null;
    }

    // -- surface operations (authority checked here) -------------------------

    /** The one rule {@code who} owns for this trader, or {@code null}. */
    public static TradeRule rule(ServerLevel level, BlockPos pos, UUID who) {
        return level == null || who == null || EconomyHealth.frozen() ? null
            : EconomyStore.get(level.getServer()).rules()
                .boundTo(new PlayerAccountId(who), binding(location(level, pos)));
    }

    /**
     * Bind the trader to the owner's rule — one trader, one rule.
     * Replacement is delete-then-add. {@code owner} must be the trader's
     * owner, and each {@code requestId} is honoured only once.
     */
    public static RuleOutcome apply(ServerPlayer owner, AutoTraderBlockEntity trader, RuleSide side,
                                    boolean tag, String target, long limitPrice, int perDay,
                                    long total, UUID requestId) {
        // Frozen is checked first, so FROZEN wins over INVALID for a bad request.
        if (EconomyHealth.frozen()) return refused(RuleResult.FROZEN);
        if (owner == null || trader == null || requestId == null
            || !(trader.getLevel() instanceof ServerLevel level)
            || !trader.isOwner(owner.getUUID()))
            return refused(RuleResult.INVALID);
        EconomyStore store = EconomyStore.get(level.getServer());
        // Runs after the ownership test, so a non-owner's request never consumes a request id.
        if (!store.market().rememberRequest(owner.getUUID(), requestId))
            return refused(RuleResult.STALE_REQUEST);
        AccountId account = new PlayerAccountId(owner.getUUID());
        return TraderRules.apply(store, Trading.env(store), account, location(level, trader.getBlockPos()),
            side, tag, target, limitPrice, perDay, total);
    }

    /** Pause/resume the owner's rule at this trader. */
    public static RuleOutcome setPaused(ServerPlayer owner, AutoTraderBlockEntity trader, boolean paused) {
        TradeRule rule = owned(owner, trader);
        // owned() returns null both when frozen and when no rule exists. This check tells the two
        // apart.
        if (rule == null) return refused(EconomyHealth.frozen() ? RuleResult.FROZEN : RuleResult.NOT_FOUND);
        EconomyStore store = EconomyStore.get(owner.level().getServer());
        return store.rules().setPaused(Trading.env(store), rule.owner(), rule.id(), paused);
    }

    /** Delete the owner's rule at this trader. */
    public static RuleOutcome delete(ServerPlayer owner, AutoTraderBlockEntity trader) {
        TradeRule rule = owned(owner, trader);
        if (rule == null) return refused(EconomyHealth.frozen() ? RuleResult.FROZEN : RuleResult.NOT_FOUND);
        EconomyStore store = EconomyStore.get(owner.level().getServer());
        return store.rules().delete(Trading.env(store), rule.owner(), rule.id());
    }

    private static TradeRule owned(ServerPlayer owner, AutoTraderBlockEntity trader) {
        if (owner == null || trader == null || !(trader.getLevel() instanceof ServerLevel level)
            || !trader.isOwner(owner.getUUID()))
            return null;
        return rule(level, trader.getBlockPos(), owner.getUUID());
    }

    private static RuleOutcome refused(RuleResult result) {
        // A refusal carries no rule and zero amounts.
        return new RuleOutcome(result, null, 0, 0, false);
    }

    // -- lifecycle -----------------------------------------------------------

    /** Enqueue every rule bound to this trader, e.g. after a stock change. */
    public static void wake(ServerLevel level, BlockPos pos) {
        if (level == null || EconomyHealth.frozen()) return;
        EconomyStore store = EconomyStore.get(level.getServer());
        // Skips key building and lookup when no rule exists anywhere.
        if (store.rules().size() == 0) return;
        for (TradeRule rule : store.rules().boundTo(binding(location(level, pos))))
            store.rules().enqueue(rule.id());
    }

    /**
     * Release everything bound to this trader — its rules are deleted and
     * its claim is dropped. Does nothing while the economy is frozen.
     */
    public static void removed(ServerLevel level, BlockPos pos) {
        if (level == null || EconomyHealth.frozen()) {
            return;
        }
        EconomyStore store = EconomyStore.get(level.getServer());
        // release deletes rules bound here by any owner, and also drops the claim.
        TraderRules.release(store, Trading.env(store), location(level, pos));
    }

    /**
     * Walk every registered location and release the ones whose loaded
     * chunk holds no Auto-Trader block — bound rules and ownership alike.
     *
     * @return how many registered traders were released.
     */
    public static int sweep(MinecraftServer server) {
        if (server == null || EconomyHealth.frozen()) return 0;
        EconomyStore store = EconomyStore.get(server);
        if (store.autoTraders().isEmpty()) return 0;
        int released = 0;
        // Walks the locations() snapshot, since release removes rows as it goes.
        for (String keyed : store.autoTraders().locations()) {
            ShopSweep.Location parsed = ShopSweep.parse(keyed);
            if (parsed == null) continue;
            Identifier id = Identifier.tryParse(parsed.dimension());
            if (id == null) continue;
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
            if (level == null) continue;
            // Unlike loaded(), there is no ticking check; any loaded chunk counts as evidence. The
            // block state is tested, not the block entity.
            BlockPos pos = BlockPos.of(parsed.packedPosition());
            // getChunkNow never loads the chunk, so the sweep cannot pull unloaded areas into
            // memory.
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            // Positive evidence of absence only: an unloaded chunk is an
            // unknown, never a sweep trigger.
            if (chunk == null || chunk.getBlockState(pos).getBlock() instanceof AutoTraderBlock) continue;
            // Counts only traders where release found a bound rule or a registry row.
            if (TraderRules.release(store, Trading.env(store), keyed)) released++;
        }
        return released;
    }

    private static MinecraftServer server() {
        // A null server makes the resolving callers treat every trader as not loaded.
        return NeroEconomyCommon.CURRENCY_PROVIDER.serverOrNull();
    }

}

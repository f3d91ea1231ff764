package za.co.weldedor.neroeconomy.command;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.block.PlayerShopBlockEntity;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.gallery.GalleryLayout;
import za.co.weldedor.neroeconomy.gallery.GallerySamples;
import za.co.weldedor.neroeconomy.gallery.GallerySandbox;
import za.co.weldedor.neroeconomy.market.MarketSavedData;
import za.co.weldedor.neroeconomy.registry.ModBlocks;

/** Builds the showcase gallery around the operator. */
public final class GalleryBuilder {

    /** Stamped on every label so cleanup tooling can address them safely. */
    public static final String ENTITY_TAG = "neroeconomy_gallery";
    private static final int REFRESH_TICKS = 40; // live tickers refresh every 2 s
    private static final long TICKER_STEP_MILLIS = 4_000; // the sample data advances one step every 4 s
    private static final int LEGACY_MARGIN = 8; // pre-sandbox builds: old clusters sat 24 out
    private static final int LEGACY_TOP = 12;   // …and never rose above this

    private static int refreshCountdown = REFRESH_TICKS;

    private final ServerLevel level;
    private final ServerPlayer operator;
    private final GallerySandbox sandbox;
    private final int ox;
    private final int oy;
    private final int oz;

    /**
     * The origin is fixed to the operator's block position at construction. Every cluster and pad
     * is placed relative to it.
     */
    private GalleryBuilder(ServerPlayer operator, GallerySandbox sandbox) {
        this.level = operator.level();
        this.operator = operator;
        this.sandbox = sandbox;
        BlockPos at = operator.blockPosition();
        this.ox = at.getX();
        this.oy = at.getY();
        this.oz = at.getZ();
    }

    /** Outcome of a build attempt. */
    public enum Built { BUILT, ALREADY_STANDING, FROZEN }

    /**
     * Runs the gallery build (first build only). A frozen economy gets
     * {@link Built#FROZEN} and no edits. Runs once per world:
     * {@link Built#ALREADY_STANDING} leaves the canvas untouched.
     */
    public static Built build(ServerPlayer operator) {
        // A frozen economy returns before the sandbox is read or seeded, so nothing is recorded or
        // placed.
        if (EconomyHealth.frozen()) return Built.FROZEN;
        var sandbox = EconomyStore.get(operator.level().getServer()).gallery();
        if (sandbox.built()) return Built.ALREADY_STANDING;
        // Seeded with the same clock that tick() later subtracts builtAt() from. This happens
        // before any placement, and every place() and label() records into this sandbox.
        sandbox.seed(NeroEconomyCommon.CURRENCY_PROVIDER.now());

        GalleryBuilder builder = new GalleryBuilder(operator, sandbox);
        builder.originalClusters();
        builder.exchangeFloor(GalleryLayout.Cluster.EXCHANGE_FLOOR);
        builder.autoTraderLine(GalleryLayout.Cluster.AUTO_TRADER);
        builder.jobsBoard(GalleryLayout.Cluster.JOBS_BOARD);
        builder.bankVault(GalleryLayout.Cluster.BANK_VAULT);
        builder.directTradeBooth(GalleryLayout.Cluster.DIRECT_TRADE);
        builder.merchantStall(GalleryLayout.Cluster.MERCHANT_STALL);
        builder.auctionPodium(GalleryLayout.Cluster.AUCTION_PODIUM);
        return Built.BUILT;
    }

    // --- palette ---
    private static final BlockState QUARTZ = Blocks.SMOOTH_QUARTZ.defaultBlockState();
    private static final BlockState QUARTZ_PILLAR = Blocks.QUARTZ_PILLAR.defaultBlockState();
    private static final BlockState QUARTZ_CAP = Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState();
    private static final BlockState STONE = Blocks.SMOOTH_STONE.defaultBlockState();
    private static final BlockState ANDESITE = Blocks.POLISHED_ANDESITE.defaultBlockState();
    private static final BlockState DEEPSLATE = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
    private static final BlockState DEEPSLATE_TRIM = Blocks.CHISELED_DEEPSLATE.defaultBlockState();

    /** The original four showcase clusters, 24 blocks out from the operator. */
    private void originalClusters() {
        int r = GalleryLayout.INNER_RADIUS;

        // Bank counter facing +z: terminal between two capped pillars.
        int bz = oz - r;
        pad(ox - 3, bz - 2, ox + 3, bz + 2, oy, QUARTZ);
        fill(ox - 3, oy + 1, bz - 2, ox + 3, oy + 4, bz - 2, DEEPSLATE);
        fill(ox - 2, oy + 1, bz, ox - 2, oy + 2, bz, QUARTZ_PILLAR);
        fill(ox + 2, oy + 1, bz, ox + 2, oy + 2, bz, QUARTZ_PILLAR);
        place(new BlockPos(ox - 2, oy + 3, bz), QUARTZ_CAP);
        place(new BlockPos(ox + 2, oy + 3, bz), QUARTZ_CAP);
        place(new BlockPos(ox, oy + 1, bz), ModBlocks.BANK_TERMINAL.get().defaultBlockState());
        title(new BlockPos(ox, oy + 2, bz), GalleryLayout.Cluster.BANK_TERMINAL);

        // Player-shop row facing -x: stocked diamond, gold and iron shops.
        int px = ox + r;
        pad(px - 2, oz - 4, px + 2, oz + 4, oy, ANDESITE);
        fill(px + 2, oy + 1, oz - 4, px + 2, oy + 4, oz + 4, DEEPSLATE);
        primeShop(new BlockPos(px, oy + 1, oz - 2), new ItemStack(Items.DIAMOND, 12), 180L);
        primeShop(new BlockPos(px, oy + 1, oz), new ItemStack(Items.GOLD_INGOT, 32), 24L);
        primeShop(new BlockPos(px, oy + 1, oz + 2), new ItemStack(Items.IRON_INGOT, 48), 6L);
        place(new BlockPos(px, oy + 1, oz - 4), DEEPSLATE_TRIM);
        place(new BlockPos(px, oy + 1, oz + 4), DEEPSLATE_TRIM);
        title(new BlockPos(px, oy + 2, oz), GalleryLayout.Cluster.PLAYER_SHOP);

        // Trading pit facing -z.
        int tz = oz + r;
        pad(ox - 3, tz - 2, ox + 3, tz + 2, oy, STONE);
        fill(ox - 2, oy + 1, tz - 1, ox + 2, oy + 1, tz + 1, DEEPSLATE);
        fill(ox - 3, oy + 1, tz + 2, ox + 3, oy + 5, tz + 2, DEEPSLATE);
        place(new BlockPos(ox - 1, oy + 2, tz), ModBlocks.TRADING_TERMINAL.get().defaultBlockState());
        place(new BlockPos(ox + 1, oy + 2, tz), ModBlocks.BANK_TERMINAL.get().defaultBlockState());
        place(new BlockPos(ox, oy + 2, tz), DEEPSLATE_TRIM);
        title(new BlockPos(ox, oy + 3, tz), GalleryLayout.Cluster.TRADING_TERMINAL);

        // Market hall facing +x: two boards either side of a trim block.
        int mx = ox - r;
        pad(mx - 2, oz - 3, mx + 2, oz + 3, oy, ANDESITE);
        fill(mx - 2, oy + 1, oz - 3, mx - 2, oy + 5, oz + 3, DEEPSLATE);
        place(new BlockPos(mx, oy + 1, oz - 1), ModBlocks.MARKET_BOARD.get().defaultBlockState());
        place(new BlockPos(mx, oy + 1, oz + 1), ModBlocks.MARKET_BOARD.get().defaultBlockState());
        place(new BlockPos(mx, oy + 1, oz), DEEPSLATE_TRIM);
        title(new BlockPos(mx, oy + 2, oz), GalleryLayout.Cluster.MARKET_BOARD);
    }

    // --- the new clusters ---

    /** Exchange floor: one terminal between two pillars, three live ticker labels above. */
    private void exchangeFloor(GalleryLayout.Cluster c) {
        scaffold(c, QUARTZ, DEEPSLATE);
        place(at(c, 0, 0, 1), facing(ModBlocks.EXCHANGE_TERMINAL.get(), c));
        place(at(c, 0, -2, 1), QUARTZ_PILLAR);
        place(at(c, 0, 2, 1), QUARTZ_PILLAR);
        label(at(c, 0, -2, 2), tickerText(0, 0), "ticker/0");
        label(at(c, 0, 0, 2), tickerText(1, 0), "ticker/1");
        label(at(c, 0, 2, 2), tickerText(2, 0), "ticker/2");
        title(at(c, 1, 0, 4), c);
    }

    /** Auto-trader line: the trader between two chests, with a loop readout. */
    private void autoTraderLine(GalleryLayout.Cluster c) {
        scaffold(c, STONE, DEEPSLATE);
        place(at(c, 0, -2, 1), facing(Blocks.CHEST, c));
        place(at(c, 0, -1, 1), DEEPSLATE_TRIM);
        place(at(c, 0, 0, 1), facing(ModBlocks.AUTO_TRADER.get(), c));
        place(at(c, 0, 1, 1), DEEPSLATE_TRIM);
        place(at(c, 0, 2, 1), facing(Blocks.CHEST, c));
        label(at(c, 0, 0, 2), loopText(GallerySamples.loopAt(0)), "loop");
        title(at(c, 1, 0, 4), c);
    }

    /** Jobs board: two market boards flanking a trim block with a sample job label. */
    private void jobsBoard(GalleryLayout.Cluster c) {
        scaffold(c, ANDESITE, DEEPSLATE);
        place(at(c, 0, -1, 1), facing(ModBlocks.MARKET_BOARD.get(), c));
        place(at(c, 0, 0, 1), DEEPSLATE_TRIM);
        place(at(c, 0, 1, 1), facing(ModBlocks.MARKET_BOARD.get(), c));
        label(at(c, 0, 0, 2), Component.translatable("command.neroeconomy.gallery.label.sample_job"), "title");
        title(at(c, 1, 0, 4), c);
    }

    /** Bank vault: pillar and terminal beside a two-high iron-block vault with its sign. */
    private void bankVault(GalleryLayout.Cluster c) {
        scaffold(c, QUARTZ, DEEPSLATE);
        place(at(c, 0, -2, 1), QUARTZ_PILLAR);
        place(at(c, 0, 0, 1), facing(ModBlocks.BANK_TERMINAL.get(), c));
        place(at(c, 0, 2, 1), Blocks.IRON_BLOCK.defaultBlockState());
        place(at(c, 0, 2, 2), Blocks.IRON_BLOCK.defaultBlockState());
        label(at(c, 0, 2, 3), Component.translatable("command.neroeconomy.gallery.label.vault_sign"), "title");
        title(at(c, 1, 0, 4), c);
    }

    /** Direct trade booth: trading terminals flanking a trim block with a sign label. */
    private void directTradeBooth(GalleryLayout.Cluster c) {
        scaffold(c, ANDESITE, DEEPSLATE);
        place(at(c, 0, -1, 1), facing(ModBlocks.TRADING_TERMINAL.get(), c));
        place(at(c, 0, 0, 1), DEEPSLATE_TRIM);
        place(at(c, 0, 1, 1), facing(ModBlocks.TRADING_TERMINAL.get(), c));
        label(at(c, 0, 0, 2), Component.translatable("command.neroeconomy.gallery.label.booth_sign"), "title");
        title(at(c, 1, 0, 4), c);
    }

    /** Merchant stall: the stall between two barrels. */
    private void merchantStall(GalleryLayout.Cluster c) {
        scaffold(c, STONE, DEEPSLATE);
        place(at(c, 0, -2, 1), Blocks.BARREL.defaultBlockState());
        place(at(c, 0, 0, 1), facing(ModBlocks.MERCHANT_STALL.get(), c));
        place(at(c, 0, 2, 1), Blocks.BARREL.defaultBlockState());
        title(at(c, 0, 0, 2), c);
    }

    /** Auction podium: a 3x3 deepslate dais with a lectern and a sample lot label. */
    private void auctionPodium(GalleryLayout.Cluster c) {
        scaffold(c, ANDESITE, DEEPSLATE);
        // The dais fills layer 1, so the lectern sits one higher at layer 2.
        for (int depth = -1; depth <= 1; depth++) {
            for (int lateral = -1; lateral <= 1; lateral++) {
                place(at(c, depth, lateral, 1), DEEPSLATE);
            }
        }
        place(at(c, 0, 0, 2), facing(Blocks.LECTERN, c));
        label(at(c, 0, 0, 3), Component.translatable("command.neroeconomy.gallery.label.sample_lot"), "title");
        title(at(c, 1, 0, 4), c);
    }

    // --- shared scaffolding ---

    /** Floor pad plus a five-high backdrop wall (viewer side open). */
    private void scaffold(GalleryLayout.Cluster c, BlockState floor, BlockState wall) {
        int half = GalleryLayout.HALF_WIDTH;
        // The floor is 5 deep by 7 wide, 35 blocks. The wall is 7 wide by 5 high at depth +2, 35
        // more.
        int depth = GalleryLayout.HALF_DEPTH; // viewer side at -2, backdrop wall at +2
        for (int d = -depth; d <= depth; d++) {
            for (int lateral = -half; lateral <= half; lateral++) {
                place(at(c, d, lateral, 0), floor);
            }
        }
        for (int lateral = -half; lateral <= half; lateral++) {
            for (int y = 1; y <= GalleryLayout.WALL_HEIGHT; y++) {
                place(at(c, depth, lateral, y), wall);
            }
        }
    }

    /**
     * depth runs from the viewer side toward the backdrop, lateral runs across it, and up is
     * measured from the operator's y. The cluster maps depth and lateral to world x and z.
     */
    private BlockPos at(GalleryLayout.Cluster c, int depth, int lateral, int up) {
        return new BlockPos(c.x(ox, depth, lateral), oy + up, c.z(oz, depth, lateral));
    }

    /** Default state of {@code block}, turned opposite the cluster's bearing when it has a horizontal facing. */
    private static BlockState facing(Block block, GalleryLayout.Cluster c) {
        BlockState state = block.defaultBlockState();
        if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return state; // nothing to rotate
        }
        // Blocks face opposite the bearing, toward the open viewer side. For example, a cluster
        // bearing NORTH gets blocks facing SOUTH.
        Direction toward = switch (c.bearing) {
            case NORTH -> Direction.SOUTH;
            case EAST -> Direction.WEST;
            case SOUTH -> Direction.NORTH;
            case WEST -> Direction.EAST;
        };
        return state.setValue(BlockStateProperties.HORIZONTAL_FACING, toward);
    }

    private void place(BlockPos pos, BlockState state) {
        // The placement fires neighbour updates, unlike the flag-2 removal in clear(). Every
        // placed block is recorded by packed position and registry id for later matching.
        level.setBlockAndUpdate(pos, state);
        sandbox.recordBlock(pos.asLong(), blockId(state.getBlock()));
    }

    private void pad(int x1, int z1, int x2, int z2, int y, BlockState state) {
        for (int x = x1; x <= x2; x++) {
            for (int z = z1; z <= z2; z++) place(new BlockPos(x, y, z), state);
        }
    }

    private void fill(int x1, int y1, int z1, int x2, int y2, int z2, BlockState state) {
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) place(new BlockPos(x, y, z), state);
            }
        }
    }

    private void primeShop(BlockPos pos, ItemStack stock, long unitPrice) {
        place(pos, ModBlocks.PLAYER_SHOP.get().defaultBlockState());
        // If the position holds no shop block entity, the shop block stays unclaimed and
        // unstocked.
        if (level.getBlockEntity(pos) instanceof PlayerShopBlockEntity shop) {
            shop.claim(operator.getUUID());
            // The demo mark is what lets clear() take this shop down later.
            shop.markDemo();
            shop.setPrice(unitPrice);
            shop.setItem(0, stock);
        }
    }

    /** A static title label: tagged, recorded for cleanup, no refresh. */
    private void title(BlockPos pos, GalleryLayout.Cluster c) {
        // The translation key is built from the cluster's shot name.
        label(pos, Component.translatable("command.neroeconomy.gallery.label." + c.shot), "title");
    }

    /**
     * Spawns a tagged marker armor stand as a floating name label and records
     * it (with a refresh {@code role}) into the sandbox manifest.
     */
    private void label(BlockPos pos, Component text, String role) {
        // Built as a marker stand by loading a tag that holds only "Marker". The rest of the
        // label's state is applied afterwards, so that load cannot override it.
        ArmorStand stand = new ArmorStand(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        CompoundTag marker = new CompoundTag();
        marker.putBoolean("Marker", true);
        stand.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), marker));
        // Dimensions are recomputed after the marker flag is loaded so the stand takes its marker
        // size.
        stand.refreshDimensions();
        // The position is applied again after load(), so the tag read cannot leave the stand
        // anywhere but the block centre.
        stand.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        stand.setCustomName(text);
        stand.setCustomNameVisible(true);
        stand.setInvisible(true);
        stand.setNoGravity(true);
        stand.setPermanentlyInvulnerable(true);
        stand.addTag(ENTITY_TAG);
        // Only a stand that actually entered the world is recorded, so the manifest never lists a
        // UUID that never spawned.
        if (level.addFreshEntity(stand)) {
            sandbox.recordLabel(stand.getUUID(), role);
        }
    }

    // --- live refresh ---

    private static Component tickerText(int index, long step) {
        GallerySamples.Ticker ticker = GallerySamples.TICKERS.get(index);
        return Component.translatable("command.neroeconomy.gallery.label.ticker",
                ticker.symbol(),
                GallerySamples.tickerPrice(index, step),
                Component.translatable(GallerySamples.moveKey(GallerySamples.tickerMove(index, step))));
    }

    private static Component loopText(GallerySamples.LoopState s) {
        return Component.translatable("command.neroeconomy.gallery.label.loop",
                Component.translatable(s.phase().key()), s.sold(), GallerySamples.LOOP_SELL_QUANTITY,
                s.bought(), GallerySamples.LOOP_BUY_QUANTITY);
    }

    /**
     * Slow refresh: every two seconds, re-resolve each ticker and loop label
     * by its stable entity UUID and rewrite its name.
     */
    public static void tick(MinecraftServer server) {
        // The countdown is static, so it is shared by every server in this JVM and survives
        // between builds. It decrements before the test, so a refresh fires on every 40th call,
        // which is 2 s at 20 ticks per second.
        if (--refreshCountdown > 0) return;
        refreshCountdown = REFRESH_TICKS;

        var sandbox = EconomyStore.get(server).gallery();
        if (!sandbox.built()) return;
        var labels = sandbox.labels();
        if (labels.isEmpty()) return;

        // Clamped at zero so a clock that moved backwards since the build can never give a
        // negative step. For example, 10_500 ms elapsed gives step 2 with a 4 s step.
        long elapsed = Math.max(0, NeroEconomyCommon.CURRENCY_PROVIDER.now() - sandbox.builtAt());
        long step = elapsed / TICKER_STEP_MILLIS;
        for (var label : labels) {
            Component text;
            int ticker = GallerySandbox.tickerIndex(label.role());
            // The range check keeps a ticker role whose index is past the sample list from
            // reaching TICKERS.get. Such a role falls through to the loop test and then stays
            // static.
            if (ticker >= 0 && ticker < GallerySamples.TICKERS.size()) {
                text = tickerText(ticker, step);
            } else if ("loop".equals(label.role())) {
                // The loop readout is driven by raw elapsed milliseconds, not by the 4 s ticker
                // step.
                text = loopText(GallerySamples.loopAt(elapsed));
            } else {
                continue; // title labels and unknown roles stay static
            }
            Entity stand = find(server, label.entity());
            if (stand != null) stand.setCustomName(text);
        }
    }

    private static Entity find(MinecraftServer server, UUID id) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            // The tag check means a UUID resolving to an entity that is not a gallery label is
            // never renamed or discarded.
            if (entity != null && entity.entityTags().contains(ENTITY_TAG)) return entity;
        }
        return null;
    }

    /** Restarts the refresh countdown. */
    public static void reset() {
        refreshCountdown = REFRESH_TICKS;
    }

    /** What a clear removed. */
    public record Cleared(int blocks, int entities, int rows) {}

    /**
     * Clears the gallery: every recorded structure block (checked against its
     * recorded block id, so never air, never somebody's overwritten world), and
     * the labels recorded when it stood. When nothing was recorded, sweeps the
     * pre-sandbox footprint around the operator instead, but only while tagged
     * gallery labels still stand in it. Shops that are not
     * demo shops stay. Only demo rows in the market ledger are dropped.
     */
    public static Cleared clear(ServerPlayer operator) {
        ServerLevel level = operator.level();
        MinecraftServer server = level.getServer();
        // The record is taken from the sandbox before any block or entity is touched. Blocks,
        // labels and rows are all removed from this snapshot.
        GallerySandbox.Cleared record = EconomyStore.get(server).gallery().clear();

        int blocks;
        AABB box;
        // An empty block record means the build predates the sandbox. In that case the fixed
        // legacy span around the operator is swept instead of the recorded positions.
        if (record.blocks().isEmpty()) {
            // A build the sandbox never recorded: sweep the legacy span, only where its tagged
            // labels still stand.
            // Reach is the cluster distance plus the margin, 24 + 8 = 32 blocks each way. The
            // box's max corner gets +1 so the outermost block column is included. Its height runs
            // from one below the feet to LEGACY_TOP + 4 for labels above the tallest block.
            int reach = GalleryLayout.INNER_RADIUS + LEGACY_MARGIN;
            BlockPos o = operator.blockPosition();
            box = new AABB(o.getX() - reach, o.getY() - 1, o.getZ() - reach,
                    o.getX() + reach + 1, o.getY() + LEGACY_TOP + 4, o.getZ() + reach + 1);
            blocks = level.getEntitiesOfClass(Entity.class, box,
                    e -> e.entityTags().contains(ENTITY_TAG)).isEmpty()
                    ? 0 : legacySweep(level, operator.blockPosition());
        } else {
            blocks = removeRecorded(level, record.blocks());
            box = footprint(record.blocks());
        }

        int entities = 0;
        for (var label : record.labels()) {
            Entity stand = find(server, label.entity());
            // Counted only when a live stand is discarded, so the entity total reflects actual
            // removals.
            if (stand != null && !stand.isRemoved()) {
                stand.discard();
                entities++;
            }
        }
        // The tag catches stragglers the manifest lost track of.
        for (Entity entity : level.getEntitiesOfClass(Entity.class, box,
                e -> e.entityTags().contains(ENTITY_TAG))) {
            entity.discard();
            entities++;
        }

        // Sandbox rows and the market's demo rows are summed into one count.
        int rows = record.rows() + MarketSavedData.get(server).clearDemo();
        return new Cleared(blocks, entities, rows);
    }

    /** Removes every recorded block that still matches its record, sparing non-demo shops. */
    private static int removeRecorded(ServerLevel level, Map<Long, String> recorded) {
        BlockState air = Blocks.AIR.defaultBlockState();
        int cleared = 0;
        for (var entry : recorded.entrySet()) {
            BlockPos pos = BlockPos.of(entry.getKey());
            BlockState state = level.getBlockState(pos);
            // A position is skipped if it is air now, or holds a different block than the one
            // recorded. This way only what the gallery placed, and what is still unchanged, is
            // removed.
            if (state.isAir() || !blockId(state.getBlock()).equals(entry.getValue())) continue;
            // Non-shop blocks are always cleared. A player shop is cleared only when its block
            // entity is a demo shop, so a shop without one stays.
            if (state.getBlock() != ModBlocks.PLAYER_SHOP.get()
                    || (level.getBlockEntity(pos) instanceof PlayerShopBlockEntity shop && shop.isDemo())) {
                // Flag 2 sends the change to clients without neighbour updates, so taking out one
                // piece does not set off updates in the pieces around it.
                level.setBlock(pos, air, 2);
                cleared++;
            }
        }
        return cleared;
    }

    /** Entity-sweep box covering every recorded block (plus headroom above). */
    private static AABB footprint(Map<Long, String> recorded) {
        // Only called with a non-empty record, so every bound is replaced by a real coordinate. An
        // empty map would leave the MAX and MIN sentinels in the box.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (long packed : recorded.keySet()) {
            BlockPos pos = BlockPos.of(packed);
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
            maxZ = Math.max(maxZ, pos.getZ());
        }
        // The box is padded by one block on each side; max edges get +2 because the AABB max
        // corner is exclusive. It rises four above the highest block for the floating labels.
        // Blocks spanning x 10..16 give x 9..18.
        return new AABB(minX - 1, minY - 1, minZ - 1, maxX + 2, maxY + 4, maxZ + 2);
    }

    /** Clears the pre-sandbox footprint, block by block: only known gallery
     *  block types, and player shops only when they are demo shops. */
    private static int legacySweep(ServerLevel level, BlockPos origin) {
        int oy = origin.getY();
        int reach = GalleryLayout.INNER_RADIUS + LEGACY_MARGIN;
        // The legacy build only placed the original four clusters, so only their palette and
        // terminals are listed. Anything else in the span is left standing.
        Set<Block> placed = Set.of(Blocks.SMOOTH_QUARTZ, Blocks.QUARTZ_PILLAR,
                Blocks.CHISELED_QUARTZ_BLOCK, Blocks.SMOOTH_STONE, Blocks.POLISHED_ANDESITE,
                Blocks.POLISHED_DEEPSLATE, Blocks.CHISELED_DEEPSLATE,
                ModBlocks.BANK_TERMINAL.get(), ModBlocks.PLAYER_SHOP.get(),
                ModBlocks.TRADING_TERMINAL.get(), ModBlocks.MARKET_BOARD.get());
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int cleared = 0;
        for (int x = origin.getX() - reach; x <= origin.getX() + reach; x++) {
            for (int z = origin.getZ() - reach; z <= origin.getZ() + reach; z++) {
                for (int y = oy; y <= oy + LEGACY_TOP; y++) {
                    cursor.set(x, y, z);
                    BlockState state = level.getBlockState(cursor);
                    if (state.isAir() || !placed.contains(state.getBlock())) continue;
                    // A shop with no shop block entity is treated like a non-demo shop and kept.
                    if (state.getBlock() == ModBlocks.PLAYER_SHOP.get()
                            && (!(level.getBlockEntity(cursor) instanceof PlayerShopBlockEntity shop)
                                    || !shop.isDemo())) {
                        continue; // a non-demo shop is not ours to take down
                    }
                    level.setBlock(cursor, air, 2);
                    cleared++;
                }
            }
        }
        return cleared;
    }

    private static String blockId(Block block) {
        return BuiltInRegistries.BLOCK.getKey(block).toString();
    }
}

package za.co.weldedor.neroeconomy.hub;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.house.HouseData;
import za.co.weldedor.neroeconomy.house.HouseDefinition;
import za.co.weldedor.neroeconomy.market.CancelResult;
import za.co.weldedor.neroeconomy.obligation.EconomyJob;
import za.co.weldedor.neroeconomy.obligation.FulfillResult;
import za.co.weldedor.neroeconomy.obligation.JobTargets;
import za.co.weldedor.neroeconomy.obligation.JobType;
import za.co.weldedor.neroeconomy.obligation.ObligationSavedData;

// The jobs board's acts: claim (refused while the market is closed), release, fulfilment,
// cancellation, and posting. A posting's target is validated before any funds are locked, and
// player bounties are re-checked against `playerBountiesAllowed()` here.
final class HubJobs {

    /** Badge for a job the server itself posted without a known house. */
    static final String SERVER_BADGE = "gui.neroeconomy.hub.jobs.server_badge";

    /**
     * Every read goes through this player: their UUID, level, server, permissions and position.
     */
    private final ServerPlayer player;
    private HubAction.JobsView view = HubAction.JobsView.CONTRACTS;

    HubJobs(ServerPlayer player) {
        this.player = player;
    }

    private MinecraftServer server() {
        return player.level().getServer();
    }

    private UUID self() {
        return player.getUUID();
    }

    private ObligationSavedData store() {
        return ObligationSavedData.get(server());
    }

    private void say(String key, Object... args) {
        player.sendSystemMessage(Component.translatable(key, args));
    }

    private boolean marketClosed() {
        boolean closed = EconomyStore.get(server()).marketClosed();
        if (closed) {
            say("message.neroeconomy.market_closed");
        }
        return closed;
    }

    private boolean playerBountiesAllowed() {
        return EconomyConfig.PLAYER_BOUNTIES_ENABLED.get()
                && Commands.LEVEL_GAMEMASTERS.check(player.permissions());
    }

    /** The listing view `view` names, as the book holds it. */
    private List<EconomyJob> listed() {
        ObligationSavedData store = store();
        return switch (view) {
            case CONTRACTS -> store.jobs(JobType.CONTRACT);
            case DELIVERIES -> store.jobs(JobType.DELIVERY);
            case BOUNTIES -> store.jobs(JobType.BOUNTY);
            case MINE -> {
                // Issued and claimed both — the two roles are one menu's business.
                List<EconomyJob> mine = new ArrayList<>(store.jobsIssuedBy(self()));
                // A job the player both issued and claimed is already in the list from the issuer
                // pass, so the contains check keeps it from showing twice.
                for (EconomyJob job : store.jobs(null)) {
                    if (self().equals(job.claimantId()) && !mine.contains(job)) {
                        mine.add(job);
                    }
                }
                yield mine;
            }
            // Any other view lists nothing.
            default -> List.of();
        };
    }

    /** Builds the jobs page for the current view, one line per listed job. */
    HubPages.Built build(int page) {
        // Read once so every line's remaining time is measured from the same instant.
        long now = NeroEconomyCommon.CURRENCY_PROVIDER.now();
        List<JobsPages.JobLine> lines = new ArrayList<>();
        for (EconomyJob job : listed()) {
            lines.add(line(job, now));
        }
        // The player's position as the server sees it, shipped with the page.
        BlockPos at = player.blockPosition();
        return JobsPages.build(new JobsPages.JobsView(
                view, lines,
                store().jobsIssuedBy(self()).size(),
                EconomyConfig.MAX_JOBS_PER_PLAYER.get(),
                EconomyConfig.DEFAULT_LISTING_DURATION_HOURS.get(),
                playerBountiesAllowed(),
                player.level().dimension().identifier().toString(),
                at.getX(), at.getY(), at.getZ()),
                page);
    }

    private JobsPages.JobLine line(EconomyJob job, long now) {
        // The target as this viewer is allowed to see it.
        String shown = JobTargets.visibleTo(job.target(), job.issuer(), self());

        String target;
        String icon;
        boolean item = false;
        String playerLabel = JobTargets.playerLabelKey(shown);
        // A player label wins over the job type, so a player bounty never reaches the
        // entity-registry lookup below.
        if (playerLabel != null) {
            target = playerLabel;
            icon = "minecraft:player_head";
        } else if (job.type() == JobType.BOUNTY) {
            Identifier id = Identifier.tryParse(shown);
            // An unparsable id, or one the entity registry does not know, shows the raw target
            // string.
            target = id == null ? shown
                    : BuiltInRegistries.ENTITY_TYPE.getOptional(id)
                    .map(EntityType::getDescriptionId).orElse(shown);
            // A spawn egg when the kind has one, else a neutral sword.
            icon = id == null ? "minecraft:iron_sword" : spawnEgg(id);
        } else if (JobTargets.isTag(shown)) {
            // A tag target shows a representative member of the tag as its icon.
            target = shown;
            // Drops the leading marker, so "#ns:path" is looked up as "ns:path".
            icon = tagIcon(shown.substring("#".length()));
        } else {
            // A plain item target is its own icon, and the item flag tells the page to draw it as
            // an item.
            target = shown;
            icon = shown;
            item = true;
        }

        // Server-posted jobs carry the name of the house that posted them, or the server badge.
        String houseKey = "";
        if (ObligationSavedData.SYSTEM_ACCOUNT.equals(job.issuer())) {
            String house = store().houseOf(job.id());
            HouseDefinition definition = house == null ? null
                    : HouseData.forServer(server()).get(house);
            // A system job with no recorded house, or a house the server no longer defines, falls
            // back to the server badge.
            houseKey = definition == null ? SERVER_BADGE : definition.nameKey();
        }

        // A null place, as for a non-delivery job, ships an empty dimension and zero coordinates.
        JobForm.Place place = JobForm.destination(job.destination());
        return new JobsPages.JobLine(
                job.id(),
                "command.neroeconomy.job_type." + job.type().name().toLowerCase(Locale.ROOT),
                icon, target, item, houseKey,
                job.state().translationKey(),
                job.quantity(),
                job.payout(),
                Math.max(0L, job.expiresAt() - now),
                job.issuer().equals(self()),
                self().equals(job.claimantId()),
                place == null ? "" : place.dimension(),
                place == null ? 0L : place.x(),
                place == null ? 0L : place.y(),
                place == null ? 0L : place.z());
    }

    /** {@code <namespace>:<path>_spawn_egg}, when the item exists — it is the mob's own badge. */
    private static String spawnEgg(Identifier entity) {
        Identifier egg = Identifier.fromNamespaceAndPath(
                entity.getNamespace(), entity.getPath() + "_spawn_egg");
        // For example, minecraft:zombie looks for minecraft:zombie_spawn_egg; without that item
        // the sword stands in.
        return BuiltInRegistries.ITEM.containsKey(egg) ? egg.toString() : "minecraft:iron_sword";
    }

    /** The first member of an item tag, as the tag's icon. An empty or unknown tag gets a
     * neutral name tag. */
    private static String tagIcon(String tag) {
        Identifier id = Identifier.tryParse(tag);
        if (id == null) {
            return "minecraft:name_tag";
        }
        // Takes the tag's first member in registry order; a holder without a key also falls back
        // to the name tag.
        return BuiltInRegistries.ITEM.get(TagKey.create(Registries.ITEM, id))
                .flatMap(named -> named.stream().findFirst())
                .flatMap(holder -> holder.unwrapKey())
                .map(key -> key.identifier().toString())
                .orElse("minecraft:name_tag");
    }

    // ---- acts ---------------------------------------------------------------------------

    // Changes whenever the view, any job, or the player's position changes, so the page re-sends.
    long signature() {
        return Objects.hash(view, store().jobs(null), player.blockPosition());
    }

    HubAction.JobsView view() {
        return view;
    }

    void view(HubAction.JobsView next) {
        view = next;
    }

    void claim(HubPages.RowRef row) {
        if (marketClosed()) {
            return;
        }
        say(store().claim(row.id(), self())
                ? "command.neroeconomy.job.claimed" : "command.neroeconomy.job.claim_failed");
    }

    /**
     * Not gated on the market: a claim can still be let go while the market is closed.
     */
    void release(HubPages.RowRef row) {
        say(store().release(row.id(), self())
                ? "command.neroeconomy.job.released" : "command.neroeconomy.job.release_failed");
    }

    void fulfil(HubPages.RowRef row) {
        FulfillResult result = store().fulfill(player, row.id());
        say(result.translationKey());
    }

    void cancel(HubPages.RowRef row) {
        EconomyJob job = store().job(row.id());
        // The issuer check runs before the store is asked, and someone else's job gets the same
        // NOT_FOUND as a missing one.
        if (job == null || !job.issuer().equals(self())) {
            say(CancelResult.NOT_FOUND.translationKey());
            return;
        }
        CancelResult result = store().cancelJob(server(), row.id(), self());
        say(result.translationKey());
    }

    void post(JobForm form, long payout) {
        if (marketClosed()) {
            return;
        }
        ObligationSavedData store = store();
        int cap = EconomyConfig.MAX_JOBS_PER_PLAYER.get();
        // Counts the jobs this player already has issued; with a cap of 5 and 5 issued, a sixth is
        // refused.
        if (store.jobsIssuedBy(self()).size() >= cap) {
            say("command.neroeconomy.job.limit_reached", cap);
            return;
        }

        String target = form.target();
        String destination = "";
        JobType type;
        switch (form.kind()) {
            case CONTRACT, DELIVERY -> {
                type = form.kind() == JobForm.Kind.CONTRACT ? JobType.CONTRACT : JobType.DELIVERY;
                if (!ObligationSavedData.targetUsable(type, target)) {
                    say(JobTargets.isTag(target)
                            ? "command.neroeconomy.job.unknown_tag"
                            : "command.neroeconomy.job.unknown_item", target);
                    return;
                }
                if (type == JobType.DELIVERY) {
                    // Null means neither the player's position nor a typed place on a known level
                    // could be used.
                    destination = destination(form);
                    if (destination == null) {
                        say("gui.neroeconomy.hub.jobs.unknown_dimension");
                        return;
                    }
                }
            }
            case BOUNTY -> {
                type = JobType.BOUNTY;
                // Checked before targetUsable so this case gets its own message rather than an
                // unknown-entity one.
                if ("minecraft:player".equals(target)) {
                    // Players are targeted through the player form, not as an entity kind.
                    say("gui.neroeconomy.hub.jobs.use_player");
                    return;
                }
                if (!ObligationSavedData.targetUsable(type, target)) {
                    say("command.neroeconomy.job.unknown_entity", target);
                    return;
                }
            }
            default -> {
                // The config switch and the gamemaster check are re-checked here; the page's
                // own gate is only a convenience.
                type = JobType.BOUNTY;
                if (!playerBountiesAllowed()) {
                    say("command.neroeconomy.bounty.players_disabled");
                    return;
                }
                // Only players currently online can be named.
                ServerPlayer named = server().getPlayerList().getPlayerByName(target);
                if (named == null) {
                    say("command.neroeconomy.player_not_found");
                    return;
                }
                // A player cannot post a bounty on themselves.
                if (named.getUUID().equals(self())) {
                    say("command.neroeconomy.bounty.self");
                    return;
                }
                // Stored as a player marker, not the name.
                target = JobTargets.player(named.getUUID());
            }
        }

        // Refused when the payout would reach into locked funds.
        if (NeroEconomyCommon.CURRENCY_PROVIDER.lockBlocks(self(), payout)) {
            // Runs only after the target checks, so a bad target is refused before any funds are
            // looked at.
            say("command.neroeconomy.funds_locked",
                    NeroEconomyCommon.CURRENCY_PROVIDER.spendable(self()),
                    EconomyConfig.STARTING_BALANCE_VEST_MINUTES.get());
            return;
        }

        // The long factor makes this a long multiplication; 24 hours gives 24 × 3,600,000 =
        // 86,400,000 ms.
        long expires = NeroEconomyCommon.CURRENCY_PROVIDER.now()
                + EconomyConfig.DEFAULT_LISTING_DURATION_HOURS.get() * 3600000L;
        EconomyJob job = store.postJob(player, type, target, form.quantity(),
                destination, payout, expires);
        // The store may still refuse the posting; nothing was posted in that case.
        if (job == null) {
            say("command.neroeconomy.job.post_failed");
            return;
        }
        // Reports the payout the store recorded on the job.
        say("gui.neroeconomy.hub.jobs.posted", job.payout());
        // Show the poster their own listings.
        view = HubAction.JobsView.MINE;
    }

    /** A delivery's destination as {@code dimension|x|y|z}: the player's own position, or the
     * typed place when its dimension is a level the server has. {@code null} otherwise. */
    private String destination(JobForm form) {
        // The player's own position is taken as-is, with no level lookup.
        if (form.here()) {
            BlockPos at = player.blockPosition();
            return player.level().dimension().identifier() + "|" + at.getX()
                    + "|" + at.getY() + "|" + at.getZ();
        }
        JobForm.Place place = JobForm.destination(form.destination());
        if (place == null) {
            return null;
        }
        Identifier id = Identifier.tryParse(place.dimension());
        if (id == null) {
            return null;
        }
        ServerLevel level = server().getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (level == null) {
            return null;
        }
        // The dimension is written from the resolved level, so a typed "overworld" is stored as
        // "minecraft:overworld|x|y|z".
        return level.dimension().identifier() + "|" + place.x() + "|" + place.y() + "|" + place.z();
    }
}

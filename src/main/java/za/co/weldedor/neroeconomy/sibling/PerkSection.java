package za.co.weldedor.neroeconomy.sibling;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroeconomy.economy.EconomySection;
import za.co.weldedor.neroeconomy.economy.EconomyStore;

/**
 * Per-player perk state kept by NeroEconomy — currently only the single-use fee waiver a quest hook can hand out.
 */
public final class PerkSection extends EconomySection {

    /**
     * Built through codec() so the field and its decoder stay together. The save key is
     * "fee_waivers".
     */
    public static final Codec<PerkSection> CODEC = codec();

    /** Player cap. Keeps the set bounded so the world save cannot grow without limit. */
    public static final int MAX_PLAYERS = 100_000;

    /**
     * Insertion order is kept, so the save lists waivers in grant order and a capped load keeps
     * the oldest grants.
     */
    private final Set<UUID> feeWaivers = new LinkedHashSet<>();

    /** Grant a single-use fee waiver. Returns {@code true} only if it was newly added. */
    public synchronized boolean grantFeeWaiver(final UUID owner) {
        // A duplicate or a full set returns false without marking dirty. At 100,000 holders, new
        // grants are refused until one is used or forgotten.
        if (owner == null || this.feeWaivers.contains(owner) || this.feeWaivers.size() >= PerkSection.MAX_PLAYERS) {
            return false;
        }
        this.feeWaivers.add(owner);
        this.setDirty();
        return true;
    }

    /** {@code true} if the player currently holds an unspent fee waiver. */
    public synchronized boolean hasFeeWaiver(final UUID owner) {
        return owner != null && this.feeWaivers.contains(owner);
    }

    /**
     * Consume the player's fee waiver if they hold one.
     *
     * @return {@code true} if a waiver was held and consumed; {@code false} if none was held.
     */
    public synchronized boolean useFeeWaiver(final UUID owner) {
        // Only a real removal marks the section dirty. Using a waiver that is not held changes
        // nothing.
        if (owner != null && this.feeWaivers.remove(owner)) {
            this.setDirty();
            return true;
        }
        return false;
    }

    public synchronized int size() {
        return this.feeWaivers.size();
    }

    /** Erase all of NeroEconomy's perk state for the player. */
    public static void eraseFor(final MinecraftServer server, final UUID owner) {
        if (server == null || owner == null) {
            return;
        }
        // Clear the perk state first, then run the shared post-erasure step for this player.
        EconomyStore.get(server).perks().forgetPlayer(owner);
        EconomyStore.afterErasure(server, owner);
    }

    public synchronized void forgetPlayer(final UUID owner) {
        if (owner != null && this.feeWaivers.remove(owner)) {
            this.setDirty();
        }
    }

    public synchronized JsonObject exportFor(final UUID owner) {
        final JsonObject out = new JsonObject();
        // A player with no waiver exports an empty object, not a false flag.
        if (this.hasFeeWaiver(owner)) {
            out.addProperty("fee_waiver_pending", true);
        }
        return out;
    }

    @Override
    public synchronized boolean isEmpty() {
        return this.feeWaivers.isEmpty();
    }

    private static Codec<PerkSection> codec() {
        // A save without the key decodes as an empty list, giving an empty section.
        return RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.listOf().optionalFieldOf("fee_waivers", List.of()).forGetter(PerkSection::savedWaivers))
                .apply(instance, PerkSection::fromSaved));
    }

    private synchronized List<String> savedWaivers() {
        final List<String> out = new ArrayList<>(this.feeWaivers.size());
        for (final UUID owner : this.feeWaivers) {
            out.add(owner.toString());
        }
        return out;
    }

    private static PerkSection fromSaved(final List<String> waivers) {
        final PerkSection section = new PerkSection();
        for (final String text : waivers) {
            // The cap also applies on load, so an oversized save is cut to its first MAX_PLAYERS
            // entries.
            if (section.feeWaivers.size() >= PerkSection.MAX_PLAYERS) {
                break;
            }
            try {
                // A malformed id is skipped and does not count toward the cap.
                section.feeWaivers.add(UUID.fromString(text));
            } catch (final IllegalArgumentException ignored) {
                // Skip a malformed id rather than fail the whole section load.
            }
        }
        return section;
    }
}

package za.co.weldedor.neroeconomy.sibling;

import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.handbook.Handbook;
import za.co.weldedor.nerolandcore.event.CoreEvents;
import za.co.weldedor.nerolandcore.progression.GateEvents;
import za.co.weldedor.nerolandcore.progression.GateScope;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;

/**
 * Bridge from progression gates to economy rewards. Listens on the progression gate event and grants the reward matching
 * an opened hook gate. A reward whose gate is still open when the player joins is delivered then, so a quest completed
 * while the player is offline still takes effect.
 *
 * <p>Delivering a reward closes its gate, so each opening grants at most once.
 *
 * <p>The {@link #onChange} hook ignores anything other than a player-scoped {@code open}, and grants nothing while the
 * economy is {@linkplain EconomyHealth#frozen() frozen}.
 */
public final class QuestHooks {

    /**
     * The quest-hook gates this mod recognises. The gate ids are NeroEconomy's own, under {@code neroeconomy:hook/}.
     */
    public enum Hook {

        /** One free player-to-player pay. */
        FEE_WAIVER("fee_waiver"),

        /** Unlock the next piece of the economy handbook. */
        HANDBOOK_PAGE("handbook_page");

        private final String id;
        private final Identifier gate;

        Hook(final String id) {
            this.id = id;
            // For example, FEE_WAIVER maps to gate neroeconomy:hook/fee_waiver and key
            // hook.neroeconomy.fee_waiver.
            this.gate = Identifier.fromNamespaceAndPath("neroeconomy", "hook/" + id);
        }

        /** The gate id this hook grants on — {@code neroeconomy:hook/<id>}. */
        public Identifier gate() {
            return this.gate;
        }

        /** The translation key for the hook's player-facing description. */
        public String translationKey() {
            return "hook.neroeconomy." + this.id;
        }

        /** Resolve a gate id back to its hook, or {@code null} if it is not an economy hook. */
        public static Hook byGate(final Identifier gate) {
            if (gate == null) {
                return null;
            }
            for (final Hook hook : Hook.values()) {
                if (hook.gate.equals(gate)) {
                    return hook;
                }
            }
            return null;
        }
    }

    /**
     * Read and written only inside synchronized init(), so the listener is registered once.
     */
    private static boolean initialised;

    private QuestHooks() {
    }

    /**
     * Wire the progression-gate event. Idempotent.
     */
    public static synchronized void init() {
        if (QuestHooks.initialised) {
            return;
        }
        QuestHooks.initialised = true;
        CoreEvents.onProgression(QuestHooks::onChange);
    }

    /** React to a player-scoped gate opening by applying the matching reward. Anything else is ignored. */
    static void onChange(final GateEvents.GateChange change) {
        // Close events and non-player scopes are dropped. Only an opening carries a reward.
        if (change == null || !change.open() || change.scope() != GateScope.PLAYER) {
            return;
        }
        final Hook hook = Hook.byGate(change.gate());
        if (hook == null) {
            return;
        }
        final MinecraftServer server = NeroEconomyCommon.CURRENCY_PROVIDER.serverOrNull();
        // While frozen, the gate is left open. The reward is then delivered on a later join once
        // the economy is no longer frozen.
        if (server == null || EconomyHealth.frozen()) {
            return;
        }
        final UUID player;
        try {
            // The target must be a UUID string. A null target throws NullPointerException, which
            // is caught with the parse error.
            player = UUID.fromString(change.target());
        } catch (final IllegalArgumentException | NullPointerException malformed) {
            return; // A gate with a malformed player target is not ours to interpret.
        }
        deliver(server, player, hook);
    }

    /**
     * Apply every hook whose gate is still open for the player. Called on join, which is what makes a reward earned while
     * the player was offline take effect.
     *
     * <p>A hook is delivered only if its gate is still <em>open</em>, and delivery closes the gate — so repeated joins do
     * not grant it again.
     */
    public static void onJoin(final ServerPlayer player) {
        if (player == null || player.level().getServer() == null || EconomyHealth.frozen()) {
            return;
        }
        final MinecraftServer server = player.level().getServer();
        for (final Hook hook : Hook.values()) {
            final boolean open;
            try {
                // A failure here ends the whole loop, so later hooks are not checked on this join.
                open = ProgressionGates.isOpen(player, hook.gate());
            } catch (final RuntimeException | LinkageError failure) {
                // If the progression API is unavailable, the bridge grants nothing.
                return;
            }
            if (open) {
                deliver(server, player.getUUID(), hook);
            }
        }
    }

    /** Grant the reward and consume the gate. Failures are logged at debug level and otherwise ignored. */
    private static void deliver(final MinecraftServer server, final UUID player, final Hook hook) {
        try {
            switch (hook) {
                // grantFeeWaiver returning false (already held, or cap reached) still lets the
                // gate close below.
                case FEE_WAIVER -> EconomyStore.get(server).perks().grantFeeWaiver(player);
                case HANDBOOK_PAGE -> openNextNote(server, player);
            }
            // The gate closes only after the reward succeeds. If the reward throws, the gate stays
            // open and the next join retries it. If only the close throws, a waiver is not
            // duplicated, but another handbook note would open.
            ProgressionGates.close(server, player, hook.gate());
        } catch (final RuntimeException | LinkageError failure) {
            NeroEconomyCommon.LOGGER.debug("[NeroEconomy] A quest hook could not be applied ({}).",
                    failure.getClass().getName());
        }
    }

    /**
     * Unlock the next note in the handbook that the player does not yet hold. Notes are offered in a fixed reading order, so
     * repeated rewards walk the book front to back. Returns {@code true} if a note was opened.
     */
    static boolean openNextNote(final MinecraftServer server, final UUID player) {
        for (final Handbook.Note note : Handbook.NOTES_IN_ORDER) {
            // Notes already open are skipped. When every note is open, this returns false and the
            // gate still closes.
            if (ProgressionGates.isOpen(server, player, note.gate())) {
                continue;
            }
            ProgressionGates.open(server, player, note.gate());
            return true;
        }
        return false;
    }
}

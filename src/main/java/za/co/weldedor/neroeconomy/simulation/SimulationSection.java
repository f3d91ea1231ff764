package za.co.weldedor.neroeconomy.simulation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

import za.co.weldedor.neroeconomy.economy.EconomySection;
import za.co.weldedor.neroeconomy.economy.EconomyStore;

/**
 * The persisted simulation state: the last processed step, this world's keyed-hash secret, and the
 * numeric-state map handlers read and write. It is an {@link EconomySection} of the economy store.
 */
public final class SimulationSection extends EconomySection {

    public static final Codec<SimulationSection> CODEC = codec();

    /** The keyed-hash secret length, in bytes. */
    public static final int SECRET_BYTES = 32;

    /**
     * Hard cap so the saved section cannot grow without bound: a buggy handler that keeps writing
     * fresh keys would otherwise bloat the save. Bounds the count of state entries.
     */
    public static final int MAX_STATE_ENTRIES = 4_096;

    /** The longest a numeric-state key may be, in characters. */
    public static final int MAX_STATE_KEY_LENGTH = 128;

    /** The last processed step, in {@code stepMillis} units; {@code -1} before the first. */
    private long lastStep = SimClock.NEVER;

    /** The step length this state was last processed at, used to rebase {@link #lastStep} on a change. */
    private long stepMillis;

    /** The keyed-hash secret, generated on first read; {@code null} until then. */
    private byte[] secret;

    /** Named numeric state, ordered for a stable save. */
    private final Map<String, Long> state = new LinkedHashMap<>();

    /** The current simulation section of the economy store. */
    public static SimulationSection get(MinecraftServer server) {
        return EconomyStore.get(server).simulation();
    }

    /** The last processed simulation step, in {@code stepMillis} units. */
    public synchronized long lastStep() {
        return lastStep;
    }

    /** The step length {@link #lastStep} is counted in. */
    public synchronized long stepMillis() {
        return stepMillis;
    }

    /** Sets the step length, rebasing {@link #lastStep} onto it. */
    public synchronized void useStepLength(long newStepMillis) {
        // Zero or negative lengths are ignored, and an unchanged length returns early so the save
        // is not marked dirty.
        if (newStepMillis <= 0 || newStepMillis == stepMillis) {
            return;
        }
        // On a fresh or older save stepMillis may still be 0; it is passed to SimClock.rebase as
        // is.
        lastStep = SimClock.rebase(lastStep, stepMillis, newStepMillis);
        stepMillis = newStepMillis;
        this.setDirty();
    }

    /** Records the last processed step. */
    public synchronized void setLastStep(long lastStep) {
        // An unchanged value returns early so no needless save is triggered.
        if (lastStep == this.lastStep) {
            return;
        }
        this.lastStep = lastStep;
        this.setDirty();
    }

    /** This world's keyed-hash secret, generated from a {@link SecureRandom} the first time it is asked. */
    synchronized byte[] secret() {
        if (secret == null) {
            secret = new byte[SECRET_BYTES];
            new SecureRandom().nextBytes(secret);
            this.setDirty();
        }
        // A copy is returned so callers cannot alter the stored secret.
        return secret.clone();
    }

    /** Test hook: pin a fixed secret so keyed-hash tests are deterministic. */
    synchronized void secretForTest(byte[] value) {
        // Does not mark the section dirty, so a pinned secret is not saved by this call.
        this.secret = value == null ? null : value.clone();
    }

    /** The numeric state stored under {@code key}, or {@code fallback} when it is unset. */
    public synchronized long state(String key, long fallback) {
        Long value = key == null ? null : state.get(key);
        return value == null ? fallback : value;
    }

    /**
     * Stores numeric state under {@code key}, bounded so a runaway handler can neither exhaust
     * memory nor bloat the save. Returns {@code false} — storing nothing — when the key is null or
     * blank, longer than {@link #MAX_STATE_KEY_LENGTH} characters, or a new key arrives while the map
     * is already at {@link #MAX_STATE_ENTRIES}; updating an existing key always succeeds.
     */
    public synchronized boolean setState(String key, long value) {
        if (key == null || key.isBlank()
                || key.length() > MAX_STATE_KEY_LENGTH) {
            return false;
        }
        // The cap applies only to new keys; at 4096 entries existing keys can still be updated.
        if (!state.containsKey(key) && state.size() >= MAX_STATE_ENTRIES) {
            return false;
        }
        Long old = state.put(key, value);
        // old is unboxed here, so this compares values, not Long identity.
        if (old == null || old != value) {
            this.setDirty();
        }
        return true;
    }

    /** Removes the numeric state under {@code key}; {@code true} if there was any. */
    public synchronized boolean clearState(String key) {
        if (key != null && state.remove(key) != null) {
            this.setDirty();
            return true;
        }
        return false;
    }

    /** {@code true} while the section still holds its empty default. */
    @Override
    public synchronized boolean isEmpty() {
        // stepMillis is not checked, so a section that only had its step length set still counts
        // as empty.
        return lastStep == SimClock.NEVER && secret == null && state.isEmpty();
    }

    private static Codec<SimulationSection> codec() {
        return RecordCodecBuilder.create(instance -> instance.group(
                Codec.LONG.optionalFieldOf("last_step", SimClock.NEVER).forGetter(section -> section.lastStep),
                Codec.LONG.optionalFieldOf("step_millis", 0L).forGetter(section -> section.stepMillis),
                Codec.STRING.optionalFieldOf("secret", "").forGetter(SimulationSection::secretHex),
                StateRow.CODEC.listOf().optionalFieldOf("state", List.of()).forGetter(SimulationSection::stateRows))
                .apply(instance, SimulationSection::fromData));
    }

    /** A persisted named-state entry. */
    private record StateRow(String key, long value) {

        static final Codec<StateRow> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("key").forGetter(StateRow::key),
                Codec.LONG.fieldOf("value").forGetter(StateRow::value)).apply(instance, StateRow::new));
    }

    private synchronized String secretHex() {
        // A missing secret is saved as an empty string, which decodes to zero bytes and fails the
        // length check on load.
        return secret == null ? "" : HexFormat.of().formatHex(secret);
    }

    private synchronized List<StateRow> stateRows() {
        List<StateRow> rows = new ArrayList<>(state.size());
        state.forEach((key, value) -> rows.add(new StateRow(key, value)));
        return rows;
    }

    private static SimulationSection fromData(long lastStep, long stepMillis, String secretHex, List<StateRow> rows) {
        SimulationSection section = new SimulationSection();
        // Any negative stored step is normalised to NEVER.
        section.lastStep = lastStep < 0 ? SimClock.NEVER : lastStep;
        section.stepMillis = Math.max(0L, stepMillis);
        try {
            byte[] decoded = HexFormat.of().parseHex(secretHex);
            // A secret of the wrong length is discarded, so secret() generates a fresh one on its
            // next read.
            if (decoded.length == SECRET_BYTES) {
                section.secret = decoded;
            }
        } catch (IllegalArgumentException malformed) {
            section.secret = null;
        }
        // Re-enforce the caps on load: skip out-of-bounds keys, and stop absorbing rows once the
        // entry cap is reached so a tampered or corrupted file can't rebuild an unbounded map.
        for (StateRow row : rows) {
            if (row.key() == null || row.key().isBlank()
                    || row.key().length() > MAX_STATE_KEY_LENGTH) {
                continue;
            }
            // break, not continue: rows after the cap are dropped, keeping the first 4096 in saved
            // order. A duplicate key overwrites the earlier row.
            if (section.state.size() >= MAX_STATE_ENTRIES) {
                break;
            }
            section.state.put(row.key(), row.value());
        }
        return section;
    }
}

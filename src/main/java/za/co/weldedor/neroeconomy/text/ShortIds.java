package za.co.weldedor.neroeconomy.text;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Compact labels for ids. A full id is thirty-six characters of lower-case
 * hexadecimal; a short prefix is easier to read and to type.
 *
 * <p>{@link #resolve} accepts a full id just as readily as a prefix, so the
 * full form keeps working anywhere the short one is shown.
 */
public final class ShortIds {

    /** The shortest label ever issued. */
    public static final int MIN = 8;

    private ShortIds() {
    }

    /**
     * The shortest prefix of {@code id} that no other id begins with, never
     * shorter than {@link #MIN}.
     */
    public static String of(UUID id, Collection<UUID> all) {
        // A null id gets an empty label instead of an exception.
        if (id == null) {
            return "";
        }
        String full = id.toString();
        // Lengths run from MIN up to one short of the full 36 characters. If no prefix in that
        // range is unique, the loop ends and the full id is returned.
        for (int length = MIN; length < full.length(); length++) {
            String prefix = full.substring(0, length);
            boolean unique = true;
            check:
            if (all != null) {
                for (UUID other : all) {
                    // Nulls and copies of id itself are skipped, so a duplicate entry never forces
                    // a longer label.
                    if (other == null || other.equals(id)) {
                        continue;
                    }
                    if (other.toString().startsWith(prefix)) {
                        unique = false;
                        // The labelled break leaves the whole scan at the first clash, and the
                        // next length is tried.
                        break check;
                    }
                }
            }
            if (unique) {
                return prefix;
            }
        }
        // No shorter prefix disambiguates, so the full id is the label.
        return full;
    }

    /** The label for every id in {@code all}, in {@code all}'s order. */
    public static List<String> all(Collection<UUID> all) {
        // Unlike of, this needs a non-null collection. Each label is worked out against the same
        // collection it is listed from.
        List<String> out = new ArrayList<>(all.size());
        for (UUID id : all) {
            out.add(of(id, all));
        }
        return out;
    }

    /**
     * Find the id a player typed, which may be a full id or a prefix.
     * {@link Match#found()} false means nothing answered to that prefix;
     * {@link Match#ambiguous()} means more than one did.
     */
    public static Match resolve(String typed, Collection<UUID> candidates) {
        if (typed == null || typed.isBlank()) {
            return new Match(null, false);
        }
        // UUID.toString is lower case, so the typed text is trimmed and lower-cased before
        // comparing.
        String key = typed.trim().toLowerCase(Locale.ROOT);
        // Exactly 36 characters is taken as a full id. It is parsed and returned without
        // consulting candidates, and a malformed one is reported as not found.
        if (key.length() == 36) {
            try {
                return new Match(UUID.fromString(key), false);
            } catch (IllegalArgumentException notAnId) {
                return new Match(null, false);
            }
        }
        UUID found = null;
        if (candidates != null) {
            for (UUID id : candidates) {
                if (id == null || !id.toString().startsWith(key)) {
                    continue;
                }
                // The same id listed twice is not ambiguous; only a second, different id ends the
                // scan.
                if (found != null && !found.equals(id)) {
                    return new Match(null, true);
                }
                found = id;
            }
        }
        return new Match(found, false);
    }

    /** {@link #resolve}'s answer: a match, an ambiguous prefix, or neither. */
    public record Match(UUID id, boolean ambiguous) {
        public boolean found() {
            return id != null;
        }
    }
}

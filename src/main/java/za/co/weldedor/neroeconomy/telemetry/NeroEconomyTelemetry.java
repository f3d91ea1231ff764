package za.co.weldedor.neroeconomy.telemetry;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.protocol.Message;
import io.sentry.protocol.SentryException;
import io.sentry.protocol.SentryStackFrame;
import io.sentry.protocol.SentryStackTrace;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.platform.Services;

/**
 * Anonymous error reporting through Sentry. Every call is a no-op until {@link #init()} runs, and
 * {@code init} declines to arm when the DSN is still the placeholder or telemetry is disabled in
 * the config. Events are filtered to those touching this mod's package, de-duplicated, capped per
 * session and scrubbed of user paths and UUIDs before sending.
 */
public final class NeroEconomyTelemetry {
    static final String PLACEHOLDER_DSN = "https://REPLACE-ME@sentry.invalid/0";

    private static final String DSN = "https://PUBLIC_KEY_PLACEHOLDER@o0.ingest.de.sentry.io/0";

    /** Only events whose frames touch this package are uploaded. */
    private static final String PACKAGE = "za.co.weldedor.neroeconomy";

    public static final int MAX_EVENTS_PER_SESSION = 10;
    private static final Pattern USER_PATH = Pattern.compile(
            "(?i)(?:[A-Z]:)?[/\\\\](?:Users|home)[/\\\\][^/\\\\\\s:;,'\"]+");
    private static final Pattern UUID_SHAPE = Pattern.compile(
            "(?i)(?<![0-9a-f])(?:[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}|[0-9a-f]{32})(?![0-9a-f])");

    private static final AtomicInteger SENT = new AtomicInteger();
    private static final Set<String> SEEN = ConcurrentHashMap.newKeySet();
    private static volatile boolean active;

    private NeroEconomyTelemetry() {
    }

    /** Arms reporting unless the placeholder DSN or {@code telemetry.enabled = false} says otherwise. */
    public static synchronized void init() {
        // synchronized with the active flag keeps Sentry from being initialised twice; later calls
        // return at once.
        if (active || PLACEHOLDER_DSN.equals(DSN)
                || !EconomyConfig.TELEMETRY_ENABLED.get()) {
            return;
        }
        Sentry.init(options -> {
            options.setDsn(DSN);
            options.setRelease("neroeconomy@" + Services.PLATFORM.getModVersion());
            options.setEnvironment(Services.PLATFORM.isDevelopmentEnvironment() ? "development" : "production");
            options.setSendDefaultPii(false);
            options.setAttachServerName(false);
            // beforeSend runs filter on every event the SDK sends, including uncaught ones;
            // returning null drops the event.
            options.setBeforeSend((event, hint) -> filter(event));
        });
        active = true;
    }

    /**
     * Feeds an already logged and contained exception into the same scrubbed, rate-limited Sentry
     * pipeline, tagged as handled with the given operation.
     */
    public static void captureHandledException(Throwable failure, String operation) {
        // Simulation.report builds its exception inside this package, so its own stack trace
        // already passes this check.
        if (!active || failure == null || !touchesEconomy(failure)) {
            return;
        }
        Sentry.withScope(scope -> {
            scope.setTag("handled", "true");
            scope.setTag("operation", scrub(operation));
            Sentry.captureException(failure);
        });
    }

    private static SentryEvent filter(SentryEvent event) {
        if (!related(event)) {
            return null;
        }
        String fingerprint = fingerprint(event);
        // The fingerprint is recorded before the counter moves, so repeats do not use up the cap.
        // Events without a throwable get a unique event-id fingerprint, so each one counts.
        if (!SEEN.add(fingerprint) || SENT.incrementAndGet() > MAX_EVENTS_PER_SESSION) {
            return null; // repeats of an identical failure, or anything past the session cap, are dropped
        }
        // Strip user and host identity before the event leaves the process.
        event.setUser(null);
        event.setServerName(null);
        List<SentryException> exceptions = event.getExceptions();
        if (exceptions != null) {
            for (SentryException exception : exceptions) {
                // The exception message is free-form and may leak private data; scrub it.
                if (exception.getValue() != null) {
                    exception.setValue(scrub(exception.getValue()));
                }
                SentryStackTrace trace = exception.getStacktrace();
                if (trace != null && trace.getFrames() != null) {
                    for (SentryStackFrame frame : trace.getFrames()) {
                        frame.setAbsPath(null); // absolute paths may reveal the user's home directory
                    }
                }
            }
        }
        Message message = event.getMessage();
        if (message != null && message.getFormatted() != null) {
            message.setFormatted(scrub(message.getFormatted()));
        }
        return event;
    }

    private static boolean related(SentryEvent event) {
        if (touchesEconomy(event.getThrowable())) {
            return true;
        }
        List<SentryException> exceptions = event.getExceptions();
        if (exceptions != null) {
            for (SentryException exception : exceptions) {
                SentryStackTrace trace = exception.getStacktrace();
                if (trace != null && trace.getFrames() != null && trace.getFrames().stream()
                        .anyMatch(frame -> frame.getModule() != null && frame.getModule().startsWith(PACKAGE))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean touchesEconomy(Throwable failure) {
        // Depth is capped at 16 so a long or cyclic cause chain cannot loop forever.
        for (int depth = 0; failure != null && depth < 16; depth++, failure = failure.getCause()) {
            for (StackTraceElement frame : failure.getStackTrace()) {
                if (frame.getClassName().startsWith(PACKAGE)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String fingerprint(SentryEvent event) {
        Throwable failure = event.getThrowable();
        if (failure == null) {
            return "event:" + event.getEventId();
        }
        StringBuilder result = new StringBuilder(failure.getClass().getName());
        // Only class name and this package's class:line frames are used, so failures with
        // differing messages or outside callers still de-duplicate.
        for (StackTraceElement frame : failure.getStackTrace()) {
            if (frame.getClassName().startsWith(PACKAGE)) {
                result.append('|').append(frame.getClassName()).append(':').append(frame.getLineNumber());
            }
        }
        return result.toString();
    }

    static String scrub(String value) {
        if (value == null) {
            // null becomes an empty string, so a null operation still yields a valid tag.
            return "";
        }
        // Paths are scrubbed before UUIDs. Example: "/home/someone/save" becomes "/~/save". A
        // dashed or 32-digit hex UUID becomes "<uuid>", but not inside a longer hex run.
        return UUID_SHAPE.matcher(USER_PATH.matcher(value).replaceAll("/~")).replaceAll("<uuid>");
    }
}

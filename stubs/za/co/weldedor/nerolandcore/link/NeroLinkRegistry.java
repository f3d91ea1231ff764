// Stand-in for za.co.weldedor.nerolandcore.link.NeroLinkRegistry: Link modules (snapshots, actions) and the Link event bus.
package za.co.weldedor.nerolandcore.link;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

/**
 * The host plays the remote (web/app) client through snapshot/act: like the core's Link server,
 * they call the module on a separate thread and wait for its answer. Called on the server thread,
 * they run the server's submitted tasks while waiting (the module marshals its work back there).
 * A section or action is named plainly ("wallet") or with its module ("neroeconomy:wallet").
 */
public class NeroLinkRegistry {
    private static final long WAIT_SECONDS = 30L;
    private static final List<LinkSnapshotProvider> PROVIDERS = new CopyOnWriteArrayList<>();
    private static final List<LinkActionHandler> HANDLERS = new CopyOnWriteArrayList<>();
    private static final LinkEventBus EVENTS = new LinkEventBus();

    protected NeroLinkRegistry() {}

    public static void registerSnapshotProvider(LinkSnapshotProvider provider, LinkModuleInfo info) {
        PROVIDERS.add(provider);
    }

    public static void registerActionHandler(LinkActionHandler handler, LinkModuleInfo info) {
        HANDLERS.add(handler);
    }

    public static LinkEventBus eventBus() {
        return EVENTS;
    }

    /** Host: a section snapshot as a remote client would read it; throws IllegalArgumentException for an unknown section. */
    public static JsonElement snapshot(MinecraftServer server, UUID player, String section, Map<String, String> params) {
        for (LinkSnapshotProvider provider : PROVIDERS) {
            String name = local(provider.moduleId(), section);
            if (name != null && provider.sections().contains(name)) {
                return offThread(server, () -> provider.snapshot(player, name, params));
            }
        }
        throw new IllegalArgumentException("Unknown Link section: " + section);
    }

    /** Host: runs an action as a remote client would (the module itself refuses offline players where it must). */
    public static LinkActionResult act(MinecraftServer server, UUID player, String action, JsonObject args) {
        for (LinkActionHandler handler : HANDLERS) {
            String name = local(handler.moduleId(), action);
            if (name == null || !handler.actionIds().contains(name)) {
                continue;
            }
            try {
                return offThread(server, () -> handler.execute(player, name, args == null ? new JsonObject() : args));
            } catch (RuntimeException failure) {
                return LinkActionResult.error(LinkActionResult.Error.INTERNAL, String.valueOf(failure.getMessage()));
            }
        }
        return LinkActionResult.error(LinkActionResult.Error.VALIDATION, "Unknown Link action: " + action);
    }

    /** The name inside the module, or null when a module-qualified name belongs to another module. */
    private static String local(String moduleId, String name) {
        int colon = name.indexOf(':');
        if (colon < 0) {
            return name;
        }
        return name.substring(0, colon).equals(moduleId) ? name.substring(colon + 1) : null;
    }

    private static <T> T offThread(MinecraftServer server, Supplier<T> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Thread worker = new Thread(() -> {
            try {
                result.complete(task.get());
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        }, "nerolink-remote");
        worker.setDaemon(true);
        worker.start();
        boolean pump = server != null && server.isSameThread();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(WAIT_SECONDS);
        try {
            while (true) {
                if (pump) {
                    server.runTasks();
                }
                try {
                    return result.get(pump ? 2L : WAIT_SECONDS * 1000L, TimeUnit.MILLISECONDS);
                } catch (TimeoutException timeout) {
                    if (System.nanoTime() - deadline > 0) {
                        throw new IllegalStateException("Link module did not answer in " + WAIT_SECONDS + " s", timeout);
                    }
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for the Link module", interrupted);
        } catch (ExecutionException failure) {
            Throwable cause = failure.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(cause);
        }
    }
}

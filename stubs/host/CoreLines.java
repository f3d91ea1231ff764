// Part of the stand-in host: console lines for the core mod's side: Link reads, actions and live events,
// map views, the player-data export, progression gates, threshold channels and the creative tabs.
package host;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import za.co.weldedor.nerolandcore.data.PlayerDataExport;
import za.co.weldedor.nerolandcore.event.ThresholdEvents;
import za.co.weldedor.nerolandcore.link.LinkActionResult;
import za.co.weldedor.nerolandcore.link.LinkAlerts;
import za.co.weldedor.nerolandcore.link.NeroLinkRegistry;
import za.co.weldedor.nerolandcore.map.MapBounds;
import za.co.weldedor.nerolandcore.map.MapLayerRegistry;
import za.co.weldedor.nerolandcore.map.MapMarker;
import za.co.weldedor.nerolandcore.map.MapViewer;
import za.co.weldedor.nerolandcore.progression.ProgressionGates;

/**
 * Runs the core mod's Link reads and actions, map views, player-data export, progression gates,
 * threshold crossings and creative-tab listing straight from console lines. It stands in for a
 * remote Link client, a player's map screen and other mods firing crossings. Event printing is
 * subscribed once per process and then routed through the current link and threshold outputs.
 */
final class CoreLines implements Lines {
    /** Half the side of the default map view, in blocks around the viewer. */
    private static final int VIEW_RADIUS = 256;
    /** Names of the players the lines have named, for printing events about offline players. */
    private static final Map<UUID, String> NAMES = new ConcurrentHashMap<>();
    /** Where Link events and alerts go once `linkwatch` ran; where crossings go once `threshold watch` ran. */
    private static volatile Consumer<String> linkOut;
    private static volatile Consumer<String> thresholdOut;
    private static volatile Host watching;
    private static boolean subscribed;

    @Override
    public boolean run(Host host, String line, String[] words, Consumer<String> out) throws Exception {
        switch (words[0]) {
            case "link" -> link(host, words, out);
            case "act" -> act(host, line, words, out);
            case "linkwatch" -> watch(host, words.length < 2 || !words[1].equals("off") ? out : null, null);
            case "map" -> map(host, words, out);
            case "export" -> out.accept("[console] export " + words[1] + ": "
                    + json(PlayerDataExport.export(host.server, uuid(host, words[1]))));
            case "gate" -> gate(host, words, out);
            case "threshold" -> threshold(host, words, out);
            case "tab" -> tabs(out);
            case "realtime" -> realtime(host, Double.parseDouble(words[1]));
            default -> {
                return false;
            }
        }
        return true;
    }

    /** An online player's id, or the offline-mode id the server gives the name. */
    private static UUID uuid(Host host, String name) {
        ServerPlayer online = host.server.getPlayerList().getPlayerByName(name);
        UUID id = online != null ? online.getUUID()
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        NAMES.put(id, name);
        return id;
    }

    private static String name(UUID id) {
        ServerPlayer online = watching == null ? null : watching.server.getPlayerList().getPlayer(id);
        return online != null ? online.getScoreboardName() : NAMES.getOrDefault(id, String.valueOf(id));
    }

    private static String json(JsonElement element) {
        return new GsonBuilder().serializeNulls().create().toJson(element);
    }

    /** `link <player> <section> [k=v ...]`: the section as a remote client reads it. */
    private static void link(Host host, String[] words, Consumer<String> out) {
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 3; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            params.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        JsonElement snapshot = NeroLinkRegistry.snapshot(host.server, uuid(host, words[1]), words[2], params);
        out.accept("[link:" + words[1] + "] " + words[2] + " " + json(snapshot));
    }

    /** `act <player> <action> [json]`: a remote action; a fresh requestId is added unless the JSON names one. */
    private static void act(Host host, String line, String[] words, Consumer<String> out) {
        String[] parts = line.split("\\s+", 4);
        JsonObject params = parts.length > 3 ? JsonParser.parseString(parts[3]).getAsJsonObject() : new JsonObject();
        if (!params.has("requestId")) {
            params.addProperty("requestId", UUID.randomUUID().toString());
        }
        LinkActionResult result = NeroLinkRegistry.act(host.server, uuid(host, words[1]), words[2], params);
        out.accept("[link:" + words[1] + "] " + words[2] + " " + (result.success()
                ? "ok " + json(result.payload()) : result.error() + " " + result.message()));
    }

    /** Starts (or with a null out stops) printing Link events and alerts; the core is subscribed once per process. */
    private static synchronized void watch(Host host, Consumer<String> link, Consumer<String> threshold) {
        watching = host;
        if (threshold != null) {
            thresholdOut = threshold;
        } else {
            linkOut = link;
        }
        if (subscribed) {
            return;
        }
        subscribed = true;
        NeroLinkRegistry.eventBus().subscribe(event -> print(linkOut, "[link:" + name(event.player()) + "] event "
                + event.moduleId() + ":" + event.topic() + " " + json(event.payload())));
        LinkAlerts.subscribe((player, alert) -> print(linkOut, "[link:" + name(player) + "] alert " + alert.id()
                + " " + alert.severity() + " from " + alert.source() + ": " + alert.text()));
        ThresholdEvents.onCrossing(crossing -> print(thresholdOut, "[threshold] " + crossing.channel() + " "
                + crossing.scope() + " value=" + crossing.value() + " threshold=" + crossing.threshold()
                + (crossing.rising() ? " rising" : " falling")));
    }

    private static void print(Consumer<String> out, String text) {
        if (out != null) {
            out.accept(text);
        }
    }

    /** `map <player> <layer|all> [x1 z1 x2 z2]`: the markers the player's map shows in their dimension. */
    private static void map(Host host, String[] words, Consumer<String> out) {
        UUID id = uuid(host, words[1]);
        ServerPlayer online = host.server.getPlayerList().getPlayer(id);
        // A player who is not online has no position here. The view is centred on 0,0 in the
        // overworld, and the viewer is given an empty position.
        Optional<BlockPos> at = Optional.ofNullable(online).map(ServerPlayer::blockPosition);
        int x = at.map(p -> p.getX()).orElse(0);
        int z = at.map(p -> p.getZ()).orElse(0);
        MapBounds bounds = words.length >= 7
                ? new MapBounds(Integer.parseInt(words[3]), Integer.parseInt(words[4]), Integer.parseInt(words[5]), Integer.parseInt(words[6]))
                : new MapBounds(x - VIEW_RADIUS, z - VIEW_RADIUS, x + VIEW_RADIUS, z + VIEW_RADIUS);
        var dimension = (online != null ? online.level() : host.server.overworld()).dimension();
        Set<Identifier> shown = words[2].equals("all") ? null : Set.of(Identifier.parse(words[2]));
        var markers = MapLayerRegistry.view(new MapViewer(host.server, id, at), dimension, bounds, shown);
        out.accept("[console] map " + words[1] + " " + words[2] + " " + bounds + ": " + markers.size() + " marker(s)");
        for (MapMarker marker : markers) {
            out.accept("[console]   " + marker);
        }
    }

    /** `gate open|close|check <player> <gate>`. */
    private static void gate(Host host, String[] words, Consumer<String> out) {
        UUID id = uuid(host, words[2]);
        Identifier gate = Identifier.parse(words[3]);
        switch (words[1]) {
            case "open" -> ProgressionGates.open(host.server, id, gate);
            case "close" -> ProgressionGates.close(host.server, id, gate);
            case "check" -> { }
            default -> throw new IllegalArgumentException("gate open|close|check <player> <gate>");
        }
        out.accept("[console] gate " + gate + " for " + words[2] + ": "
                + (ProgressionGates.isOpen(host.server, id, gate) ? "open" : "closed"));
    }

    /** `threshold <channel> <scope> <value> <threshold> <rising> [source]`, or `threshold watch`. */
    private static void threshold(Host host, String[] words, Consumer<String> out) {
        if (words[1].equals("watch")) {
            watch(host, null, out);
            return;
        }
        Identifier channel = Identifier.parse(words[1]);
        ThresholdEvents.fire(words.length > 6 ? words[6] : channel.getNamespace(), new ThresholdEvents.ThresholdCrossing(
                channel, words[2], Long.parseLong(words[3]), Long.parseLong(words[4]), Boolean.parseBoolean(words[5])));
    }

    /** The server runs at game speed (20 ticks a second) for the time given; Link pacing uses the wall clock. */
    private static void realtime(Host host, double seconds) throws InterruptedException {
        long start = System.nanoTime();
        for (int tick = 0; tick < seconds * 20; tick++) {
            host.tick(1);
            // Each tick is timed against the start, 50 ms apart as in a Minecraft server at 20
            // ticks a second, so a slow tick shortens the sleeps after it. For example, 1.5
            // seconds runs 30 ticks.
            long due = start + (tick + 1) * 50_000_000L - System.nanoTime();
            if (due > 0) {
                Thread.sleep(due / 1_000_000L, (int) (due % 1_000_000L));
            }
        }
    }

    private static void tabs(Consumer<String> out) {
        for (Identifier id : BuiltInRegistries.CREATIVE_MODE_TAB.keySet()) {
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id);
            StringBuilder text = new StringBuilder("[console] tab " + id + " \""
                    + (tab.getDisplayName() == null ? "" : tab.getDisplayName().getString()) + "\":");
            for (ItemLike like : tab.displayItems()) {
                Item item = like instanceof Block block ? Item.byBlock(block) : (Item) like;
                text.append(' ').append(item).append(" (")
                        .append(Component.translatable(item.getDescriptionId()).getString()).append(')');
            }
            out.accept(text.toString());
        }
    }

    @Override
    public String help() {
        return """
                link <name> <section> [k=v ...]    a remote Link client reads a section for the player (JSON)
                act <name> <action> [json]         a remote Link client runs an action (requestId added if absent)
                linkwatch [off]                    print the Link events and alerts players receive
                map <name> <layer|all> [x1 z1 x2 z2]  the player's map view (default: 256 blocks around them)
                export <name>                      the core's player-data export of the player
                gate open|close|check <name> <gate>  a progression gate of the player
                threshold <channel> <scope> <value> <threshold> <true|false> [source]  another mod fires a crossing
                threshold watch                    print every threshold crossing published
                tab                                list the creative tabs and their items
                realtime <seconds>                 the server runs at game speed (20 ticks a second) for that long""";
    }
}

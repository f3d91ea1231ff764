// Stand-in for net.minecraft.core.registries.BuiltInRegistries: the game's static registries, and the tag loader.
package net.minecraft.core.registries;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, MappedRegistry<?>> REGISTRIES = new LinkedHashMap<>();

    public static final DefaultedRegistry<Item> ITEM = create(Registries.ITEM, "air");
    public static final DefaultedRegistry<Block> BLOCK = create(Registries.BLOCK, "air");
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE, "pig");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = create(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<MenuType<?>> MENU = create(Registries.MENU, null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = create(Registries.CREATIVE_MODE_TAB, null);

    static {
        // Loading these classes registers the vanilla entries (either order of first use works).
        for (String name : List.of("net.minecraft.world.item.Items", "net.minecraft.world.entity.EntityType",
                "net.minecraft.world.level.block.Blocks")) {
            try {
                Class.forName(name, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private BuiltInRegistries() {}

    private static <T> MappedRegistry<T> create(ResourceKey<? extends Registry<T>> key, String defaultPath) {
        MappedRegistry<T> registry = new MappedRegistry<>(key,
                defaultPath == null ? null : Identifier.fromNamespaceAndPath("minecraft", defaultPath));
        REGISTRIES.put(key, registry);
        return registry;
    }

    /** The registry named by the key, or null when there is none. */
    public static Registry<?> byKey(ResourceKey<? extends Registry<?>> key) {
        return REGISTRIES.get(key);
    }

    /** Reads data/<ns>/tags/<registry>/<path>.json for every registry and rebinds all tags. */
    public static void loadTags(ResourceManager resources) {
        for (MappedRegistry<?> registry : REGISTRIES.values()) {
            loadTags(registry, resources);
        }
    }

    private static <T> void loadTags(MappedRegistry<T> registry, ResourceManager resources) {
        String dir = "tags/" + registry.key().identifier().getPath();
        Map<Identifier, JsonArray> raw = new LinkedHashMap<>();
        // Only one file per tag id is read here and a "replace" field is never looked at, whereas
        // the game's tag loading merges same-named tag files from every pack unless a later one
        // sets replace.
        Map<Identifier, Resource> files = resources.listResources(dir, id -> id.getPath().endsWith(".json"));
        for (Map.Entry<Identifier, Resource> file : files.entrySet()) {
            String path = file.getKey().getPath();
            Identifier tag = Identifier.fromNamespaceAndPath(file.getKey().getNamespace(),
                    path.substring(dir.length() + 1, path.length() - ".json".length()));
            try (Reader reader = file.getValue().openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                raw.put(tag, json.getAsJsonArray("values"));
            } catch (Exception e) {
                System.err.println("Couldn't read tag " + tag + " of " + registry.key().identifier() + ": " + e);
            }
        }
        Map<TagKey<T>, List<Holder<T>>> bound = new LinkedHashMap<>();
        for (Identifier tag : raw.keySet()) {
            List<Holder<T>> members = resolve(registry, raw, tag, new HashSet<>());
            if (members == null) {
                System.err.println("Couldn't load tag " + tag + " of " + registry.key().identifier() + ": missing or bad references");
            } else {
                bound.put(TagKey.create(registry.key(), tag), members);
            }
        }
        registry.bindTags(bound);
    }

    /** The tag's members, nested tags expanded; null when a required reference is missing. */
    private static <T> List<Holder<T>> resolve(MappedRegistry<T> registry, Map<Identifier, JsonArray> raw,
            Identifier tag, Set<Identifier> visiting) {
        if (!visiting.add(tag) || raw.get(tag) == null) {
            return null;
        }
        Set<Holder<T>> out = new LinkedHashSet<>();
        try {
            for (JsonElement entry : raw.get(tag)) {
                String ref = entry.isJsonObject() ? entry.getAsJsonObject().get("id").getAsString() : entry.getAsString();
                boolean required = !entry.isJsonObject() || !entry.getAsJsonObject().has("required")
                        || entry.getAsJsonObject().get("required").getAsBoolean();
                List<Holder<T>> members = ref.startsWith("#")
                        ? resolve(registry, raw, Identifier.parse(ref.substring(1)), visiting)
                        : registry.get(Identifier.parse(ref)).<List<Holder<T>>>map(List::of).orElse(null);
                if (members != null) {
                    out.addAll(members);
                } else if (required) {
                    return null;
                }
            }
        } catch (RuntimeException e) {
            return null;
        } finally {
            visiting.remove(tag);
        }
        return new ArrayList<>(out);
    }
}

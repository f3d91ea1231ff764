// Stand-in for net.minecraft.server.packs.resources.ResourceManager: the server's data packs, read from
// their `data/` folders: later packs override earlier ones file by file.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    /** The `data/` folders of the packs, lowest priority first. */
    List<Path> dataRoots();

    /**
     * Reads only plain folders on disk, while the game's resource manager also reads packs stored
     * as zip files.
     */
    default Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new TreeMap<>();
        for (Path root : dataRoots()) {
            try (Stream<Path> namespaces = Files.isDirectory(root) ? Files.list(root) : Stream.empty()) {
                for (Path ns : namespaces.toList()) {
                    Path dir = ns.resolve(path);
                    if (!Files.isDirectory(dir)) {
                        continue;
                    }
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            String rel = ns.relativize(file).toString().replace('\\', '/');
                            Identifier id = Identifier.tryParse(ns.getFileName() + ":" + rel);
                            if (id != null && filter.test(id)) {
                                found.put(id, new Resource(file));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }
}

// Stand-in for net.minecraft.server.packs.resources.CloseableResourceManager: a resource manager of one reload.
package net.minecraft.server.packs.resources;

public interface CloseableResourceManager extends ResourceManager, AutoCloseable {
    @Override
    default void close() {
    }
}

// Stand-in for net.minecraft.server.permissions.PermissionSet: what a player or source may do, as an op level.
package net.minecraft.server.permissions;

public interface PermissionSet {
    int level();

    static PermissionSet ofLevel(int level) {
        return () -> level;
    }
}

// Stand-in for net.minecraft.server.permissions.PermissionCheck: a test of a permission set.
package net.minecraft.server.permissions;

public interface PermissionCheck {
    boolean check(PermissionSet permissions);

    static PermissionCheck atLeast(int level) {
        return permissions -> permissions.level() >= level;
    }
}

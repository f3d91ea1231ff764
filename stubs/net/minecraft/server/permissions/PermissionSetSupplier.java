// Stand-in for net.minecraft.server.permissions.PermissionSetSupplier: anything that has permissions.
package net.minecraft.server.permissions;

public interface PermissionSetSupplier {
    PermissionSet permissions();
}

// Stand-in for net.minecraft.core.RegistryAccess: the server's registries (here always the built-in ones).
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    /** The one registry access: the static BuiltInRegistries. */
    RegistryAccess BUILTIN = new RegistryAccess() {};
}

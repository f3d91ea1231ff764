// Stand-in for net.minecraft.commands.CommandBuildContext: the registries a command tree is built with (inert).
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public interface CommandBuildContext extends HolderLookup.Provider {
}

// Stand-in for net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource: the source of a client command.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.commands.SharedSuggestionProvider;

public interface FabricClientCommandSource extends SharedSuggestionProvider {
}

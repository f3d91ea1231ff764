// Stand-in for net.minecraft.commands.arguments.DimensionArgument: a dimension id argument resolved to a loaded level.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;

/**
 * Parses a dimension id; getDimension looks it up among the server's loaded levels and throws a
 * syntax error naming the id when none matches.
 */
public class DimensionArgument implements ArgumentType<Identifier> {
    public static DimensionArgument dimension() { return new DimensionArgument(); }

    public static ServerLevel getDimension(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Identifier id = context.getArgument(name, Identifier.class);
        ServerLevel level = context.getSource().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (level == null) {
            throw new CommandSyntaxException("Unknown dimension '" + id + "'");
        }
        return level;
    }

    @Override
    public Identifier parse(StringReader reader) throws CommandSyntaxException {
        return IdentifierArgument.read(reader);
    }
}

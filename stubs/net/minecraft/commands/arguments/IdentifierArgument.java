// Stand-in for net.minecraft.commands.arguments.IdentifierArgument: a namespaced id argument (default namespace minecraft).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;

public class IdentifierArgument implements ArgumentType<Identifier> {
    public static IdentifierArgument id() { return new IdentifierArgument(); }

    public static Identifier getId(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Identifier.class);
    }

    /** Reads the id characters [a-z0-9_.-/:] and parses them; used by the other id-like arguments too. */
    static Identifier read(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readWhile(c -> c >= 'a' && c <= 'z' || c >= '0' && c <= '9'
                || c == '_' || c == '.' || c == '-' || c == '/' || c == ':');
        Identifier id = Identifier.tryParse(text);
        if (id == null) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid ID");
        }
        return id;
    }

    @Override
    public Identifier parse(StringReader reader) throws CommandSyntaxException {
        return read(reader);
    }
}

// Stand-in for net.minecraft.commands.SharedSuggestionProvider: a suggestion source plus helpers that offer matching words and ids.
package net.minecraft.commands;

import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.resources.Identifier;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Iterable<String> suggestions, SuggestionsBuilder builder) {
        String remaining = builder.getRemainingLowerCase();
        for (String text : suggestions) {
            // Only a prefix of the whole text matches here, unlike the game, which also matches
            // the typed text just after an underscore.
            if (text.toLowerCase(java.util.Locale.ROOT).startsWith(remaining)) {
                builder.suggest(text);
            }
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> suggestions, SuggestionsBuilder builder) {
        return suggest(suggestions::iterator, builder);
    }

    /** Offers ids whose full text starts with the typed text; without a colon, minecraft ids also match by path. */
    static CompletableFuture<Suggestions> suggestResource(Iterable<Identifier> resources, SuggestionsBuilder builder) {
        String remaining = builder.getRemainingLowerCase();
        boolean colon = remaining.indexOf(':') >= 0;
        for (Identifier id : resources) {
            String text = id.toString();
            if (text.startsWith(remaining)
                    || !colon && id.getNamespace().equals("minecraft") && id.getPath().startsWith(remaining)) {
                builder.suggest(text);
            }
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggestResource(Stream<Identifier> resources, SuggestionsBuilder builder) {
        return suggestResource(resources::iterator, builder);
    }
}

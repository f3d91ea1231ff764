// Stand-in for com.mojang.brigadier.CommandDispatcher: holds the command tree, parses, executes and completes input.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public CommandDispatcher() {}

    /** One way through the tree: the nodes matched, their arguments, where reading stopped and why. */
    private record Parse<S>(List<CommandNode<S>> nodes, Map<String, Object> arguments, int cursor,
            CommandSyntaxException error) {}

    /** Adds a root literal; one already registered under the same name gets the new branches merged in. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(input, source);
        // Any left-over input throws the first error a child raised. Brigadier throws a child's
        // error only when exactly one child failed, and otherwise reports an unknown command or an
        // incorrect argument.
        if (parse.error() != null && parse.cursor() < input.length()) {
            throw parse.error();
        }
        if (parse.nodes().isEmpty()) {
            throw new CommandSyntaxException("Unknown command: " + input);
        }
        if (parse.cursor() < input.length()) {
            throw new CommandSyntaxException("Incorrect argument for command at position " + parse.cursor() + ": "
                    + input.substring(0, parse.cursor()) + "<--[HERE]");
        }
        Command<S> command = parse.nodes().getLast().getCommand();
        if (command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return command.run(new CommandContext<>(source, parse.arguments()));
    }

    /** Completions for the last word of the input (after its last space). */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        // Brigadier's own method takes parse results and a cursor. This stub takes raw text and
        // offers completions only for the text after the last space, drawn from the children of
        // the node where parsing of the earlier words ended.
        int start = input.lastIndexOf(' ') + 1;
        Parse<S> parse = new Parse<>(List.of(), Map.of(), 0, null);
        if (start > 0) {
            parse = parse(input.substring(0, start - 1), source);
            if (parse.cursor() < start - 1 || parse.nodes().isEmpty()) {
                return CompletableFuture.completedFuture(new Suggestions(List.of()));
            }
        }
        CommandNode<S> parent = parse.nodes().isEmpty() ? root : parse.nodes().getLast();
        CommandContext<S> context = new CommandContext<>(source, parse.arguments());
        List<String> texts = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            try {
                for (String text : child.listSuggestions(context, new SuggestionsBuilder(input, start)).join().getList()) {
                    if (!texts.contains(text)) {
                        texts.add(text);
                    }
                }
            } catch (CommandSyntaxException e) {
                // A failing provider offers nothing.
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(texts));
    }

    private Parse<S> parse(String input, S source) {
        return parseNodes(root, new StringReader(input), source, new Parse<>(List.of(), Map.of(), 0, null));
    }

    /** Tries every visible, relevant child at the reader and keeps the best path found. */
    private Parse<S> parseNodes(CommandNode<S> node, StringReader reader, S source, Parse<S> soFar) {
        int start = reader.getCursor();
        Parse<S> best = null;
        CommandSyntaxException error = null;
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> arguments = new LinkedHashMap<>(soFar.arguments());
            try {
                child.parse(reader, arguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                if (error == null) {
                    error = e;
                }
                continue;
            }
            List<CommandNode<S>> nodes = new ArrayList<>(soFar.nodes());
            nodes.add(child);
            Parse<S> found = new Parse<>(nodes, arguments, reader.getCursor(), null);
            if (reader.canRead(2)) {
                reader.skip();
                found = parseNodes(child, reader, source, found);
            }
            if (best == null || better(found, best, reader.getString().length())) {
                best = found;
            }
        }
        return best != null ? best : new Parse<>(soFar.nodes(), soFar.arguments(), start, error);
    }

    // Reading all the input beats stopping early; then a path without an error wins.
    private static boolean better(Parse<?> a, Parse<?> b, int length) {
        boolean aAll = a.cursor() == length;
        boolean bAll = b.cursor() == length;
        if (aAll != bAll) {
            return aAll;
        }
        return a.error() == null && b.error() != null;
    }
}

// Stand-in for net.minecraft.commands.arguments.selector.EntitySelector: a parsed player name.
package net.minecraft.commands.arguments.selector;

public record EntitySelector(String name) {
}

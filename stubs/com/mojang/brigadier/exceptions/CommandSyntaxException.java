// Stand-in for com.mojang.brigadier.exceptions.CommandSyntaxException: a command input or run error with a message.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message, null, false, false);
    }
}

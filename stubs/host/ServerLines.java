// Part of the stand-in host: console lines for players joining and leaving, commands, ticks and saving.
package host;

import java.util.function.Consumer;

/**
 * Turns console lines about players, commands, ticks and saving into Host calls. A line starting
 * with "/" runs as a console command before its first word is checked.
 */
final class ServerLines implements Lines {
    @Override
    public boolean run(Host host, String line, String[] words, Consumer<String> out) throws Exception {
        if (line.startsWith("/")) {
            host.command(null, line);
            return true;
        }
        switch (words[0]) {
            case "join" -> host.join(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 0);
            case "leave" -> host.leave(words[1]);
            case "as" -> host.command(host.player(words[1]), line.split("\\s+", 3)[2]);
            case "complete" -> out.accept("[" + words[1] + "] " + String.join(" ",
                    host.complete(host.player(words[1]), line.stripLeading().split("\\s+", 3)[2])));
            case "tick" -> host.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "reload" -> host.reload();
            case "save" -> host.save();
            case "stop" -> host.stop();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public String help() {
        return """
                join <name> [op level]      a player joins (op level 0-4, default 0)
                leave <name>                a player leaves
                /<command>                  the console runs a command
                as <name> /<command>        a player runs a command
                complete <name> /<partial>  what Tab offers the player for the last word typed
                tick [n]                    the server advances n ticks (default 1)
                reload                      the server reloads its data packs
                save                        the world is saved
                stop                        the server saves and stops""";
    }
}

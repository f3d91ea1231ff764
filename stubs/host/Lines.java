// Part of the stand-in host: a group of console lines (players and server, items, blocks, client, core).
package host;

import java.util.function.Consumer;

interface Lines {
    /** Runs the line if its first word belongs to this group; false if it does not. */
    boolean run(Host host, String line, String[] words, Consumer<String> out) throws Exception;

    /** One help line per console line of this group. */
    String help();
}

/*
 * Builds a mod jar during the test from source text and starts a server whose mods folder contains
 * it, then checks that the mod's /quest command pays the player through SiblingEconomy. The source
 * is compiled with javac against target/classes and packed with jar, together with a
 * fabric.mod.json that names questmod.QuestMod as its main entrypoint. The jar goes into dir/mods
 * before TestServer.start, so the loader finds it while mods load.
 */
package za.co.weldedor.neroeconomy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.spi.ToolProvider;

import org.junit.jupiter.api.Test;

/** Another mod's jar in the mods folder: the loader reads its descriptor and loads its classes; the mod pays a player. */
class ModsFolderTest extends ServerTest {
    /**
     * The mod claims the reason quest_reward at initialization, then pays the command's player 200
     * credits under it and echoes the returned result.
     */
    private static final String MOD = """
            package questmod;
            public class QuestMod implements net.fabricmc.api.ModInitializer {
                public void onInitialize() {
                    var economy = za.co.weldedor.neroeconomy.api.SiblingEconomy.claim("questmod", java.util.Set.of("quest_reward"));
                    net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback.EVENT.register((dispatcher, registries, selection) ->
                            dispatcher.register(net.minecraft.commands.Commands.literal("quest").executes(context -> {
                                var source = context.getSource();
                                var result = economy.pay(source.getServer(), source.getPlayer().getUUID(), 200, "quest_reward", null);
                                source.sendSuccess(() -> net.minecraft.network.chat.Component.literal("Quest reward: " + result), false);
                                return 1;
                            })));
                }
            }
            """;

    /** Runs a JDK tool (javac, jar) as the README's commands do. */
    private static void tool(String name, String... args) {
        // findFirst is empty when the running Java lacks the tool, and orElseThrow then fails the
        // test; any nonzero exit code fails the assertion.
        assertEquals(0, ToolProvider.findFirst(name).orElseThrow().run(System.out, System.err, args));
    }

    @Test
    void aModJarCallsTheEconomy() throws Exception {
        Path build = dir.resolve("build");
        Files.createDirectories(build);
        Files.writeString(dir.resolve("QuestMod.java"), MOD);
        Files.writeString(build.resolve("fabric.mod.json"),
                "{\"schemaVersion\": 1, \"id\": \"questmod\", \"version\": \"1.0.0\", \"entrypoints\": {\"main\": [\"questmod.QuestMod\"]}}");
        // Compiling against target/classes needs the mod's main classes to be built already.
        tool("javac", "--release", "21", "-cp", "target/classes", "-d", build.toString(), dir.resolve("QuestMod.java").toString());
        Files.createDirectories(dir.resolve("mods"));
        // "-C build ." puts the class files and the descriptor at the root of the jar.
        tool("jar", "cf", dir.resolve("mods/questmod.jar").toString(), "-C", build.toString(), ".");
        server = TestServer.start(dir).join("Alice").run("as Alice /quest", "as Alice /eco balance");
        // The reward result is APPLIED, and the balance is the starting 100 plus the 200 reward.
        assertEquals(List.of("Quest reward: APPLIED", "Balance: 300 credits"), server.said("Alice"));
    }
}

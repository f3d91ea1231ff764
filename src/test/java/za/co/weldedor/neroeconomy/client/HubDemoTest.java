/*
 * Walks the wallet tab's seven-step guided demo at a bank terminal and checks that it stays apart
 * from live data. The demo screen is labelled as sample data, and Next and Back move its step
 * counter. Done on the last step hands back the real wallet page, and Escape leaves a demo without
 * closing the hub. The final balance check shows the sample payments never reached Alice's
 * account.
 */
package za.co.weldedor.neroeconomy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;

/** The "?" guided demo of a hub tab: captioned steps over sample pages, nothing sent to the server. */
class HubDemoTest extends ServerTest {
    @Test
    void theWalletTourStepsForwardAndBackThenHandsBackTheLiveTab() throws Exception {
        server = TestServer.withConfig(dir, Client.SPENDABLE).join("Alice 4");
        server.run("hold Alice neroeconomy:bank_terminal", "place Alice 1 64 1", "use Alice 1 64 1", "tick", "press ?");
        String demo = Client.screen(server);
        assertTrue(demo.contains("\"Demo: sample data, nothing is sent\"") && demo.contains("\"Step 1 of 7\"")
                && demo.contains("\"Balance: 1000 credits\"") && demo.contains("\"Your balance is the credits you can spend right now.\""), demo);
        // Two Next presses reach step 3, and Back returns to step 2.
        server.run("press Next", "press Next", "press Back");
        assertTrue(Client.screen(server).contains("\"Step 2 of 7\""));
        // Starting from step 2, the loop presses Next five times (for steps 2 through 6) and lands
        // on step 7, where Done replaces Next.
        for (int step = 2; step < 7; step++) {
            server.run("press Next");
        }
        assertTrue(Client.screen(server).contains("button \"Done\""));
        server.run("press Done");
        // The live page shows Alice's real 1000 credits but an empty history, where the demo
        // showed sample payments.
        String live = Client.screen(server);
        assertTrue(live.contains("\"Balance: 1000 credits\"") && live.contains("\"No transactions yet.\"")
                && !live.contains("Demo: sample data"), live);
        // Escape ends a tour without closing the hub; the sample payments were never sent.
        server.run("press ?", "key escape");
        assertFalse(Client.screen(server).contains("Demo: sample data"));
        server.run("as Alice /eco balance");
        assertEquals(List.of("Balance: 1000 credits"), server.said("Alice"));
    }
}

/*
 * Covers the jobs tab at a trading terminal, through the contracts board and Alice's Mine list.
 * The shared open has Bob post two item contracts by command and gives Alice the cobblestone the
 * first contract asks for. One test claims, hands in, claims and releases jobs. The other posts a
 * job from the form and withdraws it. Handing in, posting and withdrawing each need a confirm
 * press.
 */
package za.co.weldedor.neroeconomy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;

/** The hub's jobs tab: the views, claiming, handing in, releasing, posting and withdrawing a job. */
class HubJobsTest extends ServerTest {
    /** Bob has posted two contracts; Alice, with 10 cobblestone, opens the jobs tab. */
    private void open() throws Exception {
        server = TestServer.withConfig(dir, Client.SPENDABLE).join("Alice 4", "Bob");
        server.run("as Bob /eco contract post item minecraft:cobblestone 10 50",
                "as Bob /eco contract post item minecraft:wheat 5 20", "give Alice cobblestone 10",
                "hold Alice neroeconomy:trading_terminal", "place Alice 1 64 1", "use Alice 1 64 1", "tick",
                "press Contracts, deliveries");
        // Bob's replies to his two posts are read and discarded, so they cannot mix into later
        // checks.
        server.said("Bob");
    }

    @Test
    void aContractIsClaimedAndHandedInAnotherClaimedAndReleased() throws Exception {
        open();
        String contracts = Client.screen(server);
        assertTrue(contracts.contains("\"Contract: 10x Cobblestone\"") && contracts.contains("\"Contract: 5x Wheat\""), contracts);
        // Claim takes the cobblestone contract. Under Mine, Hand In only arms a confirm line for
        // 10 items and 50 credits.
        server.run("press 10x Cobblestone", "press Claim", "press Mine", "press 10x Cobblestone", "press Hand In");
        assertTrue(Client.screen(server).contains("\"Hand in 10x Cobblestone for 50 credits? Press Confirm.\""));
        // The confirm press pays Alice. The wheat contract is then claimed and released, and
        // Release needs no confirm press.
        server.run("press Claim, hand in or withdraw", "press Contracts", "press 5x Wheat", "press Claim",
                "press Mine", "press 5x Wheat", "press Release", "inv Alice");
        assertEquals(List.of("Job claimed.", "Job done; you were paid.", "Job claimed.", "Job released."), server.said("Alice"));
        // Handing in took all 10 cobblestone, so the first hotbar slot is empty.
        assertTrue(server.text("console").endsWith("[hand 0: empty]"));
    }

    @Test
    void aPostedJobIsWithdrawnWithTwoPresses() throws Exception {
        open();
        // Posts a job for 5 wheat paying 30, pressing the post button twice. Mine then lists the
        // job, and the first withdraw press only arms.
        server.run("press Post", "type Item minecraft:wheat", "type Quantity 5", "type Payout 30",
                "press Post the job", "press Post the job", "press Mine", "press 5x Wheat",
                "press Claim, hand in or withdraw");
        assertEquals(List.of("Job posted for 30 credits."), server.said("Alice"));
        server.run("press Claim, hand in or withdraw");
        // The second press withdraws the job, and the open-job count falls to 0 of 16.
        assertEquals(List.of("Cancelled."), server.said("Alice"));
        assertTrue(Client.screen(server).contains("\"Your open jobs: 0 of 16\""));
    }
}

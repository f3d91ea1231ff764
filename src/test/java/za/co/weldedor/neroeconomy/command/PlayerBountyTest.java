/*
 * Checks that, with player bounties switched on in config, a 100-credit bounty Alice posts on Bob
 * is collected by Carol after she kills him.
 */
package za.co.weldedor.neroeconomy.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;

/** A bounty on a player (player bounties are off by default), paid when another player kills them. */
class PlayerBountyTest extends ServerTest {
    @Test
    void killingThePlayerPaysTheBounty() throws Exception {
        server = TestServer.withConfig(dir, "playerBountiesEnabled = true").join("Alice 2", "Bob", "Carol")
                .run("/eco admin give Alice 1000", "as Alice /eco bounty post player Bob 100", "kill Carol Bob",
                        "as Carol /eco bounty list", "act Carol claim_collect");
        assertEquals(List.of("0 jobs:"), server.said("Carol"));
        // The payout shows in the text recorded under link:Carol as a JSON collected field of 100,
        // the full bounty Alice posted.
        assertTrue(server.text("link:Carol").contains("\"collected\":100"));
    }
}

/*
 * Runs the jobs board through the test host. Alice, granted 1000 credits in start, posts
 * contracts, deliveries and bounties whose reward is held from her balance, and Bob claims,
 * fulfils or releases them. Rewards reach Bob as credits to collect, read through the act
 * claim_collect line and its link: replies, and TestClock is advanced to time out a claim. One
 * test restarts the host with a config for server-funded bounties, and another lists and cancels a
 * player's own rows.
 */
package za.co.weldedor.neroeconomy.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;
import za.co.weldedor.neroeconomy.economy.TestClock;

/** The jobs board: contracts, deliveries and bounties posted, claimed, fulfilled, released and listed; your own rows. */
class JobsBoardTest extends ServerTest {
    @BeforeEach
    void start() throws Exception {
        server = TestServer.withConfig(dir, Trade.NO_HANDBOOK).run("join Alice", "join Bob", "/eco admin give Alice 1000");
        // Drops the grant's console reply, so later console reads hold only inventory dumps.
        server.said("console");
    }

    @Test
    void aContractIsClaimedAndFulfilledFromTheInventory() throws Exception {
        // The 500 reward is held at posting, leaving 100 + 1000 - 500 = 600.
        server.run("as Alice /eco contract post item minecraft:iron_ingot 10 500", "as Alice /eco balance");
        String posted = server.text("Alice");
        String id = Trade.uuid(posted);
        assertEquals("Job " + id + " posted for 500 credits.\nBalance: 600 credits", posted);
        // Bob holds 12 ingots, so fulfilling takes the 10 asked for and leaves 2. Listed right
        // after the claim, the job shows 47h 59m of its 48 hours left, and once done it drops off
        // the list.
        server.run("give Bob iron_ingot 12", "as Bob /eco contract claim " + id, "as Bob /eco contract list",
                "as Bob /eco contract fulfill " + id, "inv Bob", "act Bob claim_collect", "as Bob /eco contract list");
        assertEquals("Job claimed.\n1 jobs:\n" + id + ": minecraft:iron_ingot x10 for 500 credits, claimed, 47h 59m left\n"
                + "Job done; you were paid.\n0 jobs:", server.text("Bob"));
        assertEquals("Bob's inventory: [hand 0: 2 minecraft:iron_ingot]", server.text("console"));
        assertTrue(server.text("link:Bob").contains("\"collected\":500"));
    }

    @Test
    void aDeliveryIsFulfilledOnlyAtItsDestinationAndReleasedClaimsReopen() throws Exception {
        // The arguments are item, count, dimension, x, y, z and reward: 5 coal to 100 64 10 in the
        // overworld for 300.
        server.run("as Alice /eco delivery post item minecraft:coal 5 minecraft:overworld 100 64 10 300");
        String id = Trade.uuid(server.text("Alice"));
        // Fulfilling away from the point fails, and releasing the claim puts the job back to open.
        server.run("give Bob coal 5", "as Bob /eco delivery claim " + id, "as Bob /eco delivery fulfill " + id,
                "as Bob /eco delivery release " + id, "as Bob /eco delivery list");
        assertEquals("Job claimed.\nYou are not at the delivery point.\nJob released.\n1 jobs:\n"
                + id + ": minecraft:coal x5 for 300 credits, open, 47h 59m left", server.text("Bob"));
        // At 101 64 11, one block off on two axes, Bob counts as at the point, and the 5 coal
        // leave his hand.
        server.run("as Bob /eco delivery claim " + id, "tp Bob 101 64 11", "as Bob /eco delivery fulfill " + id, "inv Bob");
        assertEquals("Job claimed.\nJob done; you were paid.", server.text("Bob"));
        assertEquals("Bob's inventory: [hand 0: empty]", server.text("console"));
    }

    @Test
    void killsCountTowardsAClaimedBountyAndAnUnfulfilledClaimTimesOut() throws Exception {
        // The zombie bounty asks for 2 kills. A bounty on players is refused with a pointer to the
        // player form, so the id read is the zombie bounty's.
        server.run("as Alice /eco bounty post entity minecraft:zombie 100 2", "as Alice /eco bounty post entity minecraft:player 100");
        String posted = server.text("Alice");
        assertTrue(posted.endsWith("For a player, use /eco bounty post player."), posted);
        String id = Trade.uuid(posted);
        // The skeleton kill does not count toward a zombie bounty, so after one zombie the job is
        // still listed. The second zombie completes it, and the 100 reward is collected.
        server.run("as Bob /eco bounty claim " + id, "kill Bob zombie", "kill Bob skeleton", "as Bob /eco bounty list",
                "kill Bob zombie", "as Bob /eco bounty list", "act Bob claim_collect");
        assertEquals("Job claimed.\n1 jobs:\n" + id + ": minecraft:zombie x2 for 100 credits, claimed, 47h 59m left\n0 jobs:",
                server.text("Bob"));
        assertTrue(server.text("link:Bob").contains("\"collected\":100"));

        // A claim left unfulfilled past jobClaimTimeoutMinutes (120) reopens the job.
        server.run("as Alice /eco bounty post entity minecraft:skeleton 50");
        id = Trade.uuid(server.text("Alice"));
        server.run("as Bob /eco bounty claim " + id);
        // 121 minutes are past the 120-minute claim timeout, and the ticks let the host reopen the
        // job.
        TestClock.advanceMinutes(121);
        server.run("tick 40", "as Bob /eco bounty list");
        // The job is open again; 48 hours less the 121 minutes passed is 45h 59m, and the list
        // shows 45h 58m.
        assertTrue(server.text("Bob").endsWith(id + ": minecraft:skeleton x1 for 50 credits, open, 45h 58m left"));
    }

    @Test
    void serverFundedBountiesArePostedFromTheShippedDataAndPayTheirKills() throws Exception {
        // Up to 32 a day, so the steps post one whatever their random draws.
        server.run("stop");
        server = TestServer.withConfig(dir, Trade.NO_HANDBOOK, "systemBountiesPerDay = 32")
                .run("join Bob", "/eco admin sim step 100", "as Bob /eco bounty list");
        // Captures the first open bounty's id, creature, kill count and reward from Bob's list.
        Matcher row = Pattern.compile("\n(\\S+): minecraft:(\\w+) x(\\d+) for (\\d+) credits, open").matcher(server.text("Bob"));
        assertTrue(row.find());
        server.run("as Bob /eco bounty claim " + row.group(1));
        // Kills the creature as many times as the bounty asks.
        for (int i = 0; i < Integer.parseInt(row.group(3)); i++) server.run("kill Bob " + row.group(2));
        server.run("act Bob claim_collect");
        // Kills count toward every open bounty on that creature, so at least this one's payout is collected.
        Matcher collected = Pattern.compile("\"collected\":(\\d+)").matcher(server.text("link:Bob"));
        assertTrue(collected.find() && Long.parseLong(collected.group(1)) >= Long.parseLong(row.group(4)));
    }

    @Test
    void yourOwnRowsAreListedAndCancelledWithTheirEscrow() throws Exception {
        // Alice posts a contract holding 200 of her credits and auctions 2 diamonds from her hand,
        // so her own rows are one job and one auction.
        server.run("give Alice diamond 2", "as Alice /eco contract post item minecraft:wheat 64 200", "as Alice /eco auction create 2 50 60",
                "as Alice /eco market mine");
        String mine = server.text("Alice");
        String job = Trade.uuid(mine);
        assertTrue(mine.contains("Your open trades: 2\nJob " + job + ": Contract minecraft:wheat x64 for 200 credits, open,"), mine);
        assertTrue(mine.contains("Auction ") && mine.contains(": minecraft:diamond x2, top bid 0,"), mine);
        // The first 8 characters of the job id are enough to cancel it. Its 200 escrow comes back
        // as credits to collect, and only the auction remains.
        server.run("as Alice /eco market cancel " + job.substring(0, 8), "as Alice /eco market mine", "act Alice claim_collect");
        String after = server.text("Alice");
        assertTrue(after.startsWith("Cancelled.\nYour open trades: 1\nAuction "), after);
        assertTrue(server.text("link:Alice").contains("\"collected\":200"));
    }
}

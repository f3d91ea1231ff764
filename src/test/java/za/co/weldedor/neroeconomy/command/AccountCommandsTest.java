/*
 * Drives the account commands through a TestServer with typed lines. A line of the form "as <name>
 * <command>" runs a command as that player, and a bare "/eco ..." runs it from the console. The
 * lines "tick", "join" and "complete" advance time, add players or ask for tab completions. Each
 * test starts the host through start, which passes on any config lines, and then reads replies per
 * recipient with said or text. Each read holds only what arrived since the previous read, so every
 * assertion sees just the replies of the latest run.
 */
package za.co.weldedor.neroeconomy.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;

/** The account and admin commands, typed at the host as players and the console type them. */
class AccountCommandsTest extends ServerTest {
    /** Alice, Bob and Admin (level 3) have joined; each first join's handbook message is dropped. */
    private TestServer start(String... config) throws Exception {
        return server = TestServer.withConfig(dir, config).join("Alice", "Bob", "Admin 3");
    }

    @Test
    void payMovesCreditsAndShowsInBalancesAndHistory() throws Exception {
        // Alice starts with 100 credits, as the other tests show, so the grant and the payment
        // leave her 100 + 500 - 10 = 590 and leave Bob 100 + 10 = 110.
        start().run("as Admin /eco admin give Alice 500", "as Alice /eco pay Bob 10");
        assertEquals(List.of("Sent 10 credits."), server.said("Alice"));
        assertEquals(List.of("You received 10 credits."), server.said("Bob"));
        // The /eco, /economy and /neroeconomy roots reach the same balance command.
        server.run("as Alice /eco balance", "as Bob /economy balance");
        assertEquals(List.of("Balance: 590 credits"), server.said("Alice"));
        assertEquals(List.of("Balance: 110 credits"), server.said("Bob"));
        server.run("as Alice /neroeconomy history");
        String history = server.text("Alice");
        // Both kinds of history row must appear: the grant from Admin and the payment to Bob.
        assertTrue(history.contains("Player payment") && history.contains("Admin grant"), history);
    }

    @Test
    void tabOffersTheHubTabsAndHidesTheAdminBranchFromPlayers() throws Exception {
        // Each completion request is answered with one message of space-separated suggestions.
        // That is why Admin's single entry lists both admin and auction, while Alice, who has no
        // op level, gets only auction.
        start().run("complete Alice /eco hub w", "complete Alice /eco a", "complete Admin /eco a");
        assertEquals(List.of("wallet", "auction"), server.said("Alice"));
        assertEquals(List.of("admin auction"), server.said("Admin"));
    }

    @Test
    void payRefusesYourselfMoreThanYouHoldAndTheLockedStartingBalance() throws Exception {
        // The 50 is refused although Alice holds 100, because her starting balance cannot be spent
        // yet. With 20 granted, 500 is still more than she holds.
        start().run("as Alice /eco pay Alice 5", "as Alice /eco pay Bob 50");
        List<String> said = server.said("Alice");
        assertEquals("You cannot pay yourself.", said.get(0));
        assertTrue(said.get(1).contains("you can spend 0 credits"), said.get(1));
        server.run("as Admin /eco admin give Alice 20", "as Alice /eco pay Bob 500");
        assertEquals(List.of("Payment failed."), server.said("Alice"));
        // The starting balance unlocks after its vesting play time.
        server.run("tick 36000", "as Alice /eco pay Bob 120", "as Alice /eco balance");
        // Once the vesting time has passed, the 100 starting credits join the 20 granted, so
        // exactly 120 can be sent and the balance drops to 0.
        assertEquals(List.of("Sent 120 credits.", "Balance: 0 credits"), server.said("Alice"));
    }

    @Test
    void theStartingBalanceUnlocksAfterVestingForAnAccountNothingOpened() throws Exception {
        // No grant or payment touched Alice's account first, yet ticking past the vesting time
        // still frees the 100 starting credits.
        start().run("tick 37200", "as Alice /eco pay Bob 60");
        assertEquals(List.of("Sent 60 credits."), server.said("Alice"));
    }

    @Test
    void anotherPlayersBalanceAndAdminCommandsNeedTheirOpLevel() throws Exception {
        // Mod joins at op level 2, and the said call drops whatever Mod was sent on joining.
        start().run("join Mod 2");
        server.said("Mod");
        // Bob has no op level and cannot look up another player. Mod at level 2 can, but giving
        // needs level 3. Admin's set and take leave Bob 40 - 15 = 25. Each refused command replies
        // "Incorrect argument", just as a branch missing from the command tree would.
        server.run("as Bob /eco balance Alice", "as Mod /eco balance Alice",
                "as Mod /eco admin give Bob 5", "as Admin /eco admin set Bob 40", "as Admin /eco admin take Bob 15",
                "as Bob /eco balance");
        // Reading Bob's text drains his queue, including his balance reply, so the balance is
        // asked for again below.
        assertTrue(server.text("Bob").startsWith("Incorrect argument"));
        List<String> mod = server.said("Mod");
        assertEquals("Balance: 100 credits", mod.get(0));
        assertTrue(mod.get(1).startsWith("Incorrect argument"), mod.get(1));
        server.run("as Bob /eco balance");
        assertEquals(List.of("Balance: 25 credits"), server.said("Bob"));
    }

    @Test
    void adminMutationsOffInTheConfigRefuseGiveAndMarketSwitch() throws Exception {
        // With admin mutations turned off, both give and market are refused as unknown arguments,
        // and Alice keeps her 100.
        start("adminMutationsEnabled = false").run("as Admin /eco admin give Alice 500", "as Admin /eco admin market close",
                "as Alice /eco balance");
        List<String> admin = server.said("Admin");
        assertTrue(admin.get(0).startsWith("Incorrect argument") && admin.get(1).startsWith("Incorrect argument"), admin.toString());
        assertEquals(List.of("Balance: 100 credits"), server.said("Alice"));
    }

    @Test
    void privacyLoggingOptOutStopsHistoryRows() throws Exception {
        // Opting out keeps the grant out of history. After opting back in, the next grant is
        // logged, and the first line said returns is the opt-in confirmation.
        start().run("as Alice /eco privacy logging true", "as Admin /eco admin give Alice 50", "as Alice /eco history");
        assertEquals(List.of("Your transactions will no longer be logged.", "Last 0 transactions:"), server.said("Alice"));
        server.run("as Alice /eco privacy logging false", "as Admin /eco admin give Alice 50", "as Alice /eco history");
        List<String> said = server.said("Alice");
        assertEquals("Last 1 transactions:", said.get(1));
    }

    @Test
    void reportsAndTheMarketSwitch() throws Exception {
        // Commands without an "as" prefix run from the console, whose replies are read under the
        // name console.
        start().run("/eco admin supply", "/eco admin health", "/eco admin stocks", "/eco admin houses");
        String reports = server.text("console");
        assertTrue(reports.contains("Circulating 0, reserve 250000"), reports);
        assertTrue(reports.contains("Ledger: healthy"), reports);
        assertTrue(reports.contains("Harvest Co. (Farming, Risky)"), reports);
        assertTrue(reports.contains("General Trading House"), reports);
        server.run("/eco admin market close");
        assertEquals(List.of("The market is now closed."), server.said("console"));
        server.run("/eco admin market open");
        assertEquals(List.of("The market is now open."), server.said("console"));
    }

    @Test
    void theEconomyTicksAndTheSimulationAdvances() throws Exception {
        // Before the first tick the simulation reports that it has not started. One tick runs a
        // step and brings it up to date.
        start().run("/eco admin sim");
        assertTrue(server.text("console").contains("Not started yet."));
        server.run("tick", "/eco admin sim");
        String status = server.text("console");
        assertTrue(status.contains("Last step:") && status.contains("Up to date."), status);
    }
}

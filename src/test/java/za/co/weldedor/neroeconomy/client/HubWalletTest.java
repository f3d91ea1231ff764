/*
 * Checks the wallet tab at a bank terminal with Alice and Bob online. A payment needs a name, an
 * amount and two presses, and changing the amount between the presses drops the first one. Credits
 * waiting from an accepted offer move into the balance on Collect. The logging button switches
 * logging off, and My Data reports what is kept.
 */
package za.co.weldedor.neroeconomy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;

/** The hub's wallet tab at a bank terminal: paying, collecting, the logging switch and My Data. */
class HubWalletTest extends ServerTest {
    private void open() throws Exception {
        server = TestServer.withConfig(dir, Client.SPENDABLE).join("Alice 4", "Bob");
        server.run("hold Alice neroeconomy:bank_terminal", "place Alice 0 64 2", "use Alice 0 64 2", "tick");
    }

    @Test
    void payTakesTwoPressesThenMovesTheCredits() throws Exception {
        open();
        server.run("type Player Bob", "type Credits 25", "press Pay");
        assertTrue(Client.screen(server).contains("\"Pay 25 credits to Bob? Press Confirm.\""));
        // Bob's balance is read before and after the confirming press: 1000 first, then the
        // payment notice, then 1025.
        server.run("as Bob /eco balance", "press Pay", "as Bob /eco balance");
        assertEquals(List.of("Balance: 1000 credits", "You received 25 credits.", "Balance: 1025 credits"), server.said("Bob"));
        String wallet = Client.screen(server);
        // Alice is left with 1000 - 25 = 975 and a Player payment row in her history.
        assertTrue(wallet.contains("\"Balance: 975 credits\"") && wallet.contains("\"Player payment\""), wallet);
    }

    @Test
    void anArmedPaymentIsDisarmedWhenItsAmountChanges() throws Exception {
        open();
        server.run("type Player Bob", "type Credits 25", "press Pay");
        assertTrue(Client.screen(server).contains("button \"Confirm?\""));
        // Editing the amount drops the armed confirm, so the button reads Pay again with the
        // starting hint.
        server.run("type Credits 30");
        String wallet = Client.screen(server);
        assertTrue(wallet.contains("button \"Pay\"") && wallet.contains("\"Enter a name and amount, then press Pay.\""), wallet);
        // This press only re-arms the payment for 30, so Bob still has 1000.
        server.run("press Pay", "as Bob /eco balance");
        assertEquals(List.of("Balance: 1000 credits"), server.said("Bob"));
    }

    @Test
    void collectMovesWaitingCreditsIntoTheBalance() throws Exception {
        open();
        // The credits asked in an accepted offer wait for the sender to collect them; the wallet page
        // refreshes within a second.
        server.run("as Alice /eco offer send Bob credits 1 ask credits 50");
        // Alice's first reply names the offer. Its second space-separated word is passed to Bob's
        // accept command.
        String sent = server.said("Alice").get(0);
        server.run("as Bob /eco offer accept " + sent.split(" ")[1], "tick 20");
        assertTrue(Client.screen(server).contains("\"Waiting to collect: 50 credits\""));
        server.run("press Collect");
        String wallet = Client.screen(server);
        // Alice gave 1 with the offer and collects 50, so 1000 - 1 + 50 = 1049.
        assertTrue(wallet.contains("\"Balance: 1049 credits\"") && wallet.contains("\"Nothing waiting to collect.\""), wallet);
    }

    @Test
    void loggingSwitchesOffAndMyDataCountsWhatIsKept() throws Exception {
        open();
        // One press switches logging off, with no confirm step.
        server.run("press Logging: on");
        assertEquals(List.of("Your transactions will no longer be logged."), server.said("Alice"));
        assertTrue(Client.screen(server).contains("button \"Logging: off\""));
        server.run("press My Data");
        String data = Client.screen(server);
        assertTrue(data.contains("\"What the economy keeps about you, by kind:\"") && data.contains("\"Logging opted out\""), data);
        server.run("press Back");
        // Back leaves My Data for the wallet page, and its History heading shows again.
        assertTrue(Client.screen(server).contains("\"History\""));
    }
}

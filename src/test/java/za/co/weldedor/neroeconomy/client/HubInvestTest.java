/*
 * Exercises the invest tab at an exchange terminal. open joins Alice as an operator with
 * shareHoldMinutes at 0 and opens the hub. One test buys and sells Ironworks shares with real
 * credits. The other trades a practice bond in a separate book of play credits. Both tests quote
 * before any purchase and need a second press to confirm it.
 */
package za.co.weldedor.neroeconomy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;

/** The hub's invest tab at an exchange terminal: view, quote, buy and sell shares; practice bonds, redeem, reset. */
class HubInvestTest extends ServerTest {
    private void open() throws Exception {
        // shareHoldMinutes = 0 is added to the spendable config, because the sell test sells
        // shares it bought moments earlier.
        server = TestServer.withConfig(dir, Client.SPENDABLE, "shareHoldMinutes = 0").join("Alice 4");
        server.run("hold Alice neroeconomy:exchange_terminal", "place Alice 1 64 1", "use Alice 1 64 1", "tick");
    }

    @Test
    void sharesAreQuotedBoughtAndSoldFromThePortfolio() throws Exception {
        open();
        // Picks the Ironworks share and offers to spend up to 500 credits.
        server.run("press Ironworks", "press Next", "type Credits 500", "press Quote");
        String quote = Client.screen(server);
        // 4 units at 100.50 cost 402, and the fee of 5 brings the total to 407. The rest of the
        // 500 is not spent.
        assertTrue(quote.contains("\"You pay 407 (fee 5)\"") && quote.contains("\"You get 4 units\""), quote);
        server.run("press Buy at the quote", "press Buy at the quote");
        assertEquals("Bought 4 Ironworks at 100.50: 402 credits, fee 5, 407 in all.", server.said("Alice").get(0));
        // Selling asks for a quote first, then takes two presses.
        server.run("press Portfolio", "press Ironworks", "press Sell the picked", "press Sell the picked");
        // After the quote press and the arming press, nothing has been said yet. The third press
        // makes the sale.
        assertEquals(List.of(), server.said("Alice"));
        server.run("press Sell the picked", "as Alice /eco invest portfolio");
        String sold = server.text("Alice");
        assertTrue(sold.startsWith("Sold 4 Ironworks"), sold);
        assertTrue(Client.screen(server).contains("\"You hold nothing yet.\""));
    }

    @Test
    void practiceBondsAreBoughtRedeemedAndTheBookReset() throws Exception {
        open();
        // Buys a 1-day practice bond on the index for 50 play credits, using the usual quote and
        // two presses.
        server.run("press Practice", "press Stocks, the index", "press 1-day", "press Next", "type Credits 50",
                "press Quote", "press Buy at the quote", "press Buy at the quote", "press Portfolio");
        assertEquals(List.of("[Practice] Bought a 1-day bond: 50 credits + 0 interest, matures in 24h 00m."), server.said("Alice"));
        // The practice book starts at 10000 play credits, so 10000 - 50 = 9950 remain.
        assertTrue(Client.screen(server).contains("\"Practice mode: 9950 play cre...\""));
        // Early redemption and reset each take two presses. The reset puts the book back to 10000.
        server.run("press 1-day", "press Sell the picked", "press Sell the picked", "press Reset", "press Reset");
        assertEquals(List.of("[Practice] Bond redeemed early: 50 credits back, 0 interest given up.",
                "[Practice] Practice book reset. Balance: 10000 credits"), server.said("Alice"));
        // Alice's real balance is still the starting 1000, so the practice trades never touched
        // it.
        server.run("as Alice /eco balance");
        assertEquals(List.of("Balance: 1000 credits"), server.said("Alice"));
    }
}

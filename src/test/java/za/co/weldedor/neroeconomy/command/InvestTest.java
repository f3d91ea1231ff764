/*
 * Plays the investment commands on a fresh world. The tests cover the list of stocks and bonds
 * with their buy and sell prices, buying with an amount of credits, and the one-hour hold before
 * units can be sold. They also cover bond purchase with early redemption and a separate practice
 * book with its own balance. TestClock is moved forward to pass the hold period.
 */
package za.co.weldedor.neroeconomy.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;
import za.co.weldedor.neroeconomy.economy.TestClock;

/** The stock exchange from the mod's stock files: listing, buying, the hold period before selling, bonds and practice. */
class InvestTest extends ServerTest {
    @Test
    void stocksAreBoughtAndSoldOnlyAfterTheHoldPeriod() throws Exception {
        // Alice has 1100 credits: the 100 she starts with plus the 1000 granted.
        server = TestServer.withConfig(dir, Trade.NO_HANDBOOK)
                .run("join Alice", "/eco admin give Alice 1000", "as Alice /eco invest list");
        String list = server.text("Alice");
        // The buy and sell prices sit either side of the stock price: 40.40 and 39.60 around
        // Harvest Co.'s 40, and 100.50 and 99.50 around Ironworks' 100.
        assertTrue(list.startsWith("Investments:\nHarvest Co. (neroeconomy:harvest_co): buy 40.40, sell 39.60, 0.00% today, Risky"), list);
        assertTrue(list.contains("\nIronworks (neroeconomy:ironworks): buy 100.50, sell 99.50,"), list);
        assertTrue(list.contains("\n1-day (1d): +0.80% over 1 days, Bond"), list);

        // 500 credits buy 4 units, since 4 x 100.50 = 402 plus a fee of 5 fits and a fifth unit
        // would not. The portfolio values them at the 99.50 sell price, 398 in all, 4 below cost.
        server.run("as Alice /eco invest buy neroeconomy:ironworks 500", "as Alice /eco invest sell neroeconomy:ironworks all",
                "as Alice /eco invest portfolio");
        String bought = server.text("Alice");
        assertTrue(bought.startsWith("Bought 4 Ironworks at 100.50: 402 credits, fee 5, 407 in all.\nYou can sell these after 1h 00m.\n"
                + "Those units are still in their holding period.\nYou can sell 0 units now; the rest in 59m"), bought);
        assertTrue(bought.contains("Ironworks: 4 units, cost 402, value 398 (-4), 0 sellable"), bought);

        // 61 minutes pass the one-hour hold, so all four units sell and the portfolio empties.
        TestClock.advanceMinutes(61);
        server.run("tick", "as Alice /eco invest sell neroeconomy:ironworks all", "as Alice /eco invest portfolio");
        String sold = server.text("Alice");
        assertTrue(sold.startsWith("Sold 4 Ironworks"), sold);
        assertTrue(sold.endsWith("You hold no investments."), sold);
    }

    @Test
    void bondsAreRedeemedAndThePracticeBookResets() throws Exception {
        // A one-day bond of 200 credits earns 1 interest, where 0.80% of 200 is 1.6.
        server = TestServer.withConfig(dir, Trade.NO_HANDBOOK)
                .run("join Bob", "/eco admin give Bob 1000", "as Bob /eco invest bond buy 1d 200", "as Bob /eco invest bond buy 2d 200");
        String bond = server.text("Bob");
        assertTrue(bond.startsWith("Bought a 1-day bond: 200 credits + 1 interest, matures in 2"), bond);
        // The id is read from the first reply, the one-day bond's, and redeeming it early returns
        // the 200 without interest. The 1100 is Bob's 100 start plus the 1000 grant, with no
        // credits left in any bond.
        server.run("as Bob /eco invest bond redeem " + Trade.shortId(bond), "as Bob /eco balance");
        assertEquals("Bond redeemed early: 200 credits back, 1 interest given up.\nBalance: 1100 credits", server.text("Bob"));

        // On a fresh world a stock is found before anything has listed the stocks, and by its path too.
        server.run("as Bob /eco invest practice buy harvest_co 300", "as Bob /eco invest practice portfolio", "as Bob /eco balance",
                "as Bob /eco invest practice reset", "as Bob /eco invest practice portfolio");
        String practice = server.text("Bob");
        // Trims everything before the first practice-tagged reply.
        practice = practice.substring(practice.indexOf("[Practice]"));
        // Practice money buys 7 units at 40.40 for 300, since 8 would cost 323.20. Bob's real
        // balance stays at 1100, and reset puts the practice balance back to 10000 with no
        // holdings.
        assertTrue(practice.startsWith("[Practice] Bought 7 Harvest Co. at 40.40"), practice);
        assertTrue(practice.contains("[Practice] Harvest Co.: 7 units"), practice);
        assertTrue(practice.endsWith("Balance: 1100 credits\n[Practice] Practice book reset. Balance: 10000 credits\n"
                + "[Practice] Practice balance: 10000 credits\n[Practice] You hold no investments."), practice);
    }
}

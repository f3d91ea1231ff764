/*
 * Checks credit chip redemption at a bank terminal with the daily limit set to one: the first use
 * pays into Alice's wallet, the second is refused and its chip stays in hand.
 */
package za.co.weldedor.neroeconomy.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;

/** A credit chip used on a bank terminal pays its value out of the reserve. */
class CreditChipTest extends ServerTest {
    @Test
    void aChipUsedOnABankTerminalPaysOutUpToTheDailyLimit() throws Exception {
        // Alice holds two chips, one more than the daily limit allows.
        server = TestServer.withConfig(dir, "creditChipDailyLimit = 1").run("join Alice", "hold Alice neroeconomy:bank_terminal",
                "place Alice 0 64 2", "hold Alice neroeconomy:credit_chip 2");
        server.said("Alice");
        server.said("console");
        // Worked balance: her starting 100 plus one chip's 100 gives 200.
        server.run("use Alice 0 64 2", "use Alice 0 64 2", "inv Alice", "as Alice /eco balance");
        assertEquals(List.of("Redeemed for 100 credits (100% of face value).", "You can redeem only 1 credit chips a day.",
                "Balance: 200 credits"), server.said("Alice"));
        // The console marks the first use SUCCESS and the second FAIL, leaving one chip.
        assertEquals(List.of("Alice used neroeconomy:bank_terminal at 0 64 2: SUCCESS",
                "Alice used neroeconomy:bank_terminal at 0 64 2: FAIL", "Alice's inventory: [hand 0: 1 neroeconomy:credit_chip]"),
                server.said("console"));
    }
}

/*
 * Drives a test server through "link" and "act" commands and checks the JSON lines that Link
 * replies print, the balance events, and the daily remote spend limit. Each test starts from the
 * server built in start(), with a 100-credit daily limit, players Alice and Bob joined, and
 * "linkwatch" run. json() takes the latest line on a player's link channel, checks its prefix and
 * parses the rest as a JSON object.
 */
package za.co.weldedor.neroeconomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A remote Link client: sections, actions with their gates, and live events. */
class LinkTest extends ServerTest {
    @BeforeEach
    void start() throws Exception {
        // With the limit at 100, every leftToday value below is 100 minus what remote actions
        // spent that day.
        server = TestServer.withConfig(dir, "startingBalanceVestMinutes = 0", "remoteDailySpendLimit = 100")
                .join("Alice", "Bob").run("linkwatch");
    }

    /** The JSON after `<section or action> ` in the one line a Link line printed for the player. */
    private JsonObject json(String player, String prefix) {
        // The "link:" prefix selects the lines sent to that player's Link client rather than the
        // in-game chat.
        String line = server.text("link:" + player);
        assertTrue(line.startsWith(prefix), line);
        // Everything after the prefix must be a JSON object, or parsing throws and the test fails.
        return JsonParser.parseString(line.substring(prefix.length())).getAsJsonObject();
    }

    @Test
    void aRemoteClientReadsPaysAndHearsTheBalance() throws Exception {
        server.run("link Alice balance");
        assertEquals(100, json("Alice", "balance ").get("balance").getAsLong());

        server.run("act Alice pay {\"recipient\":\"Bob\",\"amount\":60}");
        // The 60 credits paid leave Alice 100 - 60 = 40.
        assertEquals(40, json("Alice", "pay ok ").get("balance").getAsLong());
        assertEquals("You received 60 credits.", server.text("Bob"));

        // After 40 ticks the watched client has received a balance event carrying the new balance.
        server.run("tick 40");
        JsonObject event = json("Alice", "event neroeconomy:balance ");
        assertEquals(40, event.get("balance").getAsLong());
        server.run("link Alice summary");
        // Only the 60 paid so far counts against the limit, so 100 - 60 = 40 is left today.
        assertEquals(40, json("Alice", "summary ").getAsJsonObject("remote").get("leftToday").getAsLong());
    }

    @Test
    void aBondBoughtCountsTowardTheDailyLimit() throws Exception {
        server.run("act Alice bond_buy {\"term\":\"3d\",\"principal\":70}");
        JsonObject bought = json("Alice", "bond_buy ok ");
        assertEquals(70, bought.get("paid").getAsLong());
        // The 70 principal counts as remote spending, so 100 - 70 = 30 is left.
        assertEquals(30, bought.getAsJsonObject("remote").get("leftToday").getAsLong());
    }

    @Test
    void actionsStopAtTheDailyLimitAndWhereThePlayerMustBeOnline() throws Exception {
        server.run("act Alice pay {\"recipient\":\"Bob\",\"amount\":70}");
        server.said("link:Alice");
        // 70 already spent plus 40 would make 110, over the 100 limit, so the reply is VALIDATION
        // and Alice's balance stays at 30.
        server.run("act Alice pay {\"recipient\":\"Bob\",\"amount\":40}");
        String refused = server.text("link:Alice");
        assertTrue(refused.startsWith("pay VALIDATION"), refused);
        assertEquals("Balance: 30 credits", server.run("as Alice /eco balance").text("Alice"));

        // With Bob gone, an action that needs him online is refused with PLAYER_OFFLINE_REQUIRED,
        // while a pay still goes through.
        server.run("leave Bob", "act Bob vault_deposit {\"qty\":1}");
        assertTrue(server.text("link:Bob").startsWith("vault_deposit PLAYER_OFFLINE_REQUIRED"));
        server.run("act Bob pay {\"recipient\":\"Alice\",\"amount\":5}");
        assertTrue(server.text("link:Bob").startsWith("pay ok"));
    }
}

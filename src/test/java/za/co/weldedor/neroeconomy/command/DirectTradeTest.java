/*
 * Exercises /trade requests between four joined players. A request reaches its target with Accept
 * and Decline buttons and lasts 30 seconds, and an accept opens a DirectTradeMenu for both sides.
 * A decline, the rate limit, an unknown name and muting each refuse a request. Replies are read
 * per player, and the host's player objects show which menu is open.
 */
package za.co.weldedor.neroeconomy.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import za.co.weldedor.neroeconomy.ServerTest;
import za.co.weldedor.neroeconomy.TestServer;
import za.co.weldedor.neroeconomy.menu.DirectTradeMenu;

/** Live direct trades asked for with /trade: the request, its answer, and muting. */
class DirectTradeTest extends ServerTest {
    @BeforeEach
    void start() throws Exception {
        server = TestServer.withConfig(dir, Trade.NO_HANDBOOK).run("join Alice", "join Bob", "join Carol", "join Dave");
    }

    @Test
    void anAcceptedRequestOpensTheTradeWindowForBoth() throws Exception {
        server.run("as Alice /trade Bob");
        assertEquals("Trade request sent. It lasts 30 seconds.", server.text("Alice"));
        assertEquals("Alice wants to trade with you (30 seconds to answer).\n[Accept]   [Decline]", server.text("Bob"));
        // Accept names the requester, and both players must end up in the same kind of trade
        // window.
        server.run("as Bob /eco trade accept Alice");
        assertInstanceOf(DirectTradeMenu.class, server.host.player("Alice").containerMenu);
        assertInstanceOf(DirectTradeMenu.class, server.host.player("Bob").containerMenu);
    }

    @Test
    void requestsAreDeclinedRateLimitedAndRefusedWhileMuted() throws Exception {
        // Alice's second request right after the decline is refused as too many, and Zed is not
        // online. Bob's later accept finds no pending request from Alice.
        server.run("as Alice /trade Bob", "as Bob /trade decline", "as Alice /trade Bob", "as Alice /trade Zed", "as Bob /trade accept Alice");
        assertEquals("Trade request sent. It lasts 30 seconds.\nYour trade request was declined.\n"
                + "Slow down: too many trade requests.\nThat player is not online.", server.text("Alice"));
        assertEquals("Alice wants to trade with you (30 seconds to answer).\n[Accept]   [Decline]\nTrade request declined.\n"
                + "That player has not asked to trade with you.", server.text("Bob"));
        // Carol mutes trades, so Dave's request never reaches her, and her accept without a name
        // finds nothing. No window opens for her.
        server.run("as Carol /trade mute true", "as Dave /trade Carol", "as Carol /trade accept");
        assertEquals("You will no longer receive offers.\nThat player has not asked to trade with you.", server.text("Carol"));
        assertEquals("That player cannot trade right now.", server.text("Dave"));
        assertNull(server.host.player("Carol").containerMenu);
    }
}

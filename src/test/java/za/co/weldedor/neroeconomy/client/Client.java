package za.co.weldedor.neroeconomy.client;

import za.co.weldedor.neroeconomy.TestServer;

/** The config under which players can spend their starting balance at once, and reading the client's screen. */
public final class Client {
    /** Config lines: each player gets 1000 credits, unlocked. */
    static final String SPENDABLE = "startingBalance = 1000\nstartingBalanceVestMinutes = 0";

    private Client() {}

    /** What the client's open screen shows now. */
    public static String screen(TestServer server) throws Exception {
        server.said("client");
        server.run("screen");
        return server.text("client");
    }
}

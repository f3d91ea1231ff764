// Stand-in for net.neoforged.fml.loading.FMLEnvironment: the side and whether this is a production (not dev) run.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    protected FMLEnvironment() {}

    public static boolean isProduction() { return true; }

    /** The host is a client with its own server, so client setup runs. */
    public static Dist getDist() { return Dist.CLIENT; }
}

// Stand-in for net.neoforged.fml.loading.FMLEnvironment: the side and whether this is a production run (not
// a development run, which the system property neoforge.development=true marks).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    protected FMLEnvironment() {}

    public static boolean isProduction() { return !Boolean.getBoolean("neoforge.development"); }

    /** The host is a client with its own server, so client setup runs. */
    public static Dist getDist() { return Dist.CLIENT; }
}

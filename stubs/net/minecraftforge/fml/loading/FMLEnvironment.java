// Stand-in for net.minecraftforge.fml.loading.FMLEnvironment: the side and whether this is a production run (not
// a development run, which the system property forge.development=true marks).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static final boolean production = !Boolean.getBoolean("forge.development");
    /** The host is a client with its own server, so client setup runs. */
    public static final Dist dist = Dist.CLIENT;

    protected FMLEnvironment() {}
}

// Stand-in for za.co.weldedor.nerolandcore.progression.CoreGates: ids of the gates the core itself defines.
package za.co.weldedor.nerolandcore.progression;

import net.minecraft.resources.Identifier;

public class CoreGates {
    public static final Identifier REACHED_ORBIT = Identifier.fromNamespaceAndPath("nerolandcore", "reached_orbit");

    protected CoreGates() {}
}

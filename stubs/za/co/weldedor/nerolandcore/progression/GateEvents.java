// Stand-in for za.co.weldedor.nerolandcore.progression.GateEvents: the gate-change event record.
package za.co.weldedor.nerolandcore.progression;

import net.minecraft.resources.Identifier;

public class GateEvents {
    protected GateEvents() {}

    /** target is the player's UUID string for PLAYER scope. */
    public record GateChange(Identifier gate, GateScope scope, String target, boolean open) {
    }
}

// Stand-in for za.co.weldedor.nerolandcore.progression.GateScope: what a gate applies to (only per-player gates are used).
package za.co.weldedor.nerolandcore.progression;

public enum GateScope {
    PLAYER;
}

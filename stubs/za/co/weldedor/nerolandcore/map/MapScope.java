// Stand-in for za.co.weldedor.nerolandcore.map.MapScope: who sees a layer (the viewer's own data, or everyone's).
package za.co.weldedor.nerolandcore.map;

public enum MapScope {
    OWNER, PUBLIC;
}

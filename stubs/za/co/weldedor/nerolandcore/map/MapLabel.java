// Stand-in for za.co.weldedor.nerolandcore.map.MapLabel: a marker label (a translation key).
package za.co.weldedor.nerolandcore.map;

public class MapLabel {
    private final String key;

    private MapLabel(String key) {
        this.key = key;
    }

    public static MapLabel translatable(String key) {
        return new MapLabel(key);
    }

    @Override
    public String toString() {
        return key;
    }
}

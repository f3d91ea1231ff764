// Stand-in for net.minecraft.world.level.material.MapColor: the game's map colours of blocks (inert).
package net.minecraft.world.level.material;

public class MapColor {
    public static MapColor METAL = null;
    protected MapColor() {}
}

// Stand-in for net.minecraft.world.level.block.SoundType: the game's block sound sets (inert).
package net.minecraft.world.level.block;

public class SoundType {
    public static SoundType METAL = null;
    protected SoundType() {}
}

// Stand-in for net.minecraft.world.level.block.Blocks: the vanilla blocks the mod names, registered.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Registers each named block as a plain Block with default properties, so chest, barrel and
 * lectern carry no block entity, unlike the game.
 */
public class Blocks {
    public static final Block AIR = register("air");
    public static final Block SMOOTH_QUARTZ = register("smooth_quartz");
    public static final Block QUARTZ_PILLAR = register("quartz_pillar");
    public static final Block CHISELED_QUARTZ_BLOCK = register("chiseled_quartz_block");
    public static final Block SMOOTH_STONE = register("smooth_stone");
    public static final Block POLISHED_ANDESITE = register("polished_andesite");
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate");
    public static final Block CHISELED_DEEPSLATE = register("chiseled_deepslate");
    public static final Block CHEST = register("chest");
    public static final Block IRON_BLOCK = register("iron_block");
    public static final Block BARREL = register("barrel");
    public static final Block LECTERN = register("lectern");

    private static Block register(String name) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", name),
                new Block(BlockBehaviour.Properties.of()));
    }
}

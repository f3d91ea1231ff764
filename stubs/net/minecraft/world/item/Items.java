// Stand-in for net.minecraft.world.item.Items: the vanilla items, registered in BuiltInRegistries.ITEM.
package net.minecraft.world.item;

import java.util.function.UnaryOperator;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Items {
    public static final Item AIR = register("air");
    /**
     * These are plain items here, whereas the game registers stone, cobblestone, dirt, logs,
     * planks, torch, chest, bell and command block as block items. So here Item.byBlock does not
     * find them, and useOn places nothing.
     */
    public static final Item STONE = register("stone");
    public static final Item COBBLESTONE = register("cobblestone");
    public static final Item DIRT = register("dirt");
    public static final Item OAK_LOG = register("oak_log");
    public static final Item OAK_PLANKS = register("oak_planks");
    public static final Item TORCH = register("torch");
    public static final Item CHEST = register("chest");
    public static final Item COAL = register("coal");
    public static final Item IRON_INGOT = register("iron_ingot");
    public static final Item GOLD_INGOT = register("gold_ingot");
    public static final Item COPPER_INGOT = register("copper_ingot");
    public static final Item DIAMOND = register("diamond");
    public static final Item EMERALD = register("emerald");
    public static final Item REDSTONE = register("redstone");
    public static final Item WHEAT_SEEDS = register("wheat_seeds");
    public static final Item WHEAT = register("wheat");
    public static final Item BREAD = register("bread");
    public static final Item APPLE = register("apple");
    public static final Item EGG = register("egg", p -> p.stacksTo(16));
    public static final Item ENDER_PEARL = register("ender_pearl", p -> p.stacksTo(16));
    public static final Item NAME_TAG = register("name_tag");
    public static final Item BELL = register("bell");
    public static final Item COMMAND_BLOCK = register("command_block");
    public static final Item SADDLE = register("saddle", p -> p.stacksTo(1));
    public static final Item WRITABLE_BOOK = register("writable_book", p -> p.stacksTo(1));
    public static final Item IRON_SWORD = register("iron_sword", p -> p.durability(250));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", p -> p.durability(250));
    public static final Item DIAMOND_SWORD = register("diamond_sword", p -> p.durability(1561));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", p -> p.durability(1561));

    private Items() {}

    private static Item register(String name) {
        return register(name, UnaryOperator.identity());
    }

    private static Item register(String name, UnaryOperator<Item.Properties> properties) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", name);
        Item item = new Item(properties.apply(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))));
        return Registry.register(BuiltInRegistries.ITEM, id, item);
    }
}

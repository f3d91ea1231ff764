// Stand-in for net.minecraft.world.entity.EntityType: an entity kind with its category, registered in BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;

/**
 * Only twelve kinds are defined here, each with just a category and a description id, while the
 * game's class has many more kinds and properties.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<Entity> PIG = register("pig", MobCategory.CREATURE);
    public static final EntityType<Entity> COW = register("cow", MobCategory.CREATURE);
    public static final EntityType<Entity> SHEEP = register("sheep", MobCategory.CREATURE);
    public static final EntityType<Entity> CHICKEN = register("chicken", MobCategory.CREATURE);
    public static final EntityType<Entity> ZOMBIE = register("zombie", MobCategory.MONSTER);
    public static final EntityType<Entity> SKELETON = register("skeleton", MobCategory.MONSTER);
    public static final EntityType<Entity> CREEPER = register("creeper", MobCategory.MONSTER);
    public static final EntityType<Entity> SPIDER = register("spider", MobCategory.MONSTER);
    public static final EntityType<Entity> ENDERMAN = register("enderman", MobCategory.MONSTER);
    public static final EntityType<Entity> VILLAGER = register("villager", MobCategory.MISC);
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", MobCategory.MISC);
    public static final EntityType<Player> PLAYER = register("player", MobCategory.MISC);

    private final MobCategory category;
    private final String descriptionId;

    private EntityType(MobCategory category, String descriptionId) {
        this.category = category;
        this.descriptionId = descriptionId;
    }

    private static <T extends Entity> EntityType<T> register(String name, MobCategory category) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("minecraft", name),
                new EntityType<>(category, "entity.minecraft." + name));
    }

    public MobCategory getCategory() { return category; }
    public String getDescriptionId() { return descriptionId; }
    public Component getDescription() { return Component.translatable(descriptionId); }

    @Override
    public String toString() { return descriptionId; }
}

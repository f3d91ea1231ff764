// Part of the stand-in host: console lines for items and entities: give, hold, a player's inventory, kills.
package host;

import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class ItemLines implements Lines {
    @Override
    public boolean run(Host host, String line, String[] words, Consumer<String> out) throws Exception {
        switch (words[0]) {
            case "give" -> give(host.player(words[1]), item(words[2]), count(words, 3), out);
            case "hold" -> hold(host.player(words[1]), words);
            case "inv" -> inventory(host.player(words[1]), out);
            case "kill" -> kill(host, host.player(words[1]), words[2]);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** The item of an id ("minecraft:" when no namespace is given); air or an unknown id is an error. */
    static Item item(String id) {
        Identifier key = Identifier.tryParse(id);
        return BuiltInRegistries.ITEM.getOptional(key).filter(item -> item != Items.AIR)
                .orElseThrow(() -> new IllegalArgumentException("Unknown item " + id));
    }

    private static int count(String[] words, int index) {
        return words.length > index ? Integer.parseInt(words[index]) : 1;
    }

    /** Puts the items into the inventory in stacks of at most the item's stack size, as /give does. */
    private static void give(ServerPlayer player, Item item, int count, Consumer<String> out) {
        int left = count;
        while (left > 0) {
            ItemStack stack = new ItemStack(item, Math.min(left, item.getDefaultMaxStackSize()));
            int size = stack.getCount();
            player.getInventory().add(stack);
            left -= size - stack.getCount();
            if (!stack.isEmpty()) {
                break;
            }
        }
        if (left > 0) {
            out.accept("[console] " + left + " " + item + " did not fit into " + player.getScoreboardName() + "'s inventory");
        }
    }

    /** `hold <player> <slot 0-8>` selects a hotbar slot; `hold <player> <item> [count]` puts a stack in the main hand. */
    private static void hold(ServerPlayer player, String[] words) {
        Inventory inventory = player.getInventory();
        if (words[2].matches("\\d")) {
            inventory.setSelectedSlot(Integer.parseInt(words[2]));
        } else {
            Item item = item(words[2]);
            inventory.setItem(inventory.getSelectedSlot(), new ItemStack(item, Math.min(count(words, 3), item.getDefaultMaxStackSize())));
        }
    }

    private static void inventory(ServerPlayer player, Consumer<String> out) {
        Inventory inventory = player.getInventory();
        StringBuilder text = new StringBuilder(player.getScoreboardName() + "'s inventory:");
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty() || slot == inventory.getSelectedSlot()) {
                text.append(slot == inventory.getSelectedSlot() ? " [hand " : " [").append(slot).append(": ")
                        .append(stack.isEmpty() ? "empty" : stack.toString())
                        .append(stack.getComponentsPatch().isEmpty() ? "" : " (modified)").append("]");
            }
        }
        out.accept("[console] " + text);
    }

    /**
     * The player kills an online player of that name, or else a new living entity of the type beside them; the
     * entity dies at once, so the level never holds it.
     */
    private static void kill(Host host, ServerPlayer killer, String type) {
        ServerPlayer player = host.server.getPlayerList().getPlayerByName(type);
        if (player != null) {
            host.kill(player, new DamageSource(killer));
            return;
        }
        Identifier id = Identifier.tryParse(type);
        EntityType<?> kind = BuiltInRegistries.ENTITY_TYPE.getOptional(id)
                .orElseThrow(() -> new IllegalArgumentException("Unknown entity type " + type));
        if (kind == EntityType.PLAYER) {
            throw new IllegalArgumentException("Players are not created by kill; name an online player");
        }
        LivingEntity victim = new LivingEntity(kind, killer.level()) { };
        victim.setPos(killer.position().x(), killer.position().y(), killer.position().z());
        host.kill(victim, new DamageSource(killer));
        victim.discard();
    }

    @Override
    public String help() {
        return """
                give <name> <item> [count]  a player gets items (e.g. give Alice diamond 10)
                hold <name> <item> [count]  a player holds a stack in the main hand
                hold <name> <slot 0-8>      a player selects a hotbar slot
                inv <name>                  prints a player's inventory
                kill <name> <entity type>   a player kills a new entity of the type (e.g. kill Alice zombie)
                kill <name> <other>         a player kills another online player, who respawns""";
    }
}

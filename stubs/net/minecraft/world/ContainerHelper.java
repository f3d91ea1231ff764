// Stand-in for net.minecraft.world.ContainerHelper: slot-list helpers (split a slot, empty a slot, save and load all slots).
package net.minecraft.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ContainerHelper {
    private ContainerHelper() {}

    /** Splits up to amount off the slot's stack. */
    public static ItemStack removeItem(List<ItemStack> stacks, int slot, int amount) {
        return slot >= 0 && slot < stacks.size() && !stacks.get(slot).isEmpty() && amount > 0
                ? stacks.get(slot).split(amount) : ItemStack.EMPTY;
    }

    /** Empties the slot and returns what it held. */
    public static ItemStack takeItem(List<ItemStack> stacks, int slot) {
        return slot >= 0 && slot < stacks.size() ? stacks.set(slot, ItemStack.EMPTY) : ItemStack.EMPTY;
    }

    /** Writes the non-empty slots under "Items" as a JSON list of {"Slot": i, "id", "count", "components"}. */
    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
        JsonArray list = new JsonArray();
        for (int slot = 0; slot < items.size(); slot++) {
            int index = slot;
            ItemStack stack = items.get(slot);
            if (!stack.isEmpty()) {
                ItemStack.CODEC.encodeStart(JsonOps.INSTANCE, stack).result().ifPresent(json -> {
                    json.getAsJsonObject().addProperty("Slot", index);
                    list.add(json);
                });
            }
        }
        output.putString("Items", list.toString());
    }

    /** Reads what saveAllItems wrote into the matching slots; unreadable entries are skipped. */
    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        String text = input.getStringOr("Items", "");
        if (text == null || text.isEmpty()) {
            return;
        }
        for (JsonElement entry : JsonParser.parseString(text).getAsJsonArray()) {
            int slot = entry.getAsJsonObject().get("Slot").getAsInt();
            if (slot >= 0 && slot < items.size()) {
                ItemStack.CODEC.parse(JsonOps.INSTANCE, entry).result().ifPresent(stack -> items.set(slot, stack));
            }
        }
    }
}

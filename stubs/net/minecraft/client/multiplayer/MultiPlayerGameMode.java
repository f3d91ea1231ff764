// Stand-in for net.minecraft.client.multiplayer.MultiPlayerGameMode: the client's actions on menus, sent to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

public class MultiPlayerGameMode {
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(ClientPacketListener connection) {
        this.connection = connection;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        connection.sendContainerButtonClick(containerId, buttonId);
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int button, ContainerInput input, Player player) {
        connection.sendContainerClick(containerId, slotId, button, input);
    }

    /** The client's side of using the held item: the item's use on the client level (the server does its own). */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        ItemStack stack = player.getMainHandItem();
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().use(player.level(), player, hand);
    }
}

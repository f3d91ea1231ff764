// Stand-in for net.minecraft.client.player.LocalPlayer: the client's own player. Its inventory and position
// follow the server's player; closing a menu tells the server.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends AbstractClientPlayer {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, connection.serverPlayer().getUUID(), connection.serverPlayer().getScoreboardName());
        this.minecraft = minecraft;
        this.connection = connection;
        this.inventory = new Inventory(this);
        syncFromServer();
    }

    /** Takes the server player's inventory, held slot, position and game mode, as the game keeps them in step. */
    public void syncFromServer() {
        ServerPlayer server = connection.serverPlayer();
        Inventory from = server.getInventory();
        for (int slot = 0; slot < from.getContainerSize(); slot++) {
            inventory.setItem(slot, from.getItem(slot).copy());
        }
        inventory.setSelectedSlot(from.getSelectedSlot());
        Vec3 at = server.position();
        setPos(at.x(), at.y(), at.z());
        setCreative(server.isCreative());
    }

    /** Closes the open menu here and on the server. */
    @Override
    public void closeContainer() {
        if (containerMenu != null) {
            connection.sendContainerClose(containerMenu.containerId);
        }
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.setScreen(null);
    }

    /** Moves and turns the player at once (in the game a member of Entity); nothing renders, so the turn is dropped. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
    }

    /** Eye height of a standing player (in the game a member of Entity). */
    public float getEyeHeight() { return 1.62f; }
}

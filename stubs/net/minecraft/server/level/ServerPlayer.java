// Stand-in for net.minecraft.server.level.ServerPlayer: a player connected to the server, standing somewhere in a
// level, with the menu it has open (opened, kept in step with its client, clicked and closed as the game does).
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerSynchronizer;

public class ServerPlayer extends Player {
    /**
     * What the game sends a player's client about menus: the host's client sets it. opened stands for the
     * open-screen packet and returns what carries the menu's slots and data to the client copy (or null).
     */
    public interface MenuSync {
        ContainerSynchronizer opened(ServerPlayer player, AbstractContainerMenu menu, Component title);

        void closed(ServerPlayer player, int containerId);
    }

    public static MenuSync menuSync;

    private final MinecraftServer server;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final PermissionSet permissions;
    private boolean disconnected;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, int opLevel) {
        super(level, name);
        this.server = server;
        this.permissions = PermissionSet.ofLevel(opLevel);
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.inventory = new Inventory(this);
        setPos(0, 64, 0);
    }

    @Override
    public ServerLevel level() { return (ServerLevel) level; }

    public MinecraftServer getServer() { return server; }

    public void sendSystemMessage(Component message) {
        server.tell(name, message);
    }

    public PermissionSet permissions() { return permissions; }
    public ServerStatsCounter getStats() { return stats; }

    /** Alive again after a death, where the player stands (the game respawns the player as a new object, at spawn). */
    public void respawn() { dead = false; }

    public boolean hasDisconnected() { return disconnected; }
    /** The player left: a menu still open closes on the server. */
    public void setDisconnected() {
        disconnected = true;
        doCloseContainer();
    }

    /** Closes what is open, builds the provider's menu with the next container id (1-100) and opens it. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != null) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        ContainerSynchronizer synchronizer = menuSync != null ? menuSync.opened(this, menu, provider.getDisplayName()) : null;
        menu.setSynchronizer(synchronizer);
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    /** The server closes the menu and tells the client. */
    @Override
    public void closeContainer() {
        if (containerMenu != null && menuSync != null) {
            menuSync.closed(this, containerMenu.containerId);
        }
        doCloseContainer();
    }

    /** The menu closes on the server only (the client closed it, or is gone). */
    public void doCloseContainer() {
        if (containerMenu != null) {
            containerMenu.removed(this);
            containerMenu = null;
        }
    }

    /** Each tick the open menu sends its changes, then closes if it is no longer valid. */
    public void tick() {
        if (containerMenu != null) {
            containerMenu.broadcastChanges();
            if (containerMenu != null && !containerMenu.stillValid(this)) {
                closeContainer();
            }
        }
    }

    /** The open menu a client packet names, if this player may still use it; else null. */
    private AbstractContainerMenu usableMenu(int containerId) {
        AbstractContainerMenu menu = containerMenu;
        return isSpectator() || menu == null || menu.containerId != containerId || !menu.stillValid(this) ? null : menu;
    }

    /** A slot click from the client, as the game handles the packet. */
    public void handleContainerClick(int containerId, int slot, int button, ContainerInput input) {
        AbstractContainerMenu menu = usableMenu(containerId);
        if (menu == null || !menu.isValidSlotIndex(slot)) {
            return;
        }
        menu.clicked(slot, button, input, this);
        menu.broadcastChanges();
    }

    /** A menu button press from the client. */
    public void handleContainerButtonClick(int containerId, int buttonId) {
        AbstractContainerMenu menu = usableMenu(containerId);
        if (menu != null && menu.clickMenuButton(this, buttonId)) {
            menu.broadcastChanges();
        }
    }

    /** The client closed its window. */
    public void handleContainerClose(int containerId) {
        if (containerMenu != null && containerMenu.containerId == containerId) {
            doCloseContainer();
        }
    }
}

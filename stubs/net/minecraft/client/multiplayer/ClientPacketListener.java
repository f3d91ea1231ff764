// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener: the client's end of its player's
// connection. What the server sends is handled on the client thread in order; what the client sends is
// handled at once by the server, as the game's server handles those packets.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final ServerPlayer serverPlayer;

    public ClientPacketListener(Minecraft minecraft, ServerPlayer serverPlayer) {
        this.minecraft = minecraft;
        this.serverPlayer = serverPlayer;
    }

    /** The connection of the client that plays as this player, or null when no client does. */
    public static ClientPacketListener of(ServerPlayer player) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection != null && connection.serverPlayer == player ? connection : null;
    }

    /** The player this connection belongs to, on the server. */
    public ServerPlayer serverPlayer() { return serverPlayer; }

    public RegistryAccess registryAccess() { return serverPlayer.registryAccess(); }

    /** The dimensions of the server this client is on. */
    public Set<ResourceKey<Level>> levels() {
        Set<ResourceKey<Level>> levels = new LinkedHashSet<>();
        for (ServerLevel level : serverPlayer.getServer().getAllLevels()) {
            levels.add(level.dimension());
        }
        return levels;
    }

    // ----- from the server ---------------------------------------------------------

    public void handleOpenScreen(int containerId, MenuType<?> type, Component title) {
        minecraft.execute(() -> MenuScreens.create(type, minecraft, containerId, title));
    }

    public void handleContainerContent(int containerId, List<ItemStack> items, ItemStack carried) {
        toOpenMenu(containerId, menu -> menu.initializeContents(items, carried));
    }

    public void handleContainerSetSlot(int containerId, int slot, ItemStack stack) {
        toOpenMenu(containerId, menu -> menu.setItem(slot, stack));
    }

    public void handleContainerSetData(int containerId, int id, int value) {
        toOpenMenu(containerId, menu -> menu.setData(id, value));
    }

    public void handleSetCursorItem(ItemStack stack) {
        minecraft.execute(() -> {
            if (minecraft.player != null && minecraft.player.containerMenu != null) {
                minecraft.player.containerMenu.setCarried(stack);
            }
        });
    }

    public void handleContainerClose(int containerId) {
        minecraft.execute(() -> {
            if (minecraft.player != null) {
                minecraft.player.clientSideCloseContainer();
            }
        });
    }

    /** On the client thread, applies the update to the player's open menu if it is still the given window. */
    private void toOpenMenu(int containerId, Consumer<AbstractContainerMenu> update) {
        minecraft.execute(() -> {
            AbstractContainerMenu menu = minecraft.player == null ? null : minecraft.player.containerMenu;
            if (menu != null && menu.containerId == containerId) {
                update.accept(menu);
            }
        });
    }

    // ----- to the server ---------------------------------------------------------------

    /** A click on a slot of the open menu; the server applies it if that menu is still valid. */
    public void sendContainerClick(int containerId, int slot, int button, ContainerInput input) {
        serverPlayer.getServer().execute(() -> serverPlayer.handleContainerClick(containerId, slot, button, input));
    }

    /** A menu button (such as a price step); the server's menu decides what it does. */
    public void sendContainerButtonClick(int containerId, int buttonId) {
        serverPlayer.getServer().execute(() -> serverPlayer.handleContainerButtonClick(containerId, buttonId));
    }

    public void sendContainerClose(int containerId) {
        serverPlayer.getServer().execute(() -> serverPlayer.handleContainerClose(containerId));
    }

    // ----- the server's menus, as it sends them -------------------------------------------

    /** Each open menu's title, so a client that joins later can show the window too. */
    private static final Map<AbstractContainerMenu, Component> TITLES = new WeakHashMap<>();

    /** Carries a player's menus to the client that plays as that player, as the game's menu packets do. */
    public static final ServerPlayer.MenuSync MENU_SYNC = new ServerPlayer.MenuSync() {
        @Override
        public ContainerSynchronizer opened(ServerPlayer player, AbstractContainerMenu menu, Component title) {
            TITLES.put(menu, title);
            sendTo(player, client -> client.handleOpenScreen(menu.containerId, menu.getType(), title));
            return new Synchronizer(player);
        }

        @Override
        public void closed(ServerPlayer player, int containerId) {
            sendTo(player, client -> client.handleContainerClose(containerId));
        }
    };

    /** Hands a packet to the client that plays as this player, if one does. */
    private static void sendTo(ServerPlayer player, Consumer<ClientPacketListener> packet) {
        ClientPacketListener client = of(player);
        if (client != null) {
            packet.accept(client);
        }
    }

    /** The client has just joined as a player with a window open: the window is shown with all it holds. */
    public void showOpenMenu() {
        AbstractContainerMenu menu = serverPlayer.containerMenu;
        if (menu != null) {
            handleOpenScreen(menu.containerId, menu.getType(), TITLES.getOrDefault(menu, Component.empty()));
            menu.sendAllDataToRemote();
        }
    }

    /** Sends a menu's slots, carried stack and data to the client playing as its player, if there is one. */
    private record Synchronizer(ServerPlayer player) implements ContainerSynchronizer {
        @Override
        public void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried, int[] data) {
            sendTo(player, client -> {
                client.handleContainerContent(menu.containerId, items, carried);
                for (int id = 0; id < data.length; id++) {
                    client.handleContainerSetData(menu.containerId, id, data[id]);
                }
            });
        }

        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            sendTo(player, client -> client.handleContainerSetSlot(menu.containerId, slot, stack));
        }

        @Override
        public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
            sendTo(player, client -> client.handleSetCursorItem(stack));
        }

        @Override
        public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
            sendTo(player, client -> client.handleContainerSetData(menu.containerId, id, value));
        }
    }
}

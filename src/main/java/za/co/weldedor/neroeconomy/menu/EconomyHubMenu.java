/*
 * Drives a hub screen that has no slots. On the server, a HubSession builds pages, and
 * broadcastChanges sends one to the player whenever the PageCoalescer reports a push is due for
 * the current server tick. Intents from the client enter through handle. There they are routed by
 * HubRouter with a context built at that moment, may trigger a refusal message, and then force the
 * coalescer so that a fresh page is pushed. On the client there is no ServerPlayer and therefore
 * no session, so both paths return early. The terminal block entity is exposed through
 * TerminalAnchored and also decides validity.
 */
package za.co.weldedor.neroeconomy.menu;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import za.co.weldedor.neroeconomy.config.EconomyConfig;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.goods.GoodsSource;
import za.co.weldedor.neroeconomy.hub.HubPage;
import za.co.weldedor.neroeconomy.hub.HubRouter;
import za.co.weldedor.neroeconomy.hub.HubSession;
import za.co.weldedor.neroeconomy.hub.HubTab;
import za.co.weldedor.neroeconomy.hub.PageCoalescer;
import za.co.weldedor.neroeconomy.network.HubIntentPayload;
import za.co.weldedor.neroeconomy.network.HubPagePayload;
import za.co.weldedor.neroeconomy.network.IntentGuard;
import za.co.weldedor.neroeconomy.network.NeroEconomyNetwork;
import za.co.weldedor.neroeconomy.registry.ModMenuTypes;

/**
 * One menu for the whole hub. Pages are pushed to the client as
 * {@link HubPagePayload}s; intents come back through {@link #handle}.
 */
public final class EconomyHubMenu extends AbstractContainerMenu implements TerminalAnchored {
    private final BlockEntity terminal;
    private final ServerPlayer serverPlayer;
    private final HubSession session;
    private final PageCoalescer coalescer = new PageCoalescer();

    /**
     * Counts pushed pages; it is pre-incremented, so the first page carries 1, and each page pairs
     * it with containerId.
     */
    private int revision;

    /** Registry construction; it anchors to nothing. */
    public EconomyHubMenu(int id, Inventory inventory) {
        this(id, inventory, null, HubTab.WALLET);
    }

    public EconomyHubMenu(int id, Inventory inventory, BlockEntity terminal, HubTab tab) {
        super(ModMenuTypes.ECONOMY_HUB.get(), id);
        this.terminal = terminal;
        // Null on the client, and then no session is built either.
        this.serverPlayer = inventory.player instanceof ServerPlayer player ? player : null;
        this.session = serverPlayer == null ? null : new HubSession(serverPlayer, terminal, tab);
    }

    @Override
    public BlockEntity terminalAnchor() {
        return terminal;
    }

    @Override
    public boolean stillValid(Player player) {
        // Validity depends on IntentGuard finding the player still anchored to the terminal, which
        // is null for the registry-built menu.
        return IntentGuard.anchored(player, terminal);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        // No slots are ever added, so shift-click has nothing to move.
        return ItemStack.EMPTY;
    }

    @Override
    public void broadcastChanges() {
        // Vanilla sync runs first, and only then does the menu decide whether a page is due.
        super.broadcastChanges();
        if (serverPlayer == null || session == null) {
            return;
        }
        long tick = serverPlayer.level().getServer().getTickCount();
        // The signature is passed as a method reference, so it is computed only if the coalescer
        // calls for it, alongside the tick and the session's interval.
        if (coalescer.due(tick, session.signatureInterval(), session::signature)) {
            push();
        }
    }

    private void push() {
        // Each page is stamped with this menu's id and the next revision before sending.
        HubPage page = session.build().at(containerId, ++revision);
        NeroEconomyNetwork.sendToPlayer(serverPlayer, new HubPagePayload(page));
    }

    /** The one mutating path in. */
    public void handle(ServerPlayer player, HubIntentPayload payload) {
        // Only the menu's own player may act, compared by identity.
        if (session == null || player != serverPlayer) {
            return;
        }
        // The context is rebuilt for each intent, so tab, rows, frozen state, goods permission,
        // admin flag and the mutations switch are read at that moment.
        HubRouter.Context context = new HubRouter.Context(session.tab(), session.rows(),
                EconomyHealth.frozen(), GoodsSource.allowed(player), session.admin(),
                EconomyConfig.ADMIN_MUTATIONS_ENABLED.get());
        HubRouter.Result result = HubRouter.route(payload.intent(), context, session);
        // Only these three results send a chat message; any other result is silent.
        if (result == HubRouter.Result.GOODS_SOURCE) {
            player.sendSystemMessage(Component.translatable("message.neroeconomy.goods_source.refused"));
        } else if (result == HubRouter.Result.MUTATIONS_OFF) {
            player.sendSystemMessage(Component.translatable("gui.neroeconomy.hub.admin.mutations_off"));
        } else if (result == HubRouter.Result.FROZEN) {
            player.sendSystemMessage(Component.translatable("message.neroeconomy.frozen"));
        }
        // Push a page after every intent, changed or not.
        coalescer.force();
    }
}

/*
 * Registers each payload type with its codec and handler in two static lists, which platform code
 * copies out through clientbound() and serverbound(). Those lists are only filled by init, so init
 * must run before they are read. Each serverbound entry built by intent wraps a menu action in a
 * chain of checks: pick a budget from the payload, check it, find the open menu by type and
 * container id, refuse VALUE-costed payloads for frozen players, then run the action. Clientbound
 * entries hand the decoded payload straight to a client consumer, and sending goes through
 * Services.NETWORK.
 */
package za.co.weldedor.neroeconomy.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

import za.co.weldedor.neroeconomy.menu.AutoTraderMenu;
import za.co.weldedor.neroeconomy.menu.DirectTradeMenu;
import za.co.weldedor.neroeconomy.menu.EconomyHubMenu;
import za.co.weldedor.neroeconomy.menu.PlayerShopMenu;
import za.co.weldedor.neroeconomy.platform.Services;

/**
 * Loader-neutral registry of the mod's payloads. Platform code reads the registered clientbound and
 * serverbound entries and wires them up; sending goes through {@link Services#NETWORK}.
 */
public final class NeroEconomyNetwork {
    /**
     * Receives the menu already found and type-checked by intent's guard chain, so implementations
     * get a typed menu rather than a raw container id.
     */
    @FunctionalInterface public interface IntentHandler<M extends AbstractContainerMenu, T extends CustomPacketPayload> { void handle(M menu, ServerPlayer player, T payload); }
    public record Clientbound<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, Consumer<T> handler) {}
    public record Serverbound<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, BiConsumer<T, ServerPlayer> handler) {}
    private static final List<Clientbound<?>> CLIENTBOUND = new ArrayList<>();
    private static final List<Serverbound<?>> SERVERBOUND = new ArrayList<>();
    private static boolean initialized;
    private NeroEconomyNetwork() {}

    public static synchronized void init() {
        // The flag is checked and set under the class lock, so a repeated or concurrent init call
        // cannot append duplicate entries to either list.
        if (initialized) return; initialized = true;
        // Money-moving payloads are charged the VALUE budget and are refused while the player is frozen.
        intent(ShopBuyPayload.TYPE, ShopBuyPayload.STREAM_CODEC, ignored -> RateLimiter.Budget.VALUE,
                PlayerShopMenu.class, ShopBuyPayload::containerId, PlayerShopMenu::buy);
        intent(DirectTradePayload.TYPE, DirectTradePayload.STREAM_CODEC, ignored -> RateLimiter.Budget.VALUE,
                DirectTradeMenu.class, DirectTradePayload::containerId, DirectTradeMenu::handle);
        clientbound(AutoTraderStatePayload.TYPE, AutoTraderStatePayload.STREAM_CODEC, ClientAutoTrader::accept);
        intent(AutoTraderPayload.TYPE, AutoTraderPayload.STREAM_CODEC, ignored -> RateLimiter.Budget.VALUE,
                AutoTraderMenu.class, AutoTraderPayload::containerId, AutoTraderMenu::handle);
        clientbound(HubPagePayload.TYPE, HubPagePayload.STREAM_CODEC, ClientHubPage::accept);
        // Hub intents choose their cost per action: a null action or one whose movesValue() is
        // false is charged QUERY, which also skips the frozen check in intent.
        intent(HubIntentPayload.TYPE, HubIntentPayload.STREAM_CODEC,
                payload -> payload.action() != null && payload.action().movesValue()
                        ? RateLimiter.Budget.VALUE : RateLimiter.Budget.QUERY,
                EconomyHubMenu.class, HubIntentPayload::containerId, EconomyHubMenu::handle);
    }

    public static <T extends CustomPacketPayload> void clientbound(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, Consumer<T> handler) { CLIENTBOUND.add(new Clientbound<>(type, codec, handler)); }

    /**
     * Serverbound handlers built here run the checks in a fixed order and return silently at the
     * first one that fails, so the client gets no reply on a refusal.
     */
    public static <T extends CustomPacketPayload, M extends AbstractContainerMenu> void intent(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            Function<T, RateLimiter.Budget> budget, Class<M> menuType, ToIntFunction<T> containerId,
            IntentHandler<M, T> action) { SERVERBOUND.add(new Serverbound<>(type, codec, (payload, player) -> {
                RateLimiter.Budget cost = budget.apply(payload);
                // A null player drops the payload, and the budget is checked before the menu
                // lookup, so a payload naming a stale container still goes through the budget
                // check.
                if (player == null || !IntentGuard.withinBudget(player, cost)) return;
                // A null result means the player has no open menu of menuType matching the
                // payload's container id.
                M menu = IntentGuard.openMenu(player, menuType, containerId.applyAsInt(payload));
                if (menu == null) return;
                // Only VALUE-costed payloads are refused while frozen; QUERY payloads still reach
                // the action for a frozen player.
                if (cost == RateLimiter.Budget.VALUE && IntentGuard.refusedWhileFrozen(player)) return;
                action.handle(menu, player, payload);
            })); }

    /** Bound text to at most {@code maxLength} characters; {@code null} becomes empty. */
    public static String clip(String value, int maxLength) {
        if (value == null) return "";
        // For example, clip("abcdef", 3) gives "abc". A negative maxLength yields "" because the
        // cut end is clamped to zero.
        return value.length() <= maxLength ? value : value.substring(0, Math.max(0, maxLength));
    }

    /**
     * Returns a snapshot taken at call time that callers cannot modify, so read it after init.
     */
    public static List<Clientbound<?>> clientbound() { return List.copyOf(CLIENTBOUND); }
    public static List<Serverbound<?>> serverbound() { return List.copyOf(SERVERBOUND); }

    // Thin wrappers over the platform network service.
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) { Services.NETWORK.sendToPlayer(player, payload); }
    public static void sendToServer(CustomPacketPayload payload) { Services.NETWORK.sendToServer(payload); }
}

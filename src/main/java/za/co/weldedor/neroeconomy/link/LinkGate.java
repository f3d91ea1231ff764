package za.co.weldedor.neroeconomy.link;

import za.co.weldedor.nerolandcore.link.LinkActionResult;

/**
 * The link's entry gates, decided before anything runs, in a fixed order.
 *
 * Pure: no servers, no players, no clocks.
 *
 * <ol>
 *   <li><b>Known action.</b></li>
 *   <li><b>Enabled.</b></li>
 *   <li><b>Frozen.</b></li>
 *   <li><b>Per-session budget.</b></li>
 *   <li><b>Per-player, per-action pacing.</b></li>
 *   <li><b>Request id.</b></li>
 *   <li><b>Online.</b> Required unless the action is in {@link LinkActions#OFFLINE}.</li>
 *   <li><b>Market closed.</b> Refuses every action in {@link LinkActions#TRADING} and none of the rest.</li>
 * </ol>
 */
final class LinkGate {

    /** Why the next gate was not reached. {@link #NONE} means proceed. */
    enum Refusal { NONE, UNKNOWN_ACTION, DISABLED, FROZEN, TOO_MANY, TOO_OFTEN, NO_REQUEST, OFFLINE, MARKET_CLOSED }

    /**
     * Each flag is a gate outcome already worked out by the caller; check() reads them in the
     * documented order and adds no decisions of its own.
     */
    record Request(String action, boolean remoteEnabled, boolean frozen, boolean withinBudget,
            boolean withinActionLimit, boolean hasRequestId, boolean online, boolean marketClosed) {}

    private LinkGate() {
    }

    /**
     * The gates that need no player and no request: whether the action is known, enabled and not
     * frozen.
     */
    static Refusal early(String action, boolean remoteEnabled, boolean frozen) {
        // A null action counts as unknown rather than throwing.
        if (action == null || !LinkActions.ALL.contains(action)) {
            return Refusal.UNKNOWN_ACTION;
        }
        if (!remoteEnabled) {
            return Refusal.DISABLED;
        }
        return frozen ? Refusal.FROZEN : Refusal.NONE;
    }

    static Refusal check(Request request) {
        // The first failing gate wins. An unknown action is reported as unknown even when the link
        // is also disabled or frozen.
        Refusal early = early(request.action(), request.remoteEnabled(), request.frozen());
        if (early != Refusal.NONE) {
            return early;
        }
        // Budget and pacing come before the request id and online checks, so an offline player
        // over budget gets TOO_MANY.
        if (!request.withinBudget()) {
            return Refusal.TOO_MANY;
        }
        if (!request.withinActionLimit()) {
            return Refusal.TOO_OFTEN;
        }
        if (!request.hasRequestId()) {
            return Refusal.NO_REQUEST;
        }
        // Only the LinkActions.OFFLINE actions may run while the player is not connected.
        if (!request.online() && !LinkActions.OFFLINE.contains(request.action())) {
            return Refusal.OFFLINE;
        }
        // Checked last, so an offline player is refused for being offline before the market state
        // is considered.
        if (request.marketClosed() && LinkActions.TRADING.contains(request.action())) {
            return Refusal.MARKET_CLOSED;
        }
        return Refusal.NONE;
    }

    /**
     * The payload each gate maps to, so every refusal carries a reason a person can act on.
     */
    static LinkActionResult result(Refusal refusal) {
        // The switch has no default, so adding a Refusal without a case here fails to compile.
        // NONE maps to null, which callers must treat as proceed.
        return switch (refusal) {
            case NONE -> null;
            // Unknown action, budget, pacing and request-id refusals use VALIDATION. Disabled,
            // frozen and market-closed refusals use ACTION_DISABLED.
            case UNKNOWN_ACTION -> LinkActionResult
                    .error(LinkActionResult.Error.VALIDATION, LinkText.get("link.neroeconomy.unknown_action"));
            case DISABLED -> LinkActionResult
                    .error(LinkActionResult.Error.ACTION_DISABLED, LinkPayloads.TRADE_DISABLED);
            case FROZEN -> LinkActionResult
                    .error(LinkActionResult.Error.ACTION_DISABLED, LinkPayloads.ECONOMY_FROZEN);
            case TOO_MANY -> LinkActionResult
                    .error(LinkActionResult.Error.VALIDATION, LinkPayloads.TOO_MANY_REQUESTS);
            case TOO_OFTEN -> LinkActionResult
                    .error(LinkActionResult.Error.VALIDATION, LinkText.get("link.neroeconomy.action_too_often"));
            case NO_REQUEST -> LinkActionResult
                    .error(LinkActionResult.Error.VALIDATION, LinkPayloads.REQUEST_ID_REQUIRED);
            case OFFLINE -> LinkActionResult
                    .error(LinkActionResult.Error.PLAYER_OFFLINE_REQUIRED, LinkText.get("link.neroeconomy.needs_player"));
            case MARKET_CLOSED -> LinkActionResult
                    .error(LinkActionResult.Error.ACTION_DISABLED, LinkPayloads.MARKET_CLOSED);
        };
    }
}

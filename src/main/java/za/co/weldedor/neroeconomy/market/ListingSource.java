/*
 * The two origins a listing can come from.
 */
package za.co.weldedor.neroeconomy.market;

public enum ListingSource {
    PLAYER_SHOP,
    MARKET_BOARD
}

/*
 * Lets a player move goods only when they are not in creative or spectator mode and have no
 * infinite materials. refused returns true for a blocked player, and for null, so callers can
 * abort with one test.
 */
package za.co.weldedor.neroeconomy.goods;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Item transfer boundary for modes with a source other than the player's inventory. */
public final class GoodsSource {
	public static final String REFUSED_KEY = "message.neroeconomy.goods_source.refused";

	private GoodsSource() {}

	public static boolean allowed(boolean creative, boolean spectator, boolean infiniteMaterials) {
		return !creative && !spectator && !infiniteMaterials;
	}

	public static boolean allowed(Player player) {
		return player != null && allowed(player.isCreative(), player.isSpectator(), player.hasInfiniteMaterials());
	}

	public static boolean refused(ServerPlayer player) {
		if (allowed(player)) return false;
		// A null player is refused without any message being sent.
		if (player != null) player.sendSystemMessage(Component.translatable(REFUSED_KEY));
		return true;
	}
}

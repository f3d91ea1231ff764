/*
 * Turns an admin-typed player reference into a UUID, or null. The exact name of an online player
 * wins first. Otherwise the text must parse as a UUID, and that UUID is accepted only if the
 * player is online or the world has a saved player-data file for them.
 */
package za.co.weldedor.neroeconomy.economy;

import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/** Maps administrative player references to stable account identities. */
public final class KnownAccounts {
	private KnownAccounts() {
	}

	public static UUID resolve(MinecraftServer server, String value) {
		if (server == null || value == null || value.isBlank()) {
			return null;
		}
		String name = value.trim();
		ServerPlayer online = server.getPlayerList().getPlayerByName(name);
		if (online != null) {
			return online.getUUID();
		}
		UUID id = parse(name);
		// A well-formed UUID with no online player and no "<uuid>.dat" file in the player-data
		// folder resolves to null.
		return id != null && (server.getPlayerList().getPlayer(id) != null || hasPlayerData(server, id)) ? id : null;
	}

	/** Returns the strictly parsed UUID without confirming that a player has joined. */
	public static UUID parse(String value) {
		if (value == null) {
			return null;
		}
		try {
			return UUID.fromString(value.trim());
		} catch (IllegalArgumentException notAnId) {
			return null;
		}
	}

	private static boolean hasPlayerData(MinecraftServer server, UUID player) {
		try {
			return Files.isRegularFile(server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player + ".dat"));
		} catch (RuntimeException ignored) {
			return false;
		}
	}
}

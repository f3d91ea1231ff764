package za.co.weldedor.neroeconomy.client;

import com.mojang.brigadier.CommandDispatcher;

public final class GalleryCaptureHarness {
	public static boolean available() {
		return false;
	}

	public static void tick() {
	}

	public static <S> void registerClientCommands(CommandDispatcher<S> dispatcher) {
	}
}

/*
 * Draws a fixed notice for a hub tab that has no function yet: the tab's icon, a shared heading
 * and a description chosen by the tab's id. It builds no widgets.
 */
package za.co.weldedor.neroeconomy.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import za.co.weldedor.neroeconomy.hub.HubPage;
import za.co.weldedor.neroeconomy.hub.HubTab;

/**
 * Placeholder tab for mechanics that are not available yet.
 */
final class HubComingSoonView extends HubTabView {

	private final HubTab tab;

	HubComingSoonView(EconomyHubScreen screen, HubIntents intents, HubPage page, HubTab tab) {
		super(screen, intents, page);
		this.tab = tab;
	}

	@Override
	void init() {
	}

	@Override
	void draw(GuiGraphicsExtractor g) {
		screen.icon(g, tab.icon(), 8, 22);
		screen.text(g, Component.translatable("gui.neroeconomy.hub.coming_soon"), 30, 26, 218, 0xFFD6ECFF);
		// The key is built from tab.id(), so each tab shown here needs its own translation entry.
		screen.wrapped(g, Component.translatable("gui.neroeconomy.hub.coming_soon." + tab.id()), 8, 46, 240, 0xFF8DA0B4);
	}

	@Override
	boolean click(int mx, int my) {
		// Reports every click as unhandled.
		return false;
	}
}

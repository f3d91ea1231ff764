/*
 * Renders the hub's auction tab in one of three views chosen by the page header "view": all
 * listings, the player's own listings, or a form for creating one. The listing views show a paged
 * row list with bid and cancel buttons. The create view shows quantity, minimum and minutes boxes,
 * plus an orbit toggle when header "orbit" is 1. Each action goes through press with a key naming
 * the exact action and values, and tick disarms whenever the current selection or form no longer
 * matches that key.
 */
package za.co.weldedor.neroeconomy.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroeconomy.exchange.PriceText;
import za.co.weldedor.neroeconomy.hub.AuctionsPages;
import za.co.weldedor.neroeconomy.hub.HubAction;
import za.co.weldedor.neroeconomy.hub.HubPage;

final class HubAuctionsView extends HubTabView {

	/**
	 * The previous box is handed back to screen.box on every init, so these fields carry the boxes
	 * across rebuilds.
	 */
	private EditBox amount;
	private EditBox quantity;
	private EditBox minimum;
	private EditBox minutes;
	/**
	 * Kept only on the client and sent as the ":1" or ":0" suffix of the timing text; init forces
	 * it false when the header does not offer orbit.
	 */
	private boolean orbit;
	/**
	 * These stay null for the view that does not build them, and tick skips each null one.
	 */
	private Button bid;
	private Button cancel;
	private Button create;

	HubAuctionsView(EconomyHubScreen screen, HubIntents intents, HubPage page) {
		super(screen, intents, page);
		this.listX = 8;
		this.listY = 50;
		this.listW = 240;
		this.rowH = 20;
		layout();
	}

	private HubAction.AuctionsView view() {
		return HubAction.AuctionsView.byOrdinal(header("view"));
	}

	private void layout() {
		// The create form draws no rows, so zero visible rows also keeps list hit-testing off.
		this.visibleRows = view() == HubAction.AuctionsView.CREATE ? 0 : 6;
	}

	@Override
	void accept(HubPage next) {
		// Captured before super.accept replaces the page, so old and new header values can be
		// compared.
		HubAction.AuctionsView viewWas = view();
		boolean orbitWas = header("orbit") == 1L;
		super.accept(next);
		// Only a change of view or of orbit availability clears the selection and rebuilds;
		// ordinary page refreshes keep both the selection and any armed key.
		if (viewWas != view() || orbitWas != (header("orbit") == 1L)) {
			selected = null;
			disarm();
			layout();
			screen.rebuild();
		}
	}

	private void tab(HubAction.AuctionsView view, String key, int x, int w) {
		Button b = screen.button(
			Component.translatable(key), key + ".tooltip", x, 20, w, 14,
			() -> intents.send(HubAction.AUCTION_VIEW, null, view.ordinal(), 0L, "")
		);
		// The tab for the current view is disabled.
		b.active = view() != view;
	}

	@Override
	void init() {
		layout();
		tab(HubAction.AuctionsView.ALL, "gui.neroeconomy.hub.auctions.all", 8, 40);
		tab(HubAction.AuctionsView.MINE, "gui.neroeconomy.hub.auctions.mine", 50, 40);
		tab(HubAction.AuctionsView.CREATE, "gui.neroeconomy.hub.auctions.create", 92, 50);

		// Reset before rebuilding so tick never drives buttons left over from the other view.
		bid = null;
		cancel = null;
		create = null;

		if (view() != HubAction.AuctionsView.CREATE) {
			pageButtons(8, 174);
			amount = screen.box(amount, "gui.neroeconomy.hub.auctions.amount", 92, 174, 54, 13);
			bid = screen.button(
				Component.empty(), "gui.neroeconomy.hub.auctions.bid.tooltip", 150, 174, 46, 14,
				() -> {
					HubPage.Row row = selectedRow();
					long bidAmount = number(amount);
					// With no row selected or an amount of zero or less, the press is ignored.
					if (row == null || bidAmount <= 0) {
						return;
					}
					// The key holds the row id and the amount, so changing either gives a
					// different key.
					press("bid|" + row.id() + "|" + bidAmount, () -> intents.send(HubAction.AUCTION_BID, row.id(), bidAmount, 0L, ""));
				}
			);
			cancel = screen.button(
				Component.empty(), "gui.neroeconomy.hub.auctions.cancel.tooltip", 200, 174, 48, 14,
				() -> {
					HubPage.Row row = selectedRow();
					if (row == null) {
						return;
					}
					press("cancel|" + row.id(), () -> intents.send(HubAction.AUCTION_CANCEL, row.id(), 0L, 0L, ""));
				}
			);
			return;
		}

		quantity = screen.box(quantity, "gui.neroeconomy.hub.auctions.quantity", 8, 68, 40, 2);
		minimum = screen.box(minimum, "gui.neroeconomy.hub.auctions.minimum", 52, 68, 70, 13);
		minutes = screen.box(minutes, "gui.neroeconomy.hub.auctions.minutes", 126, 68, 50, 5);

		// Toggling changes the form string, so it disarms before rebuilding to relabel the button.
		if (header("orbit") == 1L) {
			screen.button(
				Component.translatable(orbit ? "gui.neroeconomy.hub.auctions.orbit.on" : "gui.neroeconomy.hub.auctions.orbit.off"),
				"gui.neroeconomy.hub.auctions.orbit.tooltip", 180, 68, 68, 14,
				() -> { orbit = !orbit; disarm(); screen.rebuild(); }
			);
		} else {
			orbit = false;
		}
		create = screen.button(
			Component.empty(), "gui.neroeconomy.hub.auctions.create_button.tooltip", 8, 194, 80, 14,
			this::create
		);
	}

	/**
	 * Returns "" when any value is out of range, with the upper limits taken from the headers. For
	 * example, quantity 3, minimum 50, minutes 10 with orbit on gives "3|50|10:1".
	 */
	private String createForm() {
		long qty = number(quantity);
		long min = number(minimum);
		long duration = number(minutes);
		if (qty < 1 || qty > header("max_quantity") || min < 1 || duration < 1 || duration > header("max_minutes")) {
			return "";
		}
		return qty + "|" + min + "|" + duration + ":" + (orbit ? 1 : 0);
	}

	private void create() {
		String form = createForm();
		if (form.isEmpty()) {
			return;
		}
		long qty = number(quantity);
		long min = number(minimum);
		// Takes the text after the last '|', so "3|50|10:1" yields "10:1".
		String timing = form.substring(form.lastIndexOf('|') + 1);
		press("create|" + form, () -> intents.send(HubAction.AUCTION_CREATE, null, qty, min, timing));
	}

	@Override
	void tick() {
		HubPage.Row row = selectedRow();
		if (bid != null) {
			long bidAmount = number(amount);
			// The key is empty when no row is selected, so armed(bidKey) cannot match.
			String bidKey = row == null ? "" : "bid|" + row.id() + "|" + bidAmount;
			boolean listingOwned = row != null && row.flag(AuctionsPages.FLAG_MINE);
			// Keeps the arming only while it still matches the current bid or cancel key. Editing
			// the amount from 100 to 120 turns the key into "bid|id|120" and disarms.
			if (!armedFor.isEmpty() && !armed(bidKey) && (row == null || !armed("cancel|" + row.id()))) {
				disarm();
			}
			// Bidding on one's own listing is blocked.
			bid.active = row != null && !listingOwned && bidAmount > 0;
			label(bid, "gui.neroeconomy.hub.auctions.bid", !bidKey.isEmpty() && armed(bidKey));
			// Cancel works only on the player's own listing that has no bid yet (num(1)
			// is the top bid).
			cancel.active = row != null && listingOwned && row.num(1) <= 0;
			label(cancel, "gui.neroeconomy.hub.auctions.cancel", row != null && armed("cancel|" + row.id()));
		}
		if (create != null) {
			String form = createForm();
			if (!armedFor.isEmpty() && !armed("create|" + form)) {
				disarm();
			}
			create.active = !form.isEmpty();
			label(create, "gui.neroeconomy.hub.auctions.create_button", !form.isEmpty() && armed("create|" + form));
		}
	}

	@Override
	protected void onSelect() {
		HubPage.Row row = selectedRow();
		// Prefills the amount with the row's num(2) only when it is positive; otherwise the typed
		// amount stays.
		if (row != null && amount != null && row.num(2) > 0) {
			amount.setValue(Long.toString(row.num(2)));
		}
	}

	private Component fee() {
		// The header is cast to int for PriceText.percent, and any "+" in the result is removed.
		return Component.literal(PriceText.percent((int) header("fee_bps")).replace("+", ""));
	}

	@Override
	void draw(GuiGraphicsExtractor g) {
		EconomyHubScreen s = screen;
		s.text(
			g,
			Component.translatable("gui.neroeconomy.hub.auctions.terms", fee(), header("increment"), header("open_mine"), header("max_auctions")),
			8, 37, 240, 0xFF8DA0B4
		);

		if (view() == HubAction.AuctionsView.CREATE) {
			drawCreate(g);
			return;
		}

		drawRows(
			g,
			view() == HubAction.AuctionsView.MINE ? "gui.neroeconomy.hub.auctions.mine_empty" : "gui.neroeconomy.hub.auctions.empty",
			(row, y) -> {
				s.icon(g, row.icon(), 10, y + 2);
				boolean chosen = row.id().equals(selected);
				// Shows the top bid in num(1) when one exists; otherwise it shows num(2).
				Component price = row.num(1) > 0
					? Component.translatable("gui.neroeconomy.hub.auctions.top_bid", row.num(1))
					: Component.translatable("gui.neroeconomy.hub.auctions.no_bid", row.num(2));
				int priceW = s.width(price);
				s.text(
					g,
					Component.translatable("gui.neroeconomy.hub.trade.items", row.num(0), s.itemName(row.icon())),
					30, y + 2, 212 - priceW, chosen ? 0xFFFFD166 : 0xFFD6ECFF
				);
				s.textRight(g, price, 246, y + 2, 0xFF38E6A1);
				// House listings carry their own name as a translation key in arg(0).
				Component house = row.flag(AuctionsPages.FLAG_HOUSE) ? Component.translatable(row.arg(0)) : null;
				Component who = house != null ? house : Component.translatable(
					row.flag(AuctionsPages.FLAG_MINE) ? "gui.neroeconomy.hub.auctions.yours" : "gui.neroeconomy.hub.auctions.player"
				);
				Component meta = Component.translatable(
					row.flag(AuctionsPages.FLAG_LEADING) ? "gui.neroeconomy.hub.auctions.row2_leading" : "gui.neroeconomy.hub.auctions.row2",
					who, timeLeft(row.num(3)), row.num(2)
				);
				s.text(
					g, meta, 30, y + 11, 200,
					row.flag(AuctionsPages.FLAG_LEADING) ? 0xFF96EC78 : house != null ? 0xFFFFD166 : 0xFF8DA0B4
				);
				if (row.flag(AuctionsPages.FLAG_ORBIT)) {
					s.textRight(g, Component.translatable("gui.neroeconomy.hub.auctions.orbit_badge"), 246, y + 11, 0xFF8DA0B4);
				}
			}
		);

		drawPageText(g, 54, 177);
		HubPage.Row row = selectedRow();
		long bidAmount = number(amount);
		Component hint;
		int color = 0xFFFFD166;
		// While a bid or cancel key is armed, the hint changes to its confirm text in the
		// highlight colour.
		if (row != null && armed("bid|" + row.id() + "|" + bidAmount)) {
			hint = Component.translatable("gui.neroeconomy.hub.auctions.confirm_bid", bidAmount, row.num(0), s.itemName(row.icon()));
		} else if (row != null && armed("cancel|" + row.id())) {
			hint = Component.translatable("gui.neroeconomy.hub.auctions.confirm_cancel", row.num(0), s.itemName(row.icon()));
		} else {
			color = 0xFF8DA0B4;
			hint = Component.translatable(
				row == null ? "gui.neroeconomy.hub.auctions.pick"
					: row.flag(AuctionsPages.FLAG_MINE) ? "gui.neroeconomy.hub.auctions.own_hint" : "gui.neroeconomy.hub.auctions.bid_hint",
				row == null ? 0L : row.num(2)
			);
		}
		s.wrapped(g, hint, 8, 194, 240, color);
	}

	private void drawCreate(GuiGraphicsExtractor g) {
		EconomyHubScreen s = screen;
		ItemStack held = held();
		if (held.isEmpty()) {
			s.text(g, Component.translatable("gui.neroeconomy.hub.auctions.hand_empty"), 8, 52, 240, 0xFFFFD166);
		} else {
			String item = BuiltInRegistries.ITEM.getKey(held.getItem()).toString();
			s.icon(g, item, 8, 48);
			s.text(
				g,
				Component.translatable("gui.neroeconomy.hub.auctions.hand", held.getCount(), s.itemName(item)),
				28, 52, 220, 0xFFD6ECFF
			);
		}

		s.wrapped(g, Component.translatable("gui.neroeconomy.hub.auctions.fee_note", fee(), header("max_minutes")), 8, 90, 240, 0xFF8DA0B4);
		String form = createForm();
		// An invalid form shows the entry hint with the quantity limit and no confirm text.
		if (form.isEmpty()) {
			s.wrapped(g, Component.translatable("gui.neroeconomy.hub.auctions.create_hint", header("max_quantity")), 8, 130, 240, 0xFF8DA0B4);
			return;
		}
		if (armed("create|" + form)) {
			s.wrapped(
				g,
				Component.translatable("gui.neroeconomy.hub.auctions.confirm_create", number(quantity), number(minimum), number(minutes), fee()),
				92, 194, 156, 0xFFFFD166
			);
		}
	}

	@Override
	Component tooltipAt(int sx, int sy) {
		HubPage.Row row = rowAt(sx, sy);
		if (row == null) {
			// Outside the rows, only the band of the terms line drawn at y 37 has a tooltip.
			return sy >= 36 && sy < 46
				? Component.translatable("gui.neroeconomy.hub.auctions.terms.tooltip") : null;
		}
		return Component.translatable(row.flag(AuctionsPages.FLAG_HOUSE)
			? "gui.neroeconomy.hub.auctions.house.tooltip" : "gui.neroeconomy.hub.auctions.row.tooltip");
	}
}

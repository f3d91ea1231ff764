/*
 * Turns a Trade tab snapshot into one page of hub rows, plus a map from each row id to what that
 * row refers to. The snapshot's view picks the received offers, the sent offers, or the vault for
 * the Send picker, and both kinds of list are sliced into pages the same way. Counters and
 * settings go into the data map whatever the view.
 */
package za.co.weldedor.neroeconomy.hub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The pure snapshot→DTO function for the Hub's <b>Trade tab</b>. Two sub-views selected by the
 * snapshot: the <b>inbox/outbox</b> of live offers you received / sent, and your <b>vault</b>
 * offered as a Send form's picker.
 */
public final class TradePages {
	/**
	 * Rows per page. build slices with start = page * rows, so 14 offers at 6 rows give pages of
	 * 6, 6 and 2.
	 */
	public static final int OFFER_ROWS = 6;
	public static final int VAULT_ROWS = 6;

	/** Field keys the Trade tab's data panel reads by name. */
	public static final String VIEW = "view";
	public static final String MUTED = "muted";
	public static final String INCOMING = "incoming";
	public static final String OUTGOING = "outgoing";
	public static final String MAX_OFFERS = "max_offers";
	public static final String RANGE = "range";
	public static final String TAX_BPS = "tax_bps";
	public static final String HOURS = "hours";

	/** Shipped translation keys. {@code KEYS} is the language-parity manifest. */
	public static final String OFFER_IN = "gui.neroeconomy.hub.trade.offer_in";
	public static final String OFFER_OUT = "gui.neroeconomy.hub.trade.offer_out";
	public static final String VAULT_ROW = "gui.neroeconomy.hub.trade.vault_row";
	public static final List<String> KEYS = List.of(OFFER_IN, OFFER_OUT, VAULT_ROW);

	public static final int FLAG_ASKS_ITEMS = 1;
	public static final int FLAG_MODIFIED = 1 << 2;

	private TradePages() {}

	/** One live offer as shown in the inbox or outbox. */
	public record OfferLine(
			UUID id,
			String icon,
			long items,
			int kinds,
			long credits,
			String askItem,
			long askCount,
			long askCredits,
			long leftMillis) {}

	/** Everything the builder must not call. */
	public record TradeView(
			HubAction.TradeView view,
			List<OfferLine> incoming,
			List<OfferLine> outgoing,
			List<HubPages.VaultLine> vault,
			boolean muted,
			int maxOffers,
			int rangeBlocks,
			long taxBasisPoints,
			int hours) {
		/**
		 * Null lists become empty and the others are copied, so build can call size and subList
		 * without null checks, and later changes to the caller's lists do not reach the view.
		 */
		public TradeView {
			incoming = incoming == null ? List.of() : List.copyOf(incoming);
			outgoing = outgoing == null ? List.of() : List.copyOf(outgoing);
			vault = vault == null ? List.of() : List.copyOf(vault);
		}
	}

	public static HubPages.Built build(TradeView view, long requestedPage) {
		List<HubPage.Row> rows = new ArrayList<>();
		Map<UUID, HubPages.RowRef> refs = new LinkedHashMap<>();
		int pages = 1;
		int page = 0;

		// Any view other than INBOX, OUTBOX and SEND leaves rows and refs empty, with one page at
		// index 0, while the data map is still filled.
		switch (view.view()) {
			case INBOX, OUTBOX -> {
				boolean inbox = view.view() == HubAction.TradeView.INBOX;
				List<OfferLine> offers = inbox ? view.incoming() : view.outgoing();
				pages = HubPage.pages(offers.size(), OFFER_ROWS);
				page = HubPage.clampPage(requestedPage, pages);
				int start = page * OFFER_ROWS;
				int end = Math.min(offers.size(), start + OFFER_ROWS);
				// start is capped at the list size, so a start past the end gives an empty sublist
				// instead of an exception; for 14 offers on page 2, start is 12 and end is 14.
				for (OfferLine offer : offers.subList(Math.min(offers.size(), start), end)) {
					List<String> args = new ArrayList<>();
					// A missing asked item becomes an empty string, so the argument list always
					// has exactly one entry.
					args.add(offer.askItem() == null ? "" : offer.askItem());
					// The long values keep a fixed order (items, kinds, credits, ask count, ask
					// credits, time left), so each index has a fixed meaning; FLAG_ASKS_ITEMS is
					// set only when the ask count is positive.
					rows.add(new HubPage.Row(
							offer.id(),
							offer.icon(),
							inbox ? OFFER_IN : OFFER_OUT,
							args,
							new long[] {offer.items(), offer.kinds(), offer.credits(), offer.askCount(),
									offer.askCredits(), offer.leftMillis()},
							offer.askCount() > 0 ? FLAG_ASKS_ITEMS : 0));
					// refs keeps insertion order, matching row order; an offer id that appears
					// twice overwrites its earlier ref while both rows remain.
					refs.put(offer.id(),
							new HubPages.RowRef(inbox ? HubPages.RowRef.Kind.OFFER_IN : HubPages.RowRef.Kind.OFFER_OUT,
									offer.id(), "", 0));
				}
			}
			case SEND -> {
				pages = HubPage.pages(view.vault().size(), VAULT_ROWS);
				page = HubPage.clampPage(requestedPage, pages);
				int start = page * VAULT_ROWS;
				int end = Math.min(view.vault().size(), start + VAULT_ROWS);
				// index counts from start, so each line id uses the absolute vault position rather
				// than the position on this page.
				int index = start;
				for (HubPages.VaultLine line : view.vault().subList(Math.min(view.vault().size(), start), end)) {
					UUID lineId = HubPages.lineId("give", line.item(), line.payload(), index++);
					rows.add(new HubPage.Row(lineId, line.item(), VAULT_ROW, List.of(),
							new long[] {line.count()}, line.modified() ? FLAG_MODIFIED : 0));
					refs.put(lineId, new HubPages.RowRef(HubPages.RowRef.Kind.VAULT_LINE, null,
							line.item(), line.payload()));
				}
			}
			default -> {
			}
		}

		Map<String, Long> data = new LinkedHashMap<>();
		// The enum ordinal is stored, so reordering the HubAction.TradeView constants changes the
		// number sent.
		data.put(VIEW, (long) view.view().ordinal());
		data.put(MUTED, view.muted() ? 1L : 0L);
		data.put(INCOMING, (long) view.incoming().size());
		data.put(OUTGOING, (long) view.outgoing().size());
		data.put(MAX_OFFERS, (long) view.maxOffers());
		data.put(RANGE, (long) view.rangeBlocks());
		data.put(TAX_BPS, view.taxBasisPoints());
		data.put(HOURS, (long) view.hours());
		return new HubPages.Built(new HubPage(0, 0, HubTab.TRADE, page, pages, rows, data, Map.of()), refs);
	}
}

/*
 * Builds the JSON bodies that the link protocol returns: balance snapshots with a recent trend and
 * a rebuilt balance history, paged transaction lists, market listings and trade results. It also
 * checks request parameters taken from JSON objects. Every method is static and keeps no state
 * between calls, and the shaping methods only read the ledger entries (newest first) and market
 * rows that callers pass in. tradeResult and throttled take a prebuilt snapshot object and extend
 * a deep copy of it. The validation helpers report bad input as null, -1 or a fallback instead of
 * throwing, and the message helpers turn commerce result enums into localized text.
 */
package za.co.weldedor.neroeconomy.link;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import za.co.weldedor.neroeconomy.economy.TransactionType;
import za.co.weldedor.neroeconomy.market.FillResult;
import za.co.weldedor.neroeconomy.market.PostResult;
import za.co.weldedor.neroeconomy.market.PurchaseResult;

/** Pure JSON shaping and request parameter validation for the link protocol. */
public final class LinkPayloads {
	public static final String CURRENCY_SYMBOL = "cr";
	public static final int HISTORY_POINTS = 20;
	public static final int TREND_ROWS = 10;
	public static final int MIN_QUANTITY = 1;
	public static final int MAX_QUANTITY = 64;
	public static final int DEFAULT_PAGE_SIZE = 25;
	public static final int MAX_PAGE_SIZE = 50;
	public static final int MAX_NAME_LENGTH = 64;

	/**
	 * These messages are resolved through LinkText once, when the class initializes.
	 * QUANTITY_OUT_OF_RANGE is formatted with MIN_QUANTITY and MAX_QUANTITY, so changing those
	 * limits also changes its text.
	 */
	public static final String REQUEST_ID_REQUIRED = LinkText.get("link.neroeconomy.request_id_required");
	public static final String DUPLICATE_REQUEST = LinkText.get("link.neroeconomy.duplicate_request");
	public static final String QUANTITY_OUT_OF_RANGE = LinkText.get("link.neroeconomy.quantity_out_of_range", MIN_QUANTITY, MAX_QUANTITY);
	public static final String TOO_MANY_REQUESTS = LinkText.get("link.neroeconomy.too_many_requests");
	public static final String TRADE_DISABLED = LinkText.get("link.neroeconomy.trade_disabled");
	public static final String UNKNOWN_OPERATION = LinkText.get("link.neroeconomy.unknown_operation");
	public static final String LISTING_ID_REQUIRED = LinkText.get("link.neroeconomy.listing_id_required");
	public static final String SELL_NEEDS_BUY_OFFER = LinkText.get("link.neroeconomy.sell_needs_buy_offer");
	public static final String SELL_NEEDS_PLAYER = LinkText.get("link.neroeconomy.sell_needs_player");
	public static final String MARKET_CLOSED = LinkText.get("link.neroeconomy.market_closed");
	public static final String ECONOMY_FROZEN = LinkText.get("link.neroeconomy.economy_frozen");
	public static final String CREATIVE_SOURCE = LinkText.get("link.neroeconomy.creative_source");
	public static final String BUY_NEEDS_LISTING = LinkText.get("link.neroeconomy.buy_needs_listing");

	/** Matches an item-translation-key fallback: lowercase tokens joined by dots. */
	private static final Pattern UNTRANSLATED =
			Pattern.compile("[a-z0-9_]+(\\.[a-z0-9_/-]+)+");

	private LinkPayloads() {
	}

	/** Selected ledger entry fields. */
	public record Entry(TransactionType type, long amount, boolean incoming, String currency, long economyAt, long wallAt) {
		/**
		 * Incoming entries count as positive and outgoing ones as negative. history subtracts this
		 * value to undo an entry, and transactions reports it as the row amount.
		 */
		long signed() {
			return incoming ? amount : -amount;
		}
	}

	/** One open market row; {@code pristine} drives the "(modified)" suffix. */
	public record Row(String id, String itemId, String displayName, int quantity, long unitPrice, boolean own, boolean pristine) {
	}

	/** The field set of a completed trade result. */
	public record Trade(String op, String listingId, int quantity, long unitPrice, long total,
			boolean filled, String delivery, long fee, long received) {
		/** Fee-neutral convenience: received == total, fee == 0. */
		public Trade(String op, String listingId, int quantity, long unitPrice, long total,
				boolean filled, String delivery) {
			this(op, listingId, quantity, unitPrice, total, filled, delivery, 0L, total);
		}
	}

	// ===== balance snapshot =====
	/**
	 * @param newestFirst transactions in this currency, newest first;
	 *                    drives the recent trend and the balance history.
	 */
	public static JsonObject balance(String currencyId, long balance, List<Entry> newestFirst, long nowMillis) {
		JsonObject out = new JsonObject();
		out.addProperty("currency", currencyId);
		out.addProperty("balance", balance);
		JsonArray recentTrend = new JsonArray();
		// Only the newest TREND_ROWS (10) entries are used. Their amounts are written unsigned,
		// and the enum constant name serves as the reason.
		newestFirst.stream().limit(TREND_ROWS).forEach(entry -> {
			JsonObject point = new JsonObject();
			point.addProperty("at", entry.wallAt());
			point.addProperty("amount", entry.amount());
			point.addProperty("reason", entry.type().name());
			recentTrend.add(point);
		});
		out.add("recentTrend", recentTrend);
		out.addProperty("amount", balance);
		out.addProperty("symbol", CURRENCY_SYMBOL);
		out.add("history", history(balance, newestFirst));
		out.addProperty("asOf", nowMillis);
		return out;
	}

	/** Up to 20 oldest-first balance points, walked back from the current balance and clamped at zero. */
	static JsonArray history(long balance, List<Entry> newestFirst) {
		// At most 19 entries are undone, so the array holds up to 20 points and its last slot is
		// the current balance. Example: balance 100, newest entry +30 incoming, then -50 outgoing.
		// scanned is 2 and points[2] is 100. Undoing +30 gives 70 in points[1]; undoing -50 gives
		// 120 in points[0]. The output is [120, 70, 100]. An empty list yields [balance].
		int scanned = Math.min(newestFirst.size(), HISTORY_POINTS - 1);
		long[] points = new long[scanned + 1];
		points[scanned] = balance;
		long running = balance;
		for (int index = 0; index < scanned; index++) {
			long delta = newestFirst.get(index).signed();
			try {
				// Negative balances are clamped to zero. On overflow, a positive delta saturates
				// to 0 and a negative delta saturates to Long.MAX_VALUE.
				running = Math.max(0L, Math.subtractExact(running, delta));
			} catch (ArithmeticException overflow) {
				running = delta > 0L ? 0L : Long.MAX_VALUE;
			}
			// The array is filled from the end backwards, so the output runs oldest first although
			// the entries are read newest first.
			points[scanned - 1 - index] = running;
		}
		JsonArray out = new JsonArray();
		for (long point : points) {
			out.add(point);
		}
		return out;
	}

	// ===== transaction history with page cursors =====
	public static JsonObject transactions(List<Entry> newestFirst, int offset, int pageSize, long nowMillis) {
		int total = newestFirst.size();
		// The offset is clamped into [0, total] and the page size into [1, MAX_PAGE_SIZE]. The
		// exclusive end index is computed in long so that start plus size cannot overflow int.
		// Example: total 60, offset 50, pageSize 25 gives rows 50 to 59 and no cursor; offset 0
		// gives rows 0 to 24 and nextCursor "25".
		int start = Math.max(0, Math.min(total, offset));
		int size = Math.max(1, Math.min(MAX_PAGE_SIZE, pageSize));
		int page = (int) Math.min((long) total, (long) start + size);
		// Ids are computed over the whole list, not just the page, so an entry's occurrence suffix
		// is the same whichever page it appears on.
		List<String> rowIds = rowIds(newestFirst);
		JsonArray items = new JsonArray();
		JsonArray rows = new JsonArray();
		for (int index = start; index < page; index++) {
			Entry transaction = newestFirst.get(index);
		JsonObject item = new JsonObject();
			item.addProperty("reason", transaction.type().name());
			item.addProperty("amount", transaction.amount());
			item.addProperty("currency", transaction.currency());
			item.addProperty("timestamp", transaction.wallAt());
		items.add(item);
			JsonObject row = new JsonObject();
			row.addProperty("id", rowIds.get(index));
			row.addProperty("at", transaction.wallAt());
			String kind = kind(transaction.type(), transaction.incoming());
			row.addProperty("kind", kind);
			row.addProperty("amount", transaction.signed());
			row.addProperty("item", label(kind, transaction.incoming()));
			// Ledger rows carry no item count, so qty is always 0 here.
			row.addProperty("qty", 0);
			row.addProperty("reason", transaction.type().name());
			rows.add(row);
		}
		JsonObject out = new JsonObject();
		out.add("items", items);
		out.add("rows", rows);
		// The cursor is the offset of the next page as a decimal string. It is left out on the
		// last page.
		if (page < total) {
			out.addProperty("nextCursor", Integer.toString(page));
		}
		out.addProperty("asOf", nowMillis);
		return out;
	}

	/** Time-only row identities need an occurrence suffix for coincident rows. */
	static List<String> rowIds(List<Entry> newestFirst) {
		String[] ids = new String[newestFirst.size()];
		int sequence = 0;
		for (int index = 0; index < ids.length; index++) {
			long at = newestFirst.get(index).economyAt();
			// The suffix counts consecutive entries that share economyAt and resets to 0 when the
			// time changes. Example: times 1000, 1000, 999 give tx-rs-0, tx-rs-1, tx-rr-0. Equal
			// times that are not adjacent both start again at 0.
			sequence = index > 0 && newestFirst.get(index - 1).economyAt() == at ? sequence + 1 : 0;
			ids[index] = "tx-" + Long.toString(at, 36) + "-" + sequence;
		}
		return List.of(ids);
	}

	/**
	 * Turns the kind strings produced by kind into display text. Only "transfer" depends on
	 * direction. "system" and any unlisted kind fall back to "Transaction".
	 */
	public static String label(String kind, boolean incoming) {
		return switch (kind) {
			case "purchase" -> "Market purchase";
			case "sale" -> "Market sale";
			case "transfer" -> incoming ? "Payment received" : "Payment sent";
			case "escrow" -> "Held in escrow";
			case "refund" -> "Escrow refund";
			case "payout" -> "Job or auction payout";
			case "bid" -> "Auction bid";
			case "deposit" -> "Deposit";
			case "withdrawal" -> "Withdrawal";
			case "admin" -> "Admin adjustment";
			case "fee" -> "Fee";
			case "adjustment" -> "Price adjustment";
			case "investment" -> "Exchange purchase";
			case "redemption" -> "Exchange sale";
			case "earnings" -> "Exchange earnings";
			default -> "Transaction";
		};
	}

	/**
	 * The switch expression has no default, so adding a TransactionType constant without a case
	 * here fails compilation. SHOP_PURCHASE is the only type whose kind depends on direction.
	 */
	public static String kind(TransactionType type, boolean incoming) {
		return switch (type) {
			case SHOP_PURCHASE -> incoming ? "sale" : "purchase";
			case MARKET_PURCHASE -> "purchase";
			case MARKET_PAYOUT -> "sale";
			case MARKET_ESCROW -> "escrow";
			case ESCROW_REFUND -> "refund";
			case PLAYER_PAYMENT, FOREIGN_DEPOSIT, FOREIGN_WITHDRAWAL -> "transfer";
			case CONTRACT_PAYOUT, BOUNTY_PAYOUT, AUCTION_PAYOUT -> "payout";
			case AUCTION_BID -> "bid";
			case STARTING_BALANCE, DEPOSIT, CREDIT_CHIP_REDEMPTION -> "deposit";
			case WITHDRAWAL, SIBLING_CHARGE -> "withdrawal";
			case ADMIN_GRANT, ADMIN_TAKE, ADMIN_SET -> "admin";
			case SIBLING_PAYOUT -> "deposit";
			case FEE_MARKET, FEE_LISTING, FEE_AUCTION, FEE_EXCHANGE, TRADE_TAX, SIBLING_FEE -> "fee";
			case PRICE_ADJUSTMENT -> "adjustment";
			case SHARE_BUY, BOND_BUY -> "investment";
			case SHARE_SELL, BOND_REDEEM -> "redemption";
			case CAPITAL_GAIN, DIVIDEND, BOND_INTEREST -> "earnings";
			case RESERVE_MINT, MIGRATION, ERASURE_SWEEP, CAPITAL_LOSS,
					BOND_INTEREST_RESERVED, BOND_INTEREST_RELEASED, HOUSE_FUNDING, HOUSE_SWEEP -> "system";
		};
	}

	// ===== market snapshot =====
	/**
	 * Market rows excluding the caller's own, the combined {@code total},
	 * the requested pagination echo, and an explicit next-page signal.
	 */
	public static JsonObject market(List<Row> sellOpportunities, List<Row> buyOpportunities,
			int page, int pageSize, int totalSell, int totalBuy, long nowMillis) {
		// items lists every sell listing, including the caller's own, while rows leaves out own
		// entries. Sell listings appear as "buy" rows because the caller would buy them. Buy
		// offers appear only as "sell" rows.
		JsonArray items = new JsonArray();
		JsonArray rows = new JsonArray();
		for (Row listing : sellOpportunities) {
			JsonObject item = new JsonObject();
			item.addProperty("listingId", listing.id());
			item.addProperty("item", listing.itemId());
			item.addProperty("stock", listing.quantity());
			item.addProperty("unitPrice", listing.unitPrice());
			items.add(item);
			if (!listing.own())
				rows.add(marketRow(listing, "buy"));
		}
		for (Row offer : buyOpportunities) {
			if (!offer.own())
				rows.add(marketRow(offer, "sell"));
		}
		JsonObject out = new JsonObject();
		out.add("items", items);
		out.addProperty("page", page);
		out.add("listings", rows);
		out.addProperty("pageSize", pageSize);
		// Summed in long so that two large int totals cannot overflow.
		out.addProperty("total", (long) totalSell + totalBuy);
		// Both sides are paged with the same page and pageSize, treating page as zero-based, so
		// more pages exist while the larger side extends past this page. Example: page 1, size 25,
		// totals 60 and 10 gives 50 < 60, so hasMore is true.
		out.addProperty("hasMore", (page + 1L) * pageSize < Math.max(totalSell, totalBuy));
		out.addProperty("asOf", nowMillis);
		return out;
	}

	private static JsonObject marketRow(Row listing, String side) {
		JsonObject out = new JsonObject();
		out.addProperty("listingId", listing.id());
		String name = displayName(listing.displayName(), listing.itemId());
		// The suffix is added after displayName applies its length cap, so a modified name can be
		// longer than MAX_NAME_LENGTH.
		out.addProperty("displayName", listing.pristine() ? name : name + " (modified)");
		out.addProperty("item", listing.itemId());
		out.addProperty("qtyAvailable", listing.quantity());
		out.addProperty("unitPrice", listing.unitPrice());
		out.addProperty("side", side);
		out.addProperty("pristine", listing.pristine());
		return out;
	}

	/**
	 * An empty name or an untranslated key is never shown raw; it falls back
	 * to a humanized item id. The result is capped at {@link #MAX_NAME_LENGTH}.
	 */
	public static String displayName(String resolved, String itemId) {
		// A null name is treated as empty. Surrounding whitespace is stripped before the emptiness
		// and key-pattern checks.
		String name = resolved == null ? "" : resolved.strip();
		if (name.isEmpty() || UNTRANSLATED.matcher(name).matches())
			name = fromItemId(itemId);
		return name.length() > MAX_NAME_LENGTH ? name.substring(0, MAX_NAME_LENGTH) : name;
	}

	private static String fromItemId(String itemId) {
		String id = itemId == null ? "" : itemId;
		// Keeps the text after the last ':' or '/'. When neither is present the whole id is kept,
		// because -1 + 1 is 0. Example: "minecraft:oak_log" becomes "Oak Log".
		String path = id.substring(Math.max(id.lastIndexOf(':'), id.lastIndexOf('/')) + 1);
		StringBuilder out = new StringBuilder();
		for (String word : path.split("_")) {
			if (word.isEmpty())
				continue;
			if (out.length() > 0)
				out.append(' ');
			out.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
		}
		// When no words survive, for example an empty id or one made only of underscores, the raw
		// id is returned instead of an empty name.
		return out.length() == 0 ? id : out.toString();
	}

	// ===== trade results =====
	/** The balance snapshot extended with the trade's fields. */
	public static JsonObject tradeResult(JsonObject ledgerSnapshot, Trade trade) {
		// Works on a deep copy, so the caller's snapshot stays unchanged and can be reused.
		JsonObject out = ledgerSnapshot.deepCopy();
		out.addProperty("op", trade.op());
		out.addProperty("listingId", trade.listingId());
		out.addProperty("qty", trade.quantity());
		out.addProperty("price", trade.unitPrice());
		out.addProperty("total", trade.total());
		out.addProperty("filled", trade.filled());
		out.addProperty("delivery", trade.delivery());
		if (trade.fee() > 0L) { // fee-neutral trades carry no fee fields
			out.addProperty("fee", trade.fee());
			// received is written only when the trade filled and carried a fee.
			if (trade.filled())
				out.addProperty("received", trade.received());
		}
		return out;
	}

	public static JsonObject throttled(JsonObject ledgerSnapshot) {
		JsonObject out = ledgerSnapshot.deepCopy();
		out.addProperty("throttled", true);
		return out;
	}

	// ===== request parameter validation =====
	public static String text(JsonObject parameters, String key) {
		// A null parameter object, a missing key, or a JSON null, object or array value all give
		// "". Numbers and booleans come back as their string form.
		JsonElement value = parameters == null ? null : parameters.get(key);
		return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
	}

	/** Canonical dashed UUID only (case-insensitive); anything else yields null. */
	public static UUID uuid(JsonObject parameters, String key) {
		String value = text(parameters, key);
		// UUID.fromString also accepts short groups such as "1-1-1-1-1". Requiring 36 characters
		// and a round trip through toString rejects those, while equalsIgnoreCase still allows
		// uppercase hex.
		if (value.length() != 36)
			return null;
		try {
			UUID parsed = UUID.fromString(value);
			return parsed.toString().equalsIgnoreCase(value) ? parsed : null;
		} catch (IllegalArgumentException malformed) {
			return null;
		}
	}

	public static UUID requestId(JsonObject parameters) {
		return uuid(parameters, "requestId");
	}

	/** Absent quantity means one; present values must be whole numbers in range, else -1. */
	public static int quantity(JsonObject parameters) {
		JsonElement value = parameters == null ? null : parameters.get("qty");
		// An explicit JSON null counts as absent. Example: 64.0 gives 64, while 65, 0 and 2.5 all
		// give -1.
		if (value == null || value.isJsonNull())
			return 1;
		long amount = wholeNumber(value);
		return amount >= MIN_QUANTITY && amount <= MAX_QUANTITY ? (int) amount : -1;
	}

	/** Non-negative whole number, or -1 if the present value is not one. */
	public static long wholeNumber(JsonObject parameters, String key, long defaultValue) {
		JsonElement value = parameters == null ? null : parameters.get(key);
		return value == null || value.isJsonNull() ? defaultValue : wholeNumber(value);
	}

	private static long wholeNumber(JsonElement value) {
		if (!value.isJsonPrimitive())
			return -1L;
		try {
			BigDecimal amount = value.getAsBigDecimal();
			// stripTrailingZeros lets "3.00" count as whole, and 1e2 reads as 100. Non-numeric
			// text throws NumberFormatException and values beyond the long range throw
			// ArithmeticException in longValueExact; both become -1.
			return amount.signum() >= 0 && amount.stripTrailingZeros().scale() <= 0 ? amount.longValueExact() : -1L;
		} catch (ArithmeticException | NumberFormatException notWhole) {
			return -1L;
		}
	}

	/** Clamped int query parameter; unreadable or absent values use the fallback. */
	public static int bounded(String raw, int fallback, int min, int max) {
		if (raw == null)
			return fallback;
		try {
			// In-range values pass through and out-of-range ones are clamped, so bounded("80", 25,
			// 1, 50) returns 50. Text that is not an int, including one too large for int, returns
			// the fallback, which is not clamped.
			return Math.max(min, Math.min(max, Integer.parseInt(raw.strip())));
		} catch (NumberFormatException unreadable) {
			return fallback;
		}
	}

	// ===== commerce result messages =====
	public static String purchaseMessage(PurchaseResult result) {
		// Results that share a wording with the other flows reuse the common constants. Every
		// other constant becomes a key built from its lowercased name under the purchase prefix.
		return switch (result) {
			case STALE_REQUEST -> DUPLICATE_REQUEST;
			case FROZEN -> ECONOMY_FROZEN;
			case MARKET_CLOSED -> MARKET_CLOSED;
			default -> LinkText.get("link.neroeconomy.purchase." + result.name().toLowerCase(Locale.ROOT));
		};
	}

	/**
	 * Same scheme as purchaseMessage, plus CREATIVE, which maps to the shared creative-source
	 * text. Other results use the fill prefix.
	 */
	public static String fillMessage(FillResult result) {
		return switch (result) {
			case STALE_REQUEST -> DUPLICATE_REQUEST;
			case FROZEN -> ECONOMY_FROZEN;
			case CREATIVE -> CREATIVE_SOURCE;
			case MARKET_CLOSED -> MARKET_CLOSED;
			default -> LinkText.get("link.neroeconomy.fill." + result.name().toLowerCase(Locale.ROOT));
		};
	}

	/**
	 * Same mapping as fillMessage, except that the remaining results are looked up under the post
	 * prefix.
	 */
	public static String postMessage(PostResult result) {
		return switch (result) {
			case STALE_REQUEST -> DUPLICATE_REQUEST;
			case FROZEN -> ECONOMY_FROZEN;
			case CREATIVE -> CREATIVE_SOURCE;
			case MARKET_CLOSED -> MARKET_CLOSED;
			default -> LinkText.get("link.neroeconomy.post." + result.name().toLowerCase(Locale.ROOT));
		};
	}

}

package za.co.weldedor.neroeconomy.sibling;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import za.co.weldedor.neroeconomy.api.ExchangeApi;

/**
 * The sector layer over the exchange: a sector's index is the average of its
 * listed stocks, and a change reading is a position against the day open.
 *
 * <p>Kept pure so the aggregation can be tested without a server. Sums
 * saturate at {@code Long.MAX_VALUE} instead of wrapping.
 */
public final class Sectors {

	private Sectors() {
	}

	/**
	 * Aggregate a market snapshot into one quote per sector. Delisted stocks
	 * and stocks without a sector are skipped.
	 */
	public static List<ExchangeApi.SectorQuote> of(List<ExchangeApi.StockQuote> stocks) {
		// TreeMap: sectors come out in alphabetical order.
		Map<String, long[]> sums = new TreeMap<>();
		if (stocks != null) {
			for (ExchangeApi.StockQuote stock : stocks) {
				if (stock == null || stock.delisted()
						|| stock.sector() == null || stock.sector().isBlank()) {
					continue;
				}
				long[] sum = sums.computeIfAbsent(stock.sector(), sector -> new long[3]);
				// Negative prices count as zero. Because both sums stay non-negative,
				// saturatingAdd's precondition holds.
				sum[0] = saturatingAdd(sum[0], Math.max(0, stock.priceCents()));
				sum[1] = saturatingAdd(sum[1], Math.max(0, stock.dayOpenCents()));
				sum[2] += 1;
			}
		}
		List<ExchangeApi.SectorQuote> out = new ArrayList<>(sums.size());
		sums.forEach((sector, totals) -> {
			// Each sector entry has a count of at least 1, so these divisions cannot be by zero.
			long index = totals[0] / totals[2];
			long open = totals[1] / totals[2];
			out.add(new ExchangeApi.SectorQuote(
					sector, index, open, changeBasisPoints(index, open), (int) totals[2]));
		});
		return List.copyOf(out);
	}

	/** A reading against the day open, in basis points. Zero against a non-positive open. */
	public static int changeBasisPoints(long now, long open) {
		if (open <= 0) {
			return 0;
		}
		// Computed in double, so the difference cannot overflow long. Example: 10500 against 10000
		// gives 500 basis points.
		double change = (now - (double) open) * 10000.0 / open;
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(change)));
	}

	/**
	 * The configured signalling bands, e.g. "5,10" for plus and minus 5% and
	 * 10%. An entry outside 1..100, a duplicate or an unparsable one is
	 * dropped on its own; at most eight bands are kept.
	 */
	public static List<Integer> parseBands(String csv) {
		List<Integer> out = new ArrayList<>();
		if (csv == null) {
			return out;
		}
		// An empty string yields one empty token, which fails to parse, so the result is an empty
		// list.
		for (String token : csv.split(",")) {
			try {
				int percent = Integer.parseInt(token.trim());
				if (percent >= 1 && percent <= 100 && !out.contains(percent) && out.size() < 8) {
					out.add(percent);
				}
			} catch (NumberFormatException ignored) {
				// Dropping one bad band beats refusing every good one.
			}
		}
		return out;
	}

	/** The index level a given band sits at, from the day open. Integer-only. */
	public static long bandLevel(long open, int percent, boolean upward) {
		// open * percent could overflow for a very large open; dividing first
		// avoids that.
		long move = (open / 100) * percent + (open % 100) * percent / 100;
		return upward ? open + move : open - move;
	}

	private static long saturatingAdd(long a, long b) {
		// Correct only for non-negative b, which every caller passes.
		return Long.MAX_VALUE - a < b ? Long.MAX_VALUE : a + b;
	}
}

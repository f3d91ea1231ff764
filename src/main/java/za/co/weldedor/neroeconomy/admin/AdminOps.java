package za.co.weldedor.neroeconomy.admin;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import za.co.weldedor.neroeconomy.NeroEconomyCommon;
import za.co.weldedor.neroeconomy.admin.AdminSection.Action;
import za.co.weldedor.neroeconomy.commodity.CommodityData;
import za.co.weldedor.neroeconomy.commodity.CommodityRegistry;
import za.co.weldedor.neroeconomy.data.LedgerExportFiles;
import za.co.weldedor.neroeconomy.data.PlayerDataExport;
import za.co.weldedor.neroeconomy.economy.EconomyHealth;
import za.co.weldedor.neroeconomy.economy.EconomySavedData;
import za.co.weldedor.neroeconomy.economy.EconomyStore;
import za.co.weldedor.neroeconomy.economy.TransactionType;
import za.co.weldedor.neroeconomy.exchange.StockData;
import za.co.weldedor.neroeconomy.guard.GuardBonuses;
import za.co.weldedor.neroeconomy.guard.GuardReport;
import za.co.weldedor.neroeconomy.house.HouseData;
import za.co.weldedor.neroeconomy.house.HouseRegistry;
import za.co.weldedor.neroeconomy.hub.AdminPages.Check;
import za.co.weldedor.neroeconomy.hub.AdminPages.CheckLine;
import za.co.weldedor.neroeconomy.simulation.Simulation;
import za.co.weldedor.neroeconomy.telemetry.NeroEconomyTelemetry;
import za.co.weldedor.nerolandcore.data.PlayerDataErasure;

/**
 * The operator operations: guarded mutations of the running economy,
 * data-subject export and erase, and the read-only reload check. Each
 * performed operation is audit-counted in the {@link AdminSection}.
 *
 * <ul>
 *   <li><b>Guarded mutations</b> ({@link #credits}, {@link #simStep},
 *       {@link #setMarketClosed}, {@link #acceptFreshStart}).</li>
 *   <li><b>Data subject</b> ({@link #export}, {@link #erase}) — delegated to
 *       {@link PlayerDataExport}/{@link PlayerDataErasure}.</li>
 *   <li><b>Diagnostics</b> ({@link #reloadCheck}) — pure reads.</li>
 * </ul>
 */
public final class AdminOps {
	/**
	 * Findings listed per reload check; the rest are only counted.
	 */
	public static final int MAX_CHECK_LINES = 20;

	private AdminOps() {
	}

	private static void count(final MinecraftServer server, final Action action) {
		EconomyStore.get(server).admin().record(action);
	}

	/** Audit-count a gallery build. No-ops on a null server. */
	public static void galleryBuilt(final MinecraftServer server)
	{
		if (server != null)
		{
			count(server, Action.GALLERY_BUILD);
		}
	}

	/** @see #galleryBuilt */
	public static void galleryCleared(final MinecraftServer server)
	{
		if (server != null)
		{
			count(server, Action.GALLERY_CLEAR);
		}
	}

	/**
	 * Set ({@link TransactionType#ADMIN_SET}), grant to
	 * ({@link TransactionType#ADMIN_GRANT}), or take from
	 * ({@link TransactionType#ADMIN_TAKE}) a player's credits. Refused while
	 * the economy is frozen. A set deposits or withdraws only the
	 * <em>difference</em> to the current balance.
	 *
	 * @return whether the mutation took
	 */
	public static boolean credits(final MinecraftServer server, final UUID target,
			final long amount, final TransactionType type) {
		// A negative amount is refused for every type. So is any mutation while the economy is
		// frozen, and nothing is counted.
		if (server == null || target == null || amount < 0 || EconomyHealth.frozen()) {
			return false;
		}

		final EconomySavedData data = NeroEconomyCommon.CURRENCY_PROVIDER.activeData();
		// The balance is read once and serves both the overflow guard and the set difference. For
		// example, setting 500 on a balance of 800 withdraws 300, and setting 800 on 800 succeeds
		// without any provider call.
		final long current = data.getBalance(target, NeroEconomyCommon.CREDITS);
		final boolean took = switch (type) {
			// A zero grant is refused. The subtraction guard keeps current + amount within a long.
			// A set that deposits needs no such guard, because the resulting balance equals
			// amount.
			case ADMIN_GRANT -> amount >= 1
					&& Long.MAX_VALUE - current >= amount
					&& NeroEconomyCommon.CURRENCY_PROVIDER.depositTyped(target, NeroEconomyCommon.CREDITS, amount, type);
			// There is no balance check here. Whether taking more than the balance succeeds is up
			// to withdrawTyped.
			case ADMIN_TAKE -> amount >= 1
					&& NeroEconomyCommon.CURRENCY_PROVIDER.withdrawTyped(target, NeroEconomyCommon.CREDITS, amount, type);
			case ADMIN_SET -> amount == current
					|| (amount > current
							? NeroEconomyCommon.CURRENCY_PROVIDER.depositTyped(target, NeroEconomyCommon.CREDITS, amount - current, type)
							: NeroEconomyCommon.CURRENCY_PROVIDER.withdrawTyped(target, NeroEconomyCommon.CREDITS, current - amount, type));
			// Any other transaction type leaves the balance untouched and reports failure.
			default -> false;
		};
		if (!took) {
			return false;
		}
		// A no-op set is not an action — record it and the audit log asserts
		// an intervention that never happened.
		if (!(type == TransactionType.ADMIN_SET && amount == current)) {
			count(server, type == TransactionType.ADMIN_GRANT ? Action.GRANT
					: type == TransactionType.ADMIN_TAKE ? Action.TAKE : Action.SET);
		}
		// Only the type is logged, not the target or the amount.
		NeroEconomyCommon.LOGGER.debug("[NeroEconomy] Administrative mutation completed (reason={}).", type);
		return true;
	}

	/** Run the simulation forward the given turns; audit-counted once at
	 *  least one turn ran. */
	public static int simStep(final MinecraftServer server, final int turns) {
		if (server == null || turns < 1) {
			return 0;
		}
		// Fewer turns than requested may run, and the caller gets the number that actually ran.
		final int ran = Simulation.stepNow(server, turns);
		if (ran > 0) {
			count(server, Action.SIM_STEP);
		}
		return ran;
	}

	/**
	 * Set the market's closed state. Audit-counted when it changed.
	 *
	 * @return whether the state changed
	 */
	public static boolean setMarketClosed(final MinecraftServer server, final boolean closed) {
		// setMarketFrozen returns false when the state is unchanged, so closing a closed market is
		// neither counted nor logged.
		if (server == null || !EconomyStore.get(server).admin().setMarketFrozen(closed)) {
			return false;
		}
		count(server, closed ? Action.MARKET_CLOSE : Action.MARKET_OPEN);
		NeroEconomyCommon.LOGGER.info(closed ? "[NeroEconomy] An operator closed the market."
				: "[NeroEconomy] An operator opened the market.");
		return true;
	}

	/**
	 * Accept a <em>fresh start</em> — see {@link EconomyStore#acceptFreshStart} —
	 * and refresh the currency provider. Audit-counted.
	 *
	 * @return {@code true} when the fresh start was accepted; {@code false}
	 *         otherwise
	 */
	public static boolean acceptFreshStart(final MinecraftServer server) {
		if (server == null || !EconomyStore.acceptFreshStart(server)) {
			return false;
		}
		// The refresh runs only after the store accepted the fresh start, and before it is
		// counted.
		NeroEconomyCommon.CURRENCY_PROVIDER.refresh(server);
		count(server, Action.FRESH_START);
		return true;
	}

	/**
	 * Export {@code target}'s data as a pretty-printed JSON document to a file
	 * and return its path. Audit-counted on success.
	 *
	 * @return the written file, or {@code null} when the export failed
	 */
	public static Path export(final MinecraftServer server, final UUID target) {
		if (server == null || target == null) {
			return null;
		}
		final Path out;
		try {
			final JsonObject document = PlayerDataExport.build(server, target);
			// The whole document is built before anything is written, so a build failure writes no
			// file. Failures are not counted, and the caller sees null.
			out = LedgerExportFiles.write(server, target,
					new GsonBuilder().setPrettyPrinting().create().toJson(document));
		} catch (final IOException | RuntimeException failure) {
			NeroEconomyTelemetry.captureHandledException(LedgerExportFiles.reportable(failure),
					"data_subject_export");
			return null;
		}
		count(server, Action.EXPORT);
		return out;
	}

	/** Erase every registered section for {@code target}; audit-counted. */
	public static void erase(final MinecraftServer server, final UUID target) {
		if (server == null || target == null) {
			return;
		}
		// If erasure throws, the ERASE count is not recorded.
		PlayerDataErasure.erase(server, target);
		count(server, Action.ERASE);
	}

	/**
	 * Resolve the typed subject: an online player by name, else a UUID,
	 * else {@code null}.
	 */
	public static UUID subject(final MinecraftServer server, final String typed) {
		if (server == null || typed == null || typed.isBlank()) {
			return null;
		}
		// An online player's name takes precedence over UUID parsing, so an offline player must be
		// given by UUID. Surrounding spaces are trimmed for both lookups.
		final ServerPlayer online = server.getPlayerList().getPlayerByName(typed.trim());
		if (online != null) {
			return online.getUUID();
		}
		try {
			return UUID.fromString(typed.trim());
		} catch (IllegalArgumentException notAnId) {
			return null;
		}
	}

	/**
	 * The read-only reload check: stock, house and commodity file problems,
	 * commodity clashes, guard problems and guard failures. At most
	 * {@link #MAX_CHECK_LINES} findings are listed; the rest are only counted.
	 * Not audit-counted here.
	 */
	public static Check reloadCheck(final MinecraftServer server) {
		final Map<String, Long> counts = new LinkedHashMap<>();
		final List<CheckLine> lines = new ArrayList<>();
		// This is a one-element array so add can bump the overflow count in place.
		final long[] tail = {0L};

		// Stocks
		final int stocks = StockData.forServer(server).stocks().size();
		final List<StockData.Problem> stockProblems = StockData.problems(server);
		counts.put("stocks", (long) stocks);
		counts.put("stock_problems", (long) stockProblems.size());
		for (final StockData.Problem problem : stockProblems)
			add(lines, tail, new CheckLine("command.neroeconomy.reload_check.file_problem",
					List.of(problem.id(), problem.word()), null));

		// Houses
		final HouseRegistry houses = HouseData.forServer(server);
		counts.put("houses", (long) houses.houses().size());
		counts.put("house_problems", (long) houses.problems().size());
		for (final HouseRegistry.Problem problem : houses.problems())
			add(lines, tail, new CheckLine("command.neroeconomy.reload_check.file_problem",
					List.of(problem.file(), problem.word()), null));

		final CommodityData.Check check = CommodityData.check(server);
		final CommodityRegistry registry = CommodityData.forServer(server);
		if (!registry.available()) {
			// With no commodity registry the check stops here. Commodity and guard counts are
			// absent from counts, and failures is 0.
			return new Check(true, false, true, counts, lines, 0L, tail[0]);
		}

		final CommodityRegistry.LoadReport load = registry.report();
		counts.put("commodities", (long) registry.commodities().size());
		counts.put("files", (long) load.files());
		counts.put("gated", (long) load.gatedFiles());
		counts.put("absent", (long) load.absent());
		counts.put("disabled", (long) load.disabled());
		counts.put("commodity_problems", (long) load.problems().size());
		counts.put("clashes", (long) load.clashes().size());
		counts.put("guard_problems", (long) check.guardProblems().size());

		for (final CommodityRegistry.Problem problem : load.problems()) {
			// A negative entry marks a file-level problem. Otherwise the entry index is passed as
			// a numeric argument.
			add(lines, tail, problem.entry() < 0
					? new CheckLine("command.neroeconomy.reload_check.file_problem",
					List.of(problem.file(), problem.word()), null)
					: new CheckLine("gui.neroeconomy.hub.admin.check.entry_problem",
					List.of(problem.file(), problem.word()), new long[]{problem.entry()}));
		}
		for (final CommodityRegistry.Clash clash : load.clashes()) {
			add(lines, tail, new CheckLine("gui.neroeconomy.hub.admin.check.clash",
					List.of(clash.item(), clash.kept(), clash.dropped()), null));
		}
		for (final GuardBonuses.Problem problem : check.guardProblems()) {
			add(lines, tail, new CheckLine("command.neroeconomy.reload_check.file_problem",
					List.of(problem.file(), problem.word()), null));
		}

		final GuardReport report = check.report();
		// Without readable recipes the guard report is not listed.
		if (!check.recipesReadable()) {
			// The recipe and chain counts are left out of counts in this case, and failures is 0.
			return new Check(true, true, false, counts, lines, 0L, tail[0]);
		}

		counts.put("recipes_read", (long) report.recipesRead());
		counts.put("recipes_skipped", (long) report.recipesSkipped());
		counts.put("chains", (long) report.chainsChecked());
		counts.put("depth", (long) report.depth());
		counts.put("buy_off", (long) report.buyOff().size());
		counts.put("sell_off", (long) report.sellOff().size());

		long failures = 0;
		for (final GuardReport.Failure failure : report.failures()) {
			if (failure.kind() == GuardReport.Kind.CLASH) {
				// CLASH failures are neither counted in failures nor listed.
				continue;
			}
			failures++;
			final CheckLine line = switch (failure.kind()) {
				case SPREAD -> new CheckLine(
						"command.neroeconomy.reload_check.failure.spread",
						List.of(failure.commodity(), failure.cost(), failure.revenue()), null);
				case REDEEM -> new CheckLine(
						"command.neroeconomy.reload_check.failure.redeem",
						List.of(failure.commodity(), failure.recipe(),
								failure.cost(), failure.revenue()),
						new long[]{failure.steps()});
				// Every remaining kind is reported as a chain failure.
				default -> new CheckLine(
						"command.neroeconomy.reload_check.failure.chain",
						List.of(failure.commodity(), failure.recipe(),
								failure.cost(), failure.revenue()),
						new long[]{failure.steps()});
			};
			add(lines, tail, line);
		}
		return new Check(true, true, true, counts, lines, failures, tail[0]);
	}

	private static void add(final List<CheckLine> lines, final long[] tail, final CheckLine line) {
		// The first MAX_CHECK_LINES findings are listed in arrival order and the rest only bump
		// tail. With 25 findings, for example, 20 lines are listed and tail is 5.
		if (lines.size() < MAX_CHECK_LINES) {
			lines.add(line);
		} else {
			tail[0]++;
		}
	}
}

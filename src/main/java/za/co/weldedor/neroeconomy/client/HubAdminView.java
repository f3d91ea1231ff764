/*
 * Drives the admin tab of the economy hub: it reads the current view and its numbers from the
 * server page's headers and rows, then builds the buttons and input boxes for that view, switches
 * them on or off each tick, and draws the figures. Actions that change something go through an
 * armed key: press, tick and the draw methods all rebuild the same key from the current inputs, so
 * a pending confirmation only holds while the target, amount or step count stays the same. When a
 * fresh page names a different view, accept disarms and asks the screen to rebuild, and init then
 * creates that view's widgets. Row-list geometry comes from layout, which runs on construction and
 * on every accepted page.
 */
package za.co.weldedor.neroeconomy.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import za.co.weldedor.neroeconomy.exchange.PriceText;
import za.co.weldedor.neroeconomy.hub.AdminPages;
import za.co.weldedor.neroeconomy.hub.HubAction;
import za.co.weldedor.neroeconomy.hub.HubPage;
import za.co.weldedor.neroeconomy.hub.HubRouter;

/**
 * The admin tab: supply, simulation, commodity, stock, house, reload-check, health and player views.
 */
final class HubAdminView extends HubTabView {
  /** The eight views and the key each one is labelled by, in the order the server numbers them. */
  private static final String[] VIEW_KEYS = {"supply", "sim", "commodities", "stocks", "houses", "check", "health", "player"};

  /**
   * Input boxes for the SIM and PLAYER views; init passes the previous box back to screen.box each
   * time it builds one.
   */
  private EditBox steps, account, amount;
  /**
   * Action buttons that exist only in some views; init sets them all to null before building, so
   * tick's null checks skip any that the current view did not create.
   */
  private Button runSteps, marketSwitch, accept, export, erase, grant, take, set;
  private final List<Button> viewButtons = new ArrayList<>();
  /**
   * The view header value that init last built widgets for; it starts at -1 so accept treats the
   * first page it sees as a view change.
   */
  private long shownView = -1L;

  /**
   * Layout runs at once so the row-list geometry matches the page's view before the first draw or
   * accept.
   */
  HubAdminView(final EconomyHubScreen screen, final HubIntents intents, final HubPage page) {
    super(screen, intents, page);
    layout();
  }

  /**
   * The view header holds the ordinal of the view; the button row sends the same ordinal with
   * ADMIN_VIEW.
   */
  private HubAction.AdminView view() { return HubAction.AdminView.byOrdinal(this.header("view")); }

  /**
   * A flag header counts as set only when it equals exactly 1; 0 or any other number reads as off.
   */
  private boolean on(final String key) { return this.header(key) == 1L; }

  /** Places the row list for the current view. */
  private void layout() {
    // Every view that shows a list uses the same left edge and width; only the top, row height and
    // row count change.
    this.listX = 8;
    this.listW = 240;
    switch (this.view()) {
      case SUPPLY -> { this.listY = 118; this.rowH = 10; this.visibleRows = 9; }
      case SIM -> { this.listY = 142; this.rowH = 9; this.visibleRows = 9; }
      case COMMODITIES, STOCKS, HOUSES -> { this.listY = 58; this.rowH = 16; this.visibleRows = 9; }
      case CHECK -> { this.listY = 124; this.rowH = 9; this.visibleRows = 9; }
      // HEALTH and PLAYER show no row list; listY and rowH keep whatever they were, but zero
      // visible rows leaves them unused.
      default -> this.visibleRows = 0;
    }
  }

  @Override
  void accept(final HubPage fresh) {
    // The fresh page may name another view, so layout runs again after the base class has taken
    // the page and before the view check.
    super.accept(fresh);
    this.layout();
    /* A view change disarms and rebuilds the tab's widgets. */
    if (this.header("view") != this.shownView) {
      this.disarm();
      this.screen.rebuild();
    }
  }

  @Override
  void init() {
    // Recorded here so that accept can tell whether a later page switched to a view these widgets
    // were not built for.
    this.shownView = this.header("view");
    this.viewButtons.clear();
    // Button positions come from the index: index 5 gives x = 8 + (5 % 4) * 61 = 69 and y = 20 +
    // (5 / 4) * 13 = 33, so it is the second button on the second row.
    for (int index = 0; index < VIEW_KEYS.length; index++) {
      final int ordinal = index;
      final String key = "gui.neroeconomy.hub.admin.view." + VIEW_KEYS[index];
      /* The view buttons wrap to rows of four. */
      final Button button = this.screen.button(Component.translatable(key),
              key + ".tooltip", 8 + (index % 4) * 61, 20 + (index / 4) * 13, 60, 12,
              () -> this.intents.send(HubAction.ADMIN_VIEW, null, ordinal, 0L, ""));
      // The button for the view already on screen is greyed out, since sending its ordinal again
      // would not change anything.
      button.active = ordinal != this.view().ordinal();
      this.viewButtons.add(button);
    }
    // Buttons from the previous build are dropped here, so that only the current view's switch
    // below brings any of them back.
    this.set = this.take = this.grant = this.erase = this.export = null;
    this.accept = this.marketSwitch = this.runSteps = null;
    switch (this.view()) {
      // These list views only need paging controls under the list; their rows are read-only.
      case SUPPLY, COMMODITIES, STOCKS, HOUSES -> this.pageButtons(8, 208);
      case SIM -> this.initSim();
      case CHECK -> {
        this.pageButtons(8, 208);
        this.screen.button(Component.translatable("gui.neroeconomy.hub.admin.check.run"),
                "gui.neroeconomy.hub.admin.check.run.tooltip", 128, 208, 120, 14,
                () -> this.intents.send(HubAction.ADMIN_RELOAD_CHECK, null, 0L, 0L, ""));
      }
      // Accepting takes three presses: the first arms accept1, the second moves the arm to
      // accept2, and only the third disarms and sends ADMIN_ACCEPT_FRESH. If tick disarms in
      // between, because the economy thaws or mutations are off, the count starts over.
      case HEALTH -> this.accept = this.screen.button(Component.empty(),
              "gui.neroeconomy.hub.admin.health.accept.tooltip", 8, 150, 240, 14, () -> {
                if (this.armed("accept2")) { this.disarm(); this.intents.send(HubAction.ADMIN_ACCEPT_FRESH, null, 0L, 0L, ""); }
                else if (this.armed("accept1")) this.armedFor = "accept2";
                else this.armedFor = "accept1";
              });
      case PLAYER -> this.initPlayer();
    }
  }

  private void initSim() {
    // The step count is typed here and read back through number() by the run button, by tick and
    // by drawSim.
    this.steps = this.screen.box(this.steps, "gui.neroeconomy.hub.admin.sim.steps", 8, 110, 40, 3);
    this.runSteps = this.screen.button(Component.empty(), "gui.neroeconomy.hub.admin.sim.run.tooltip",
            52, 110, 92, 14, () -> {
              final long count = this.number(this.steps);
              // Counts outside 1..MAX_ADMIN_STEPS never reach press, so nothing can be armed for
              // them; tick greys the button out for the same range.
              if (count < 1 || count > HubRouter.MAX_ADMIN_STEPS) return;
              // The count is part of the arm key, so after arming "steps|5", typing 6 makes tick
              // find no matching key and disarm.
              this.press("steps|" + count, () -> this.intents.send(HubAction.ADMIN_SIM_STEP, null, count, 0L, ""));
            });
    this.marketSwitch = this.screen.button(Component.empty(), "gui.neroeconomy.hub.admin.sim.market.tooltip",
            148, 110, 100, 14, () -> {
              // The value sent is the state wanted next: 0 reopens a closed market and 1 closes an
              // open one. tick and drawSim build the same "market|" key from the same header.
              final long close = this.on("market_closed") ? 0L : 1L;
              this.press("market|" + close, () -> this.intents.send(HubAction.ADMIN_MARKET_FREEZE, null, close, 0L, ""));
            });
  }

  private void initPlayer() {
    this.account = this.screen.box(this.account, "gui.neroeconomy.hub.admin.player.account", 8, 72, 150, 64);
    this.screen.button(Component.translatable("gui.neroeconomy.hub.admin.player.look_up"),
            "gui.neroeconomy.hub.admin.player.look_up.tooltip", 162, 72, 86, 14, () -> {
              // Look-up asks the server to find the typed account, and an empty box sends nothing.
              // The row that comes back becomes target(), which every player action below needs.
              final String typed = this.value(this.account);
              if (!typed.isEmpty()) this.intents.send(HubAction.ADMIN_TARGET, null, 0L, 0L, typed);
            });
    this.export = this.screen.button(Component.empty(), "gui.neroeconomy.hub.admin.player.export.tooltip",
            8, 106, 118, 14, () -> this.act("export", HubAction.ADMIN_EXPORT, 0L));
    this.erase = this.screen.button(Component.empty(), "gui.neroeconomy.hub.admin.player.erase.tooltip",
            130, 106, 118, 14, () -> this.act("erase", HubAction.ADMIN_ERASE, 0L));
    this.amount = this.screen.box(this.amount, "gui.neroeconomy.hub.admin.player.amount", 8, 124, 60, 13);
    this.grant = this.screen.button(Component.empty(), "gui.neroeconomy.hub.admin.player.grant.tooltip",
            72, 124, 56, 14, () -> this.act("grant", HubAction.ADMIN_GRANT, this.number(this.amount)));
    this.take = this.screen.button(Component.empty(), "gui.neroeconomy.hub.admin.player.take.tooltip",
            132, 124, 56, 14, () -> this.act("take", HubAction.ADMIN_TAKE, this.number(this.amount)));
    this.set = this.screen.button(Component.empty(), "gui.neroeconomy.hub.admin.player.set_balance.tooltip",
            192, 124, 56, 14, () -> this.act("set", HubAction.ADMIN_SET, this.setAmount()));
  }

  /** The account row the server found, the only thing a player action may act on. */
  private HubPage.Row target() {
    return this.page.rows().isEmpty() ? null : this.page.rows().get(0);
  }

  /** The balance the field names, or -1 until the box holds a non-negative whole number. */
  private long setAmount() {
    try {
      // For example, "250" gives 250, "-5" gives -1, and "12a", an empty box or a number too large
      // for a long all throw and give -1.
      final long value = Long.parseLong(this.value(this.amount));
      return value < 0L ? -1L : value;
    } catch (final NumberFormatException notANumber) {
      return -1L;
    }
  }

  /** The key an action is armed under: its kind, the account and the value. */
  private String what(final String kind, final long value) {
    final HubPage.Row row = this.target();
    // For example, granting 50 to the row with id X gives "grant|X|50". With no target the key is
    // empty, and drawPlayer checks for a target before it looks up any of these keys.
    return row == null ? "" : kind + "|" + row.id() + "|" + value;
  }

  private void act(final String kind, final HubAction action, final long value) {
    final HubPage.Row row = this.target();
    // Without a target, or with a negative value such as a bad set amount, the press is ignored
    // and nothing is armed.
    if (row == null || value < 0L) return;
    if (value == 0L && (action == HubAction.ADMIN_GRANT || action == HubAction.ADMIN_TAKE)) return;
    // The row id is captured when the action is armed; tickPlayer disarms if the target or value
    // changes before it is confirmed.
    this.press(this.what(kind, value), () -> this.intents.send(action, row.id(), value, 0L, ""));
  }

  @Override
  void tick() {
    // Read once and used for every mutating button in the view; export and erase ignore it.
    final boolean mutations = this.on("mutations");
    switch (this.view()) {
      case SIM -> {
        final long count = this.number(this.steps);
        final boolean closed = this.on("market_closed");
        // A pending arm survives only while it still matches the current step-count key or the
        // current market key, so editing the count or a change in market state drops it.
        if (!this.armedFor.isEmpty() && !this.armed("steps|" + count)
                && !this.armed("market|" + (closed ? 0 : 1))) this.disarm();
        if (this.runSteps != null) {
          // Running steps also needs the economy not to be frozen and a count within the accepted
          // range.
          this.runSteps.active = mutations && !this.on("frozen") && count >= 1 && count <= HubRouter.MAX_ADMIN_STEPS;
          this.label(this.runSteps, "gui.neroeconomy.hub.admin.sim.run", this.armed("steps|" + count));
        }
        if (this.marketSwitch != null) {
          this.marketSwitch.active = mutations;
          this.label(this.marketSwitch, closed ? "gui.neroeconomy.hub.admin.sim.open" : "gui.neroeconomy.hub.admin.sim.close",
                  this.armed("market|" + (closed ? 0 : 1)));
        }
      }
      case HEALTH -> {
        if (this.accept != null) {
          /* Accepting is offered only while the economy is frozen. */
          this.accept.active = mutations && this.on("frozen");
          // Any tick where accepting is not possible drops a partly completed three-press
          // sequence.
          if (!this.accept.active) this.disarm();
          // The button label follows the arm stage, so the wording changes on the second and third
          // press.
          this.accept.setMessage(Component.translatable(this.armed("accept2")
                  ? "gui.neroeconomy.hub.admin.health.accept_last"
                  : this.armed("accept1") ? "gui.neroeconomy.hub.confirm" : "gui.neroeconomy.hub.admin.health.accept"));
        }
      }
      // The player view's buttons depend on the looked-up target and on both amount readings, so
      // they are handled in a helper.
      case PLAYER -> this.tickPlayer(mutations);
      default -> { /* Read-only diagnostics have nothing to switch off. */ }
    }
  }

  private void tickPlayer(final boolean mutations) {
    final HubPage.Row row = this.target();
    final long value = this.number(this.amount);
    final long balance = this.setAmount();
    // The key list covers all five player actions with the current target and inputs; if none
    // matches the arm, for example because the amount changed from 50 to 60 after grant was armed,
    // the arm is dropped.
    if (!this.armedFor.isEmpty() && !this.armed(this.what("export", 0L)) && !this.armed(this.what("erase", 0L))
            && !this.armed(this.what("grant", value)) && !this.armed(this.what("take", value))
            && !this.armed(this.what("set", balance))) this.disarm();
    // Export and erase do not depend on the mutations header.
    final boolean known = row != null && row.flag(AdminPages.FLAG_KNOWN);
    final boolean erasable = row != null && row.flag(AdminPages.FLAG_ERASABLE);
    if (this.export != null) {
      // Export is enabled only by the target's erasable flag, the same flag that enables erase.
      this.export.active = erasable;
      this.label(this.export, "gui.neroeconomy.hub.admin.player.export", this.armed(this.what("export", 0L)));
    }
    if (this.erase != null) {
      this.erase.active = erasable;
      this.label(this.erase, "gui.neroeconomy.hub.admin.player.erase", this.armed(this.what("erase", 0L)));
    }
    /* Balance writes are offered only for a known holder. */
    if (this.grant != null) {
      // A zero amount keeps grant and take off, matching act's refusal; an unknown holder also
      // keeps them off.
      this.grant.active = known && mutations && value >= 1;
      this.label(this.grant, "gui.neroeconomy.hub.admin.player.grant", this.armed(this.what("grant", value)));
    }
    if (this.take != null) {
      this.take.active = known && mutations && value >= 1;
      this.label(this.take, "gui.neroeconomy.hub.admin.player.take", this.armed(this.what("take", value)));
    }
    if (this.set != null) {
      // Unlike grant and take, set accepts 0, since setAmount gives -1 for anything that is not a
      // valid whole number.
      this.set.active = known && mutations && balance >= 0;
      this.label(this.set, "gui.neroeconomy.hub.admin.player.set_balance", this.armed(this.what("set", balance)));
    }
  }

  /** The word for a check's outcome. */
  private static Component yesNo(final boolean passed) {
    return Component.translatable(passed ? "command.neroeconomy.check.passed" : "command.neroeconomy.check.failed");
  }

  private static Component millis(final long cost) {
    // Formats a count in thousandths with three decimals. For example, 1234 gives whole 1 and part
    // 234, so "1.234"; 5 gives "0.005"; -1234 gives whole -1 and part 234, so "-1.234".
    final long whole = cost / 1000L;
    final long part = Math.abs(cost % 1000L);
    // When the whole part is zero, its sign is lost: -5 gives whole 0 and part 5, so the minus is
    // added here to print "-0.005".
    final String sign = cost < 0L && whole == 0L ? "-" : "";
    return Component.literal(sign + whole + "." + (part < 10 ? "00" : part < 100 ? "0" : "") + part);
  }

  @Override
  void draw(final GuiGraphicsExtractor g) {
    final EconomyHubScreen s = this.screen;
    /* The state line is tinted by how the market stands. */
    Component state;
    // Green means open; frozen takes precedence over closed, and each has its own colour.
    int colour = 0xFF96EC78;
    if (this.on("frozen")) { state = Component.translatable("gui.neroeconomy.hub.admin.state.frozen"); colour = 0xFFFF8A65; }
    else if (this.on("market_closed")) { state = Component.translatable("gui.neroeconomy.hub.admin.state.closed"); colour = 0xFFFFD166; }
    else state = Component.translatable("gui.neroeconomy.hub.admin.state.open");
    // With mutations off, the market-state wording is passed into the no_mutations text, so both
    // facts show on a single line.
    if (!this.on("mutations")) state = Component.translatable("gui.neroeconomy.hub.admin.state.no_mutations", state);
    s.text(g, state, 8, 47, 240, colour);

    switch (this.view()) {
      case SUPPLY -> this.drawSupply(g);
      case SIM -> this.drawSim(g);
      case COMMODITIES -> this.drawCommodities(g);
      case STOCKS -> this.drawStocks(g);
      case HOUSES -> this.drawHouses(g);
      case CHECK -> this.drawCheck(g);
      case HEALTH -> this.drawHealth(g);
      case PLAYER -> this.drawPlayer(g);
    }
  }

  private void drawSupply(final GuiGraphicsExtractor g) {
    final EconomyHubScreen s = this.screen;
    s.wrapped(g, Component.translatable("gui.neroeconomy.hub.admin.supply.balances",
            this.header("circulation"), this.header("reserve"), this.header("escrow"),
            this.header("exchange"), this.header("houses")), 8, 58, 240, 0xFFD6ECFF);
    s.text(g, Component.translatable("gui.neroeconomy.hub.admin.supply.minted",
            this.header("minted_today"), this.header("burned_today"),
            this.header("minted_all"), this.header("burned_all")), 8, 78, 240, 0xFF8DA0B4);
    // The check line is drawn green only when all three checks pass, and red as soon as any one
    // fails.
    final boolean healthy = this.on("check_supply") && this.on("check_escrow") && this.on("check_exchange");
    s.text(g, Component.translatable("gui.neroeconomy.hub.admin.checks",
            yesNo(this.on("check_supply")), yesNo(this.on("check_escrow")), yesNo(this.on("check_exchange"))),
            8, 88, 240, healthy ? 0xFF96EC78 : 0xFFFF8A65);
    s.wrapped(g, Component.translatable("gui.neroeconomy.hub.admin.supply.budgets",
            this.header("used_npc"), this.header("limit_npc"), this.header("used_exchange"),
            this.header("limit_exchange"), this.header("used_sibling"), this.header("limit_sibling"),
            this.header("used_system_job"), this.header("limit_system_job")), 8, 98, 240, 0xFF8DA0B4);
    // Each supply row shows a reason label followed by its two numbers.
    this.drawRows(g, "gui.neroeconomy.hub.admin.supply.empty", (row, top) -> s.text(g,
            Component.translatable("gui.neroeconomy.hub.admin.supply.reason", EconomyHubScreen.arg(row.arg(0)),
                    row.num(0), row.num(1)), 10, top + 1, 236, 0xFFD6ECFF));
    this.drawPageText(g, 54, 211);
  }

  private void drawSim(final GuiGraphicsExtractor g) {
    final EconomyHubScreen s = this.screen;
    final long step = this.header("step_millis");
    // The step length is shown in whole minutes using integer division, so 90000 ms displays as 1.
    s.text(g, this.on("fast") ? Component.translatable("command.neroeconomy.sim.step_fast")
            : Component.translatable("command.neroeconomy.sim.step_minutes", step / 60000L),
            8, 58, 240, 0xFFD6ECFF);
    final long last = this.header("last_step");
    // A negative last_step header means the simulation has not run any step yet.
    s.text(g, last < 0 ? Component.translatable("command.neroeconomy.sim.not_started")
            : Component.translatable("command.neroeconomy.sim.last_step", last), 8, 68, 240, 0xFF8DA0B4);
    s.text(g, Component.translatable("gui.neroeconomy.hub.admin.sim.behind", this.header("behind"),
            Component.translatable(this.on("catching_up") ? "gui.neroeconomy.hub.admin.sim.catching_up"
                    : "gui.neroeconomy.hub.admin.sim.up_to_date")), 8, 78, 240, 0xFF8DA0B4);
    s.text(g, Component.translatable(this.on("autonomous") ? "gui.neroeconomy.hub.admin.sim.autonomous_on"
            : "gui.neroeconomy.hub.admin.sim.autonomous_off"), 8, 88, 240, 0xFF8DA0B4);
    s.text(g, Component.translatable(this.on("market_closed") ? "gui.neroeconomy.hub.admin.sim.market_closed"
            : "gui.neroeconomy.hub.admin.sim.market_open"), 8, 98, 240,
            this.on("market_closed") ? 0xFFFFD166 : 0xFF8DA0B4);
    final long count = this.number(this.steps);
    final boolean closed = this.on("market_closed");
    Component line;
    int colour = 0xFFFFD166;
    // A step-count arm is shown in preference to a market arm, and with neither armed the line
    // falls back to the hint naming the step limit.
    if (this.armed("steps|" + count)) line = Component.translatable("gui.neroeconomy.hub.admin.sim.confirm_steps", count);
    else if (this.armed("market|" + (closed ? 0 : 1)))
      line = Component.translatable(closed ? "gui.neroeconomy.hub.admin.sim.confirm_open"
              : "gui.neroeconomy.hub.admin.sim.confirm_close");
    else { line = Component.translatable("gui.neroeconomy.hub.admin.sim.hint", HubRouter.MAX_ADMIN_STEPS); colour = 0xFF8DA0B4; }
    s.wrapped(g, line, 8, 126, 240, colour);
    this.drawRows(g, "gui.neroeconomy.hub.admin.sim.empty", (row, top) -> s.text(g,
            Component.translatable("gui.neroeconomy.hub.admin.sim.action", EconomyHubScreen.arg(row.arg(0)),
                    row.num(0)), 10, top, 236, 0xFF8DA0B4));
  }

  private void drawCommodities(final GuiGraphicsExtractor g) {
    final EconomyHubScreen s = this.screen;
    this.drawRows(g, "gui.neroeconomy.hub.admin.commodities.empty", (row, top) -> {
      s.icon(g, row.icon(), 10, top);
      final String key = row.arg(0);
      // Keys beginning with "#" are shown exactly as they are; any other key is resolved to an
      // item's display name.
      final Component name = key.startsWith("#") ? Component.literal(key) : s.itemName(key);
      s.text(g, name, 30, top, 120, 0xFFD6ECFF);
      final MutableComponent flags = Component.empty();
      // The NO_ flags replace num(1) and num(2) with the "none" text.
      if (row.flag(AdminPages.FLAG_BUY_OFF)) flags.append(Component.translatable("gui.neroeconomy.hub.admin.commodities.buy_off"));
      if (row.flag(AdminPages.FLAG_SELL_OFF)) flags.append(Component.translatable("gui.neroeconomy.hub.admin.commodities.sell_off"));
      s.textRight(g, flags, 246, top, 0xFFFF8A65);
      // num(0) is shown in thousandths through millis; num(3) and num(4) are always printed as
      // plain numbers.
      s.text(g, Component.translatable("gui.neroeconomy.hub.admin.commodities.row", millis(row.num(0)),
              row.flag(AdminPages.FLAG_NO_SALES) ? Component.translatable("gui.neroeconomy.hub.admin.none") : Component.literal(Long.toString(row.num(1))),
              row.flag(AdminPages.FLAG_NO_BUYING) ? Component.translatable("gui.neroeconomy.hub.admin.none") : Component.literal(Long.toString(row.num(2))),
              row.num(3), row.num(4)), 30, top + 8, 216, 0xFF8DA0B4);
    });
    this.drawPageText(g, 54, 211);
  }

  private void drawStocks(final GuiGraphicsExtractor g) {
    final EconomyHubScreen s = this.screen;
    this.drawRows(g, "gui.neroeconomy.hub.admin.stocks.empty", (row, top) -> {
      s.text(g, EconomyHubScreen.arg(row.arg(0)), 10, top, 160, 0xFFD6ECFF);
      // Delisted is named before halted when a stock is both.
      final Component state = row.flag(AdminPages.FLAG_DELISTED) ? Component.translatable("gui.neroeconomy.hub.admin.stocks.delisted")
              : row.flag(AdminPages.FLAG_HALTED) ? Component.translatable("gui.neroeconomy.hub.admin.stocks.halted") : Component.empty();
      s.textRight(g, state, 246, top, 0xFFFFD166);
      // The percent value is narrowed to an int for PriceText, and a negative num(1) turns the
      // whole detail line red.
      s.text(g, Component.translatable("gui.neroeconomy.hub.admin.stocks.row", PriceText.credits(row.num(0)),
              PriceText.percent((int) row.num(1)), row.num(2)), 10, top + 8, 236,
              row.num(1) < 0 ? 0xFFFF8A65 : 0xFF8DA0B4);
    });
    this.drawPageText(g, 54, 211);
  }

  private void drawHouses(final GuiGraphicsExtractor g) {
    final EconomyHubScreen s = this.screen;
    this.drawRows(g, "gui.neroeconomy.hub.admin.houses.empty", (row, top) -> {
      // A retired house's name is placed inside the retired wording instead of being shown on its
      // own.
      final Component name = row.flag(AdminPages.FLAG_RETIRED)
              ? Component.translatable("command.neroeconomy.houses.retired", row.arg(0)) : EconomyHubScreen.arg(row.arg(0));
      s.text(g, name, 10, top, 236, 0xFFD6ECFF);
      s.text(g, Component.translatable("gui.neroeconomy.hub.admin.houses.row", row.num(0), row.num(1),
              row.num(2), row.num(3)), 10, top + 8, 236, 0xFF8DA0B4);
    });
    this.drawPageText(g, 54, 211);
  }

  private void drawCheck(final GuiGraphicsExtractor g) {
    final EconomyHubScreen s = this.screen;
    // Until a reload check has run, no counts, verdict, rows or paging are drawn.
    if (!this.on("ran")) {
      s.wrapped(g, Component.translatable("gui.neroeconomy.hub.admin.check.not_run"), 8, 58, 240, 0xFF8DA0B4);
      return;
    }
    s.wrapped(g, Component.translatable("gui.neroeconomy.hub.admin.check.files", this.header("stocks"),
            this.header("stock_problems"), this.header("houses"), this.header("house_problems"),
            this.header("commodities"), this.header("files"), this.header("gated"), this.header("absent"),
            this.header("disabled")), 8, 58, 240, 0xFF8DA0B4);
    s.wrapped(g, Component.translatable("gui.neroeconomy.hub.admin.check.problems",
            this.header("commodity_problems"), this.header("clashes"), this.header("guard_problems")),
            8, 80, 240, 0xFF8DA0B4);
    s.wrapped(g, Component.translatable("gui.neroeconomy.hub.admin.check.guard",
            this.header("recipes_read"), this.header("recipes_skipped"), this.header("chains"),
            this.header("depth")), 8, 92, 240, 0xFF8DA0B4);
    /* The verdict sits above the problem rows. */
    Component verdict;
    int colour = 0xFFFF8A65;
    // Verdict order: an unavailable check wins, then missing recipes; only after both does a zero
    // failure count give the green passed line.
    if (!this.on("available")) verdict = Component.translatable("command.neroeconomy.reload_check.unavailable");
    else if (!this.on("recipes_ok")) verdict = Component.translatable("command.neroeconomy.reload_check.no_recipes");
    else if (this.header("failures") == 0) {
      verdict = Component.translatable("gui.neroeconomy.hub.admin.check.passed"); colour = 0xFF96EC78;
    } else verdict = Component.translatable("gui.neroeconomy.hub.admin.check.failed", this.header("failures"),
            this.header("buy_off"), this.header("sell_off"));
    s.text(g, verdict, 8, 113, 240, colour);
    this.drawRows(g, "gui.neroeconomy.hub.admin.check.empty", (row, top) -> {
      /* The server names the problem, the client phrases it. */
      final Object[] args = new Object[row.args().size() + row.nums().length];
      for (int index = 0; index < row.args().size(); index++) args[index] = Component.literal(row.arg(index));
      for (int index = 0; index < row.nums().length; index++) args[row.args().size() + index] = row.num(index);
      s.text(g, Component.translatable(row.title(), args), 10, top, 236, 0xFF8DA0B4);
    });
    this.drawPageText(g, 54, 211);
    final long more = this.header("more");
    // The overflow count appears only on the last page, or whenever pageCount is 0, since page + 1
    // is then always at least pageCount.
    if (more > 0 && this.page.page() + 1 >= this.page.pageCount())
      s.text(g, Component.translatable("command.neroeconomy.reload_check.more", more), 8, 198, 240, 0xFF8DA0B4);
  }

  private void drawHealth(final GuiGraphicsExtractor g) {
    final EconomyHubScreen s = this.screen;
    final boolean frozen = this.on("frozen");
    s.wrapped(g, Component.translatable(frozen ? "gui.neroeconomy.hub.admin.health.frozen"
            : "gui.neroeconomy.hub.admin.health.healthy"), 8, 58, 240,
            frozen ? 0xFFFF8A65 : 0xFF96EC78);
    s.text(g, Component.translatable("command.neroeconomy.health.schema", this.header("schema"),
            this.header("schema_writes")), 8, 78, 240, 0xFF8DA0B4);
    s.text(g, Component.translatable("gui.neroeconomy.hub.admin.checks",
            yesNo(this.on("check_supply")), yesNo(this.on("check_escrow")), yesNo(this.on("check_exchange"))),
            8, 88, 240, 0xFF8DA0B4);
    final MutableComponent sections = Component.empty();
    boolean first = true;
    // Section names from every row are joined with commas; first stays true only when no row holds
    // any section, which picks the no_sections text.
    for (final HubPage.Row row : this.page.rows()) for (final String section : row.args()) {
      if (!first) sections.append(", ");
      sections.append(EconomyHubScreen.arg(section));
      first = false;
    }
    s.wrapped(g, first ? Component.translatable("command.neroeconomy.health.no_sections")
            : Component.translatable("command.neroeconomy.health.sections", sections), 8, 98, 240, 0xFF8DA0B4);
    Component line;
    int colour = 0xFFFFD166;
    // The confirmation line follows the same two arm stages as the accept button's label.
    if (this.armed("accept2")) line = Component.translatable("gui.neroeconomy.hub.admin.health.confirm_last");
    else if (this.armed("accept1")) line = Component.translatable("gui.neroeconomy.hub.admin.health.confirm_first");
    else {
      line = Component.translatable(frozen ? "gui.neroeconomy.hub.admin.health.accept_hint"
              : "gui.neroeconomy.hub.admin.health.nothing_to_accept");
      colour = 0xFF8DA0B4;
    }
    s.wrapped(g, line, 8, 168, 240, colour);
  }

  private void drawPlayer(final GuiGraphicsExtractor g) {
    final EconomyHubScreen s = this.screen;
    s.wrapped(g, Component.translatable("gui.neroeconomy.hub.admin.player.intro"), 8, 58, 240, 0xFF8DA0B4);
    final HubPage.Row row = this.target();
    if (row != null) s.text(g, Component.translatable("gui.neroeconomy.hub.admin.player.target",
            Component.literal(row.arg(0)),
            Component.translatable(row.flag(AdminPages.FLAG_KNOWN) ? "gui.neroeconomy.hub.admin.player.known"
                    : "gui.neroeconomy.hub.admin.player.id_only")), 8, 92, 240, 0xFFD6ECFF);
    final long value = this.number(this.amount);
    final long balance = this.setAmount();
    Component line = null;
    final Component who = row == null ? null : Component.literal(row.arg(0));
    // Only one confirmation is shown, checked in the order export, erase, grant, take, set, each
    // rebuilt from the same inputs tick uses.
    if (row != null && this.armed(this.what("export", 0L)))
      line = Component.translatable("gui.neroeconomy.hub.admin.player.confirm_export", who);
    else if (row != null && this.armed(this.what("erase", 0L)))
      line = Component.translatable("gui.neroeconomy.hub.admin.player.confirm_erase", who);
    else if (row != null && this.armed(this.what("grant", value)))
      line = Component.translatable("gui.neroeconomy.hub.admin.player.confirm_grant", who, value);
    else if (row != null && this.armed(this.what("take", value)))
      line = Component.translatable("gui.neroeconomy.hub.admin.player.confirm_take", who, value);
    else if (row != null && this.armed(this.what("set", balance)))
      line = Component.translatable("gui.neroeconomy.hub.admin.player.confirm_set", who, balance);
    if (line != null) s.wrapped(g, line, 8, 144, 240, 0xFFFFD166);
    else s.wrapped(g, Component.translatable(row == null ? "gui.neroeconomy.hub.admin.player.look_up_first"
            : "gui.neroeconomy.hub.admin.player.pick_action"), 8, 144, 240, 0xFF8DA0B4);
    // The server can return a result translation key, which is shown together with its amount
    // header.
    final String result = this.page.key("result");
    if (!result.isEmpty()) s.wrapped(g, Component.translatable(result, this.header("result_amount")),
            8, 194, 240, 0xFF38E6A1);
  }

  @Override
  Component tooltipAt(final int x, final int y) {
    // This band covers the state line drawn at y 47 in every view.
    if (y >= 47 && y < 57) return Component.translatable("gui.neroeconomy.hub.admin.state.tooltip");
    final HubPage.Row row = this.rowAt(x, y);
    // The switch lists all eight views with no default, so adding a view means adding its tooltip
    // case here.
    return switch (this.view()) {
      // The SUPPLY header band runs from 58 up to 118, where the row list starts; CHECK's band
      // likewise ends at its listY of 124.
      case SUPPLY -> row != null ? Component.translatable("gui.neroeconomy.hub.admin.supply.reason.tooltip")
              : y >= 58 && y < 118 ? Component.translatable("gui.neroeconomy.hub.admin.supply.tooltip") : null;
      case SIM -> row != null ? Component.translatable("gui.neroeconomy.hub.admin.sim.action.tooltip")
              : y >= 58 && y < 108 ? Component.translatable("gui.neroeconomy.hub.admin.sim.tooltip") : null;
      case COMMODITIES -> row != null ? Component.translatable("gui.neroeconomy.hub.admin.commodities.row.tooltip") : null;
      case STOCKS -> row != null ? Component.translatable("gui.neroeconomy.hub.admin.stocks.row.tooltip") : null;
      case HOUSES -> row != null ? Component.translatable("gui.neroeconomy.hub.admin.houses.row.tooltip") : null;
      case CHECK -> row != null ? Component.translatable("gui.neroeconomy.hub.admin.check.row.tooltip")
              : y >= 58 && y < 124 ? Component.translatable("gui.neroeconomy.hub.admin.check.tooltip") : null;
      case HEALTH -> y >= 58 && y < 148 ? Component.translatable("gui.neroeconomy.hub.admin.health.tooltip") : null;
      // The player tooltip covers only the target line drawn at y 92, and only while a target
      // exists.
      case PLAYER -> y >= 90 && y < 102 && this.target() != null
              ? Component.translatable("gui.neroeconomy.hub.admin.player.target.tooltip") : null;
    };
  }
}

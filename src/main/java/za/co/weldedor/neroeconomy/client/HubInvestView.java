/*
 * Client-side screen tab for the investment hub. It shows either a product list, where the player
 * picks a product and then quotes and buys an amount, or a portfolio of holdings that can be sold
 * or cashed in. Every figure comes from headers, rows and series on the current HubPage. Every
 * action goes out through intents.send and comes back as a new page passed to accept. Local state
 * covers only the step, the advanced toggle, the last quoted amount and the sell-quote request
 * flags, and tick re-derives the button states and labels from them and the latest page each
 * frame.
 */
package za.co.weldedor.neroeconomy.client;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import za.co.weldedor.neroeconomy.exchange.PriceText;
import za.co.weldedor.neroeconomy.hub.HubAction;
import za.co.weldedor.neroeconomy.hub.HubPage;
import za.co.weldedor.neroeconomy.hub.InvestPages;

final class HubInvestView extends HubTabView {
  private static final int CHART_LINE = 0xFF38E6A1;
  private static final int CHART_BACK = 0x40000000;
  private static final int BANNER = 0xC0A0302A;

  private enum Step {
    PICK,
    AMOUNT
  }

  /**
   * PICK shows the product list; AMOUNT hides it and shows the credits box, quote and confirm. The
   * portfolio view ignores this field.
   */
  private Step step = Step.PICK;
  /**
   * Purely local display toggle that switches to ask/bid prices, unit counts and the fuller
   * tooltips; it is never sent to the server.
   */
  private boolean advanced = false;
  private EditBox credits;
  private Button quoteButton;
  private Button confirmButton;
  private Button sellButton;
  /**
   * Amount last sent for a buy quote, or -1 when none is outstanding. quoteShown needs it to match
   * both the box and the server's echoed q_asked.
   */
  private long quotedCredits = -1L;
  /**
   * Set when the player asks for a sell quote on the selected row and cleared on reselection or
   * after the sell is pressed, so a quote left over from another row is not shown as this row's.
   */
  private boolean sellAsked = false;
  /**
   * True from sending a sell quote request until the next page arrives in accept, so the button
   * cannot act on the previous page's quote before the answer lands.
   */
  private boolean sellPending = false;

  HubInvestView(EconomyHubScreen screen, HubIntents intents, HubPage page) {
    super(screen, intents, page);
    listX = 8;
    listW = 240;
    layout();
  }

  private boolean practice() {
    return header("practice") == 1L;
  }

  private boolean portfolio() {
    return header("view") == HubAction.InvestView.PORTFOLIO.ordinal();
  }

  /**
   * The list geometry depends on the mode. In the AMOUNT step visibleRows is 0, so the inherited
   * list draws nothing and frees the space for the chart and quote.
   */
  private void layout() {
    if (portfolio()) {
      listY = 82;
      rowH = 16;
      visibleRows = 6;
    } else {
      listY = 50;
      rowH = 12;
      visibleRows = step == Step.PICK ? 8 : 0;
    }
  }

  /**
   * Compares the mode before and after the new page. Only a switch between products and portfolio,
   * or into or out of practice, resets the step, selection, sell request and armed press and
   * rebuilds the widgets; an ordinary refresh keeps them.
   */
  @Override
  void accept(HubPage next) {
    boolean wasPortfolio = portfolio();
    boolean wasPractice = practice();
    super.accept(next);
    // Any new page is treated as the answer to an outstanding sell quote request, which lets
    // sellQuoteShown read the fresh headers.
    sellPending = false;
    if (wasPortfolio != portfolio() || wasPractice != practice()) {
      step = Step.PICK;
      selected = null;
      sellAsked = false;
      disarm();
      layout();
      screen.rebuild();
    }
  }

  /**
   * Rebuilds every widget for the current mode and step; the view switch, practice and advanced
   * buttons are always created first, then a branch returns early for portfolio and PICK.
   */
  @Override
  void init() {
    layout();
    Button products =
        screen.button(
            Component.translatable("gui.neroeconomy.hub.invest.products"),
            "gui.neroeconomy.hub.invest.products.tooltip",
            8,
            20,
            36,
            14,
            () -> intents.send(HubAction.INVEST_VIEW, null, HubAction.InvestView.PRODUCTS.ordinal(), 0, ""));
    // Each view button is active only when it would switch to the other view, so the current one
    // shows as disabled.
    products.active = portfolio();
    Button mine =
        screen.button(
            Component.translatable("gui.neroeconomy.hub.invest.portfolio"),
            "gui.neroeconomy.hub.invest.portfolio.tooltip",
            46,
            20,
            62,
            14,
            () -> intents.send(HubAction.INVEST_VIEW, null, HubAction.InvestView.PORTFOLIO.ordinal(), 0, ""));
    mine.active = !portfolio();
    screen.button(
        Component.translatable(
            practice()
                ? "gui.neroeconomy.hub.invest.practice.on"
                : "gui.neroeconomy.hub.invest.practice.off"),
        "gui.neroeconomy.hub.invest.practice.tooltip",
        110,
        20,
        70,
        14,
        () -> intents.send(HubAction.INVEST_PRACTICE, null, practice() ? 0 : 1, 0, ""));
    screen.button(
        Component.translatable(
            advanced
                ? "gui.neroeconomy.hub.invest.advanced.on"
                : "gui.neroeconomy.hub.invest.advanced.off"),
        "gui.neroeconomy.hub.invest.advanced.tooltip",
        182,
        20,
        66,
        14,
        () -> {
          advanced = !advanced;
          screen.rebuild();
        });
    // The reset button exists only in practice mode and sits at x 200, which is why the banner
    // tooltip in tooltipAt stops at x 198.
    if (practice()) {
      Button reset =
          screen.button(
              Component.translatable("gui.neroeconomy.hub.invest.reset"),
              "gui.neroeconomy.hub.invest.reset.tooltip",
              200,
              35,
              46,
              12,
              () -> press("reset", () -> intents.send(HubAction.INVEST_RESET, null, 0, 0, "")));
      reset.active = header("can_reset") == 1L;
    }
    // The button fields are cleared before each rebuild so tick only updates buttons that belong
    // to the current layout.
    quoteButton = null;
    confirmButton = null;
    sellButton = null;
    if (portfolio()) {
      pageButtons(8, 182);
      sellButton =
          screen.button(
              Component.empty(),
              "gui.neroeconomy.hub.invest.sell.tooltip",
              150,
              182,
              98,
              14,
              this::sellOrCashIn);
      return;
    }
    if (step == Step.PICK) {
      pageButtons(8, 150);
      screen.button(
          Component.translatable("gui.neroeconomy.hub.invest.next"),
          "gui.neroeconomy.hub.invest.next.tooltip",
          184,
          150,
          64,
          14,
          () -> {
            // Moving on needs both the server to report a pick and a row still selected locally;
            // otherwise the click does nothing.
            if (header("picked") != 1L || selectedRow() == null) {
              return;
            }
            step = Step.AMOUNT;
            // A fresh AMOUNT step starts with no quote, so a quote from an earlier visit cannot
            // enable confirm.
            quotedCredits = -1L;
            disarm();
            layout();
            screen.rebuild();
          });
      return;
    }
    credits =
        screen.box(
            credits,
            "gui.neroeconomy.hub.invest.credits",
            8,
            118,
            70,
            13);
    quoteButton =
        screen.button(
            Component.translatable("gui.neroeconomy.hub.invest.quote"),
            "gui.neroeconomy.hub.invest.quote.tooltip",
            82,
            118,
            96,
            14,
            this::quote);
    screen.button(
        Component.translatable("gui.neroeconomy.hub.invest.back"),
        "gui.neroeconomy.hub.invest.back.tooltip",
        182,
        118,
        66,
        14,
        () -> {
          // Going back keeps quotedCredits, but confirm is not built in PICK, and the next Next
          // resets it.
          step = Step.PICK;
          disarm();
          layout();
          screen.rebuild();
        });
    confirmButton =
        screen.button(
            Component.empty(),
            "gui.neroeconomy.hub.invest.confirm.tooltip",
            8,
            202,
            120,
            14,
            this::confirm);
  }

  /**
   * Called on row selection. In the product list it tells the server which product is picked, and
   * the page that comes back fills the pick_ headers and the chart series.
   */
  @Override
  protected void onSelect() {
    HubPage.Row row = selectedRow();
    sellAsked = false;
    if (row != null && !portfolio()) {
      intents.send(HubAction.INVEST_PICK, row.id(), 0, 0, "");
    }
  }

  /**
   * q_for holds the ordinal of the action the current quote answers; the default -1 matches no
   * action.
   */
  private boolean quoteFor(HubAction action) {
    return page.number("q_for", -1L) == action.ordinal();
  }

  /**
   * Editing the box after quoting hides the quote: with 500 quoted and 600 typed, number(credits)
   * is 600, not 500, so this is false and confirm stays disabled until Quote is pressed again.
   */
  private boolean quoteShown() {
    return quoteFor(HubAction.INVEST_QUOTE)
        && quotedCredits > 0L
        && quotedCredits == number(credits)
        && header("q_asked") == quotedCredits;
  }

  private boolean quoteOk() {
    return quoteShown() && header("q_ok") == 1L;
  }

  /**
   * Zero, negative or empty input sends nothing. Disarming means an armed confirm for an older
   * amount cannot carry over to the new quote.
   */
  private void quote() {
    long amount = number(credits);
    if (amount <= 0L) {
      return;
    }
    quotedCredits = amount;
    disarm();
    intents.send(HubAction.INVEST_QUOTE, null, amount, 0, "");
  }

  /**
   * The amount is copied before the lambda because quotedCredits is reset to -1 inside it; the
   * press key "buy|amount" must match the key tick and drawAmount test with armed.
   */
  private void confirm() {
    if (!quoteOk()) {
      return;
    }
    long amount = quotedCredits;
    press(
        "buy|" + amount,
        () -> {
          intents.send(HubAction.INVEST_BUY, null, amount, 0, "");
          quotedCredits = -1L;
        });
  }

  /**
   * A sell quote answer is recognised by q_for and a q_asked of 0, since sell quotes are sent with
   * no amount.
   */
  private boolean sellQuoteShown(HubPage.Row row) {
    return row != null
        && sellAsked
        && !sellPending
        && quoteFor(HubAction.INVEST_SELL_QUOTE)
        && header("q_asked") == 0L;
  }

  private boolean reduced() {
    return header("q_reduced") == 1L;
  }

  /**
   * Bonds skip quoting and go straight to a redeem press. Shares take two rounds: the first click
   * requests a quote, and later clicks act on it once it is shown and q_ok is 1.
   */
  private void sellOrCashIn() {
    HubPage.Row row = selectedRow();
    if (row == null) {
      return;
    }
    if (row.flag(InvestPages.FLAG_BOND)) {
      press(
          "redeem|" + row.id(),
          () -> intents.send(HubAction.INVEST_REDEEM, row.id(), 0, 0, ""));
      return;
    }
    if (!sellQuoteShown(row)) {
      sellAsked = true;
      sellPending = true;
      disarm();
      intents.send(HubAction.INVEST_SELL_QUOTE, row.id(), 0, 0, "");
      return;
    }
    if (header("q_ok") != 1L) {
      return;
    }
    // When the quote is reduced, the payable amount is sent as the accepted figure, otherwise -1.
    // It is also part of the press key, so a changed payable amount yields a different key and
    // needs a fresh confirming press.
    long accepted = reduced() ? header("q_payable") : -1L;
    press(
        "sell|" + row.id() + "|" + accepted,
        () -> {
          intents.send(HubAction.INVEST_SELL, row.id(), 0, accepted, "");
          sellAsked = false;
        });
  }

  /**
   * Runs each frame to keep enabled state and labels in line with the latest page, since pages can
   * arrive between rebuilds.
   */
  @Override
  void tick() {
    if (confirmButton != null) {
      // Drops an armed buy once its quote stops being valid, for example after the box is edited,
      // so the confirm label does not stay in its armed form.
      if (armed("buy|" + quotedCredits) && !quoteOk()) disarm();
      confirmButton.active = quoteOk();
      label(
          confirmButton,
          "gui.neroeconomy.hub.invest.confirm",
          armed("buy|" + quotedCredits));
    }
    if (quoteButton != null) {
      quoteButton.active = number(credits) > 0L;
    }
    if (sellButton != null) {
      HubPage.Row row = selectedRow();
      if (row == null) {
        sellButton.active = false;
        sellButton.setMessage(
            Component.translatable("gui.neroeconomy.hub.invest.sell"));
      } else if (row.flag(InvestPages.FLAG_BOND)) {
        sellButton.active = true;
        label(
            sellButton,
            "gui.neroeconomy.hub.invest.cash_in",
            armed("redeem|" + row.id()));
      } else {
        boolean shown = sellQuoteShown(row);
        // Before a quote is shown the button stays active so it can request one; once shown it is
        // active only if the server accepted the quote.
        sellButton.active = !shown || header("q_ok") == 1L;
        String key =
            !shown
                ? "gui.neroeconomy.hub.invest.sell"
                : reduced()
                    ? "gui.neroeconomy.hub.invest.accept_less"
                    : "gui.neroeconomy.hub.invest.sell_confirm";
        // Rebuilt the same way as in sellOrCashIn so armed checks the exact key that press was
        // given.
        long accepted = reduced() ? header("q_payable") : -1L;
        label(sellButton, key, armed("sell|" + row.id() + "|" + accepted));
      }
    }
  }

  private static Component credits(long value) {
    return Component.translatable("gui.neroeconomy.hub.credits", value);
  }

  /**
   * Takes a value in cents and formats it through PriceText.credits.
   */
  private static Component price(long cents) {
    return Component.literal(PriceText.credits(cents));
  }

  /**
   * Adds a plus sign only to positive values; zero prints as "0" and negatives keep their own
   * minus.
   */
  private static Component signed(long value) {
    return Component.literal(value > 0L ? "+" + value : Long.toString(value));
  }

  /**
   * Null or empty keys give empty text; otherwise the ".short" variant of the risk key is used for
   * the narrow list column.
   */
  private static Component risk(String riskKey) {
    return riskKey == null || riskKey.isEmpty()
        ? Component.empty()
        : Component.translatable(riskKey + ".short");
  }

  /**
   * The status line is chosen in order: practice banner first, then the closed notice when
   * exchange_on is not 1, then a hint for the current view or step. The body follows by mode.
   */
  @Override
  void draw(GuiGraphicsExtractor g) {
    EconomyHubScreen s = screen;
    if (practice()) {
      s.fill(g, 8, 35, 240, 12, BANNER);
      s.text(
          g,
          Component.translatable(
              page.key("banner"),
              header("play_balance")),
          11,
          37,
          186,
          0xFFD6ECFF);
    } else if (header("exchange_on") != 1L) {
      s.text(
          g,
          Component.translatable("gui.neroeconomy.hub.invest.closed"),
          8,
          37,
          240,
          0xFFFFD166);
    } else {
      s.text(
          g,
          Component.translatable(
              portfolio()
                  ? "gui.neroeconomy.hub.invest.portfolio_hint"
                  : step == Step.PICK
                      ? "gui.neroeconomy.hub.invest.step1"
                      : "gui.neroeconomy.hub.invest.step2"),
          8,
          37,
          240,
          0xFF8DA0B4);
    }
    if (portfolio()) {
      drawPortfolio(g);
    } else if (step == Step.PICK) {
      drawPick(g);
    } else {
      drawAmount(g);
    }
    if (armed("reset")) {
      s.text(g, Component.translatable("gui.neroeconomy.hub.invest.reset_confirm"), 8, 212, 240, 0xFFFFD166);
    }
  }

  private void drawPick(GuiGraphicsExtractor g) {
    EconomyHubScreen s = screen;
    drawRows(
        g,
        "gui.neroeconomy.hub.invest.none",
        (row, top) -> {
          int y = top + 2;
          boolean picked = row.id().equals(selected);
          boolean bond = row.flag(InvestPages.FLAG_BOND);
          s.text(g, Component.translatable(row.title()), 10, y, 104, picked ? 0xFFFFD166 : 0xFFD6ECFF);
          // Stopped rows are paused and get the warning colour in both the risk and the price
          // column.
          s.text(g, risk(row.arg(0)), 116, y, 64, row.flag(InvestPages.FLAG_STOPPED) ? 0xFFFF8A65 : 0xFF8DA0B4);
          // Bond rows show a rate built from num(0) and num(1). A stopped share shows paused
          // instead of a price. Otherwise advanced shows ask num(0) and bid num(1), and plain
          // shows only num(0).
          Component right =
              bond
                  ? Component.translatable(
                      "gui.neroeconomy.hub.invest.bond_rate",
                      PriceText.percent((int) row.num(0)),
                      row.num(1))
                  : row.flag(InvestPages.FLAG_STOPPED)
                      ? Component.translatable("gui.neroeconomy.hub.invest.paused")
                      : advanced
                          ? Component.translatable(
                              "gui.neroeconomy.hub.invest.ask_bid",
                              price(row.num(0)),
                              price(row.num(1)))
                          : Component.translatable(
                              "gui.neroeconomy.hub.invest.each",
                              price(row.num(0)));
          s.textRight(g, right, 246, y, bond ? 0xFF96EC78 : 0xFF38E6A1);
        });
    drawPageText(g, 54, 153);
    if (header("picked") != 1L) {
      s.text(g, Component.translatable("gui.neroeconomy.hub.invest.pick_hint"), 8, 170, 240, 0xFF8DA0B4);
      return;
    }
    // A picked bond has no price history, so its description is shown where a share's chart would
    // go.
    if (header("pick_bond") == 1L) {
      s.wrapped(
          g,
          Component.translatable(page.key("pick_name") + ".description"),
          8,
          170,
          240,
          0xFF8DA0B4);
    } else {
      drawChart(g, 8, 168, 240, 38);
    }
  }

  private void drawAmount(GuiGraphicsExtractor g) {
    EconomyHubScreen s = screen;
    String name = page.key("pick_name");
    s.text(
        g,
        name.isEmpty() ? Component.empty() : Component.translatable(name),
        8,
        50,
        240,
        0xFFD6ECFF);
    String riskKey = page.key("pick_risk");
    s.text(
        g,
        riskKey.isEmpty()
            ? Component.empty()
            : Component.translatable(riskKey),
        8,
        59,
        240,
        0xFF8DA0B4);
    String status = page.key("pick_status");
    // An empty pick_status key means nothing to warn about; a non-empty one is translated with two
    // zero arguments filling its placeholders.
    if (!status.isEmpty()) {
      s.text(
          g,
          Component.translatable(status, 0L, 0L),
          8,
          68,
          240,
          0xFFFF8A65);
    }
    if (header("pick_bond") != 1L) {
      drawChart(g, 8, 78, 240, 34);
    } else {
      s.wrapped(
          g,
          Component.translatable(name + ".description"),
          8,
          80,
          240,
          0xFF8DA0B4);
    }
    boolean bond = header("pick_bond") == 1L;
    // Until a quote matching the box has arrived, only the hint is drawn, and the early return
    // also hides the outlook and the confirm line.
    if (!quoteShown()) {
      s.text(
          g,
          Component.translatable("gui.neroeconomy.hub.invest.amount_hint"),
          8,
          138,
          240,
          0xFF8DA0B4);
      return;
    }
    if (!quoteOk()) {
      // An empty reason key falls back to the generic cannot message.
      String reason = page.key("q_reason");
      s.wrapped(
          g,
          reason.isEmpty()
              ? Component.translatable("gui.neroeconomy.hub.invest.cannot")
              : Component.translatable(reason, 0L, 0L),
          8,
          138,
          240,
          0xFFFF8A65);
      return;
    }
    if (bond) {
      s.text(
          g,
          Component.translatable(
              "gui.neroeconomy.hub.invest.quote_bond",
              header("q_total"),
              header("q_gain"),
              header("q_units")),
          8,
          138,
          240,
          0xFF38E6A1);
    } else {
      s.text(
          g,
          Component.translatable(
              "gui.neroeconomy.hub.invest.quote_buy",
              header("q_net"),
              header("q_fee")),
          8,
          138,
          240,
          0xFF38E6A1);
      s.text(
          g,
          advanced
              ? Component.translatable(
                  "gui.neroeconomy.hub.invest.quote_units",
                  header("q_units"),
                  price(header("q_unit")),
                  header("q_total"),
                  header("q_fee"))
              : Component.translatable(
                  "gui.neroeconomy.hub.invest.quote_units_plain",
                  header("q_units")),
          8,
          148,
          240,
          0xFF8DA0B4);
    }
    // The week outlook appears only when the server sets o_shown, in the band tooltipAt gives the
    // week tooltip.
    if (header("o_shown") == 1L) {
      drawWeek(g, 8, 160);
    }
    // The confirm line shows only while the buy press for this exact amount is armed.
    if (armed("buy|" + quotedCredits)) {
      Component line =
          bond
              ? Component.translatable(
                  "gui.neroeconomy.hub.invest.confirm_bond",
                  header("q_total"),
                  Component.translatable(name),
                  header("q_gain"))
              : Component.translatable(
                  "gui.neroeconomy.hub.invest.confirm_buy",
                  header("q_net"),
                  header("q_units"),
                  Component.translatable(name));
      s.text(g, line, 8, 190, 240, 0xFFFFD166);
    }
  }

  private void drawWeek(GuiGraphicsExtractor g, int x, int y) {
    EconomyHubScreen s = screen;
    s.text(
        g,
        Component.translatable("gui.neroeconomy.hub.invest.week", header("o_days")),
        x,
        y,
        240,
        0xFF8DA0B4);
    String[] labels = {
      "gui.neroeconomy.hub.invest.week.bad",
      "gui.neroeconomy.hub.invest.week.typical",
      "gui.neroeconomy.hub.invest.week.good"
    };
    long[] values = {
      header("o_bad"), header("o_typical"), header("o_good")
    };
    int[] colours = {0xFFFF8A65, 0xFFD6ECFF, 0xFF96EC78};
    // Three fixed boxes, bad, typical and good, each 78 wide and spaced 80 apart, so the 240-wide
    // area holds all three with 2-pixel gaps.
    for (int index = 0; index < 3; index++) {
      int left = x + index * 80;
      s.fill(g, left, y + 10, 78, 18, CHART_BACK);
      s.text(g, Component.translatable(labels[index]), left + 3, y + 11, 72, 0xFF8DA0B4);
      s.text(g, credits(values[index]), left + 3, y + 20, 72, colours[index]);
    }
  }

  // The series holds the recent points first, then the daily points.
  private void drawChart(GuiGraphicsExtractor g, int x, int y, int w, int h) {
    // Splits the series into two panels, recent on the left and daily on the right, with a 4-pixel
    // gap. With w 240, recentW is 240*3/5-2 = 142 and dailyW is 240-142-4 = 94.
    EconomyHubScreen s = screen;
    long[] series = page.series();
    // chart_recent is clamped to 0 through the series length, so a count of 15 on 10 points puts
    // all 10 in the recent panel and leaves the daily panel as an empty background.
    int recent =
        (int)
            Math.max(
                0,
                Math.min(series.length, header("chart_recent")));
    if (series.length == 0) {
      s.text(
          g,
          Component.translatable(
              "gui.neroeconomy.hub.invest.no_chart"),
          x,
          y + 2,
          w,
          0xFF8DA0B4);
      return;
    }
    int recentW = w * 3 / 5 - 2;
    int dailyW = w - recentW - 4;
    long[] first = Arrays.copyOfRange(series, 0, recent);
    long[] second = Arrays.copyOfRange(series, recent, series.length);
    line(g, first, x, y, recentW, h, -1);
    // Only the daily panel gets a marker, at index chart_split within its own points; -1 on the
    // recent panel means none.
    line(g, second, x + recentW + 4, y, dailyW, h, (int) header("chart_split"));
    s.text(
        g,
        Component.translatable("gui.neroeconomy.hub.invest.chart_recent"),
        x + 2,
        y + 1,
        recentW,
        0xFF8DA0B4);
    s.text(
        g,
        Component.translatable("gui.neroeconomy.hub.invest.chart_daily"),
        x + recentW + 6,
        y + 1,
        dailyW,
        0xFF8DA0B4);
    // A halted product gets a warning bar at the right edge of the recent panel with the paused
    // label just left of it.
    if (header("chart_halted") == 1L) {
      s.fill(g, x + recentW - 3, y, 3, h, 0xFFFF8A65);
      s.textRight(
          g,
          Component.translatable("gui.neroeconomy.hub.invest.paused"),
          x + recentW - 5,
          y + h - 9,
          0xFFFF8A65);
    }
  }

  /**
   * Draws one panel as a one-pixel-wide column per x position, scaling the values between the
   * series minimum and maximum into the area below a 10-pixel label band.
   */
  private void line(
      GuiGraphicsExtractor g,
      long[] points,
      int x,
      int y,
      int w,
      int h,
      int marker) {
    EconomyHubScreen s = screen;
    s.fill(g, x, y, w, h, CHART_BACK);
    // Empty points or a panel narrower than 2 leaves only the background.
    if (points.length == 0 || w < 2) {
      return;
    }
    long minimum = Long.MAX_VALUE;
    long maximum = Long.MIN_VALUE;
    for (long point : points) {
      minimum = Math.min(minimum, point);
      maximum = Math.max(maximum, point);
    }
    // A flat series has a range of 0; forcing at least 1 avoids dividing by zero and draws the
    // line along the bottom row.
    long range = Math.max(1L, maximum - minimum);
    int top = y + 10;
    int height = Math.max(2, h - 12);
    int previous = -1;
    // Each column maps to a point by index = column*(n-1)/(w-1). With w 94 and 31 points, column 0
    // reads point 0 and column 93 reads 93*30/93 = 30, the last point.
    for (int column = 0; column < w; column++) {
      int index =
          points.length == 1
              ? 0
              : (int)
                  ((long) column * (points.length - 1)
                      / Math.max(1, w - 1));
      // The minimum lands on the bottom row and the maximum on the top. With h 38 the height is
      // 26, so the minimum is drawn at y+35 and the maximum at y+10.
      int py =
          top
              + height
              - 1
              - (int)
                  ((points[index] - minimum) * (height - 1) / range);
      // Filling from the previous column's y to this one keeps steep moves connected instead of
      // leaving gaps between isolated pixels.
      int from = previous < 0 ? py : Math.min(previous, py);
      int to = previous < 0 ? py : Math.max(previous, py);
      s.fill(g, x + column, from, 1, to - from + 1, CHART_LINE);
      previous = py;
    }
    // A marker needs at least two points and an index within the series; it uses the same scaling
    // as the columns, so it sits over its point.
    if (marker >= 0 && marker < points.length && points.length > 1) {
      int mx =
          x
              + (int)
                  ((long) marker * (w - 1)
                      / (points.length - 1));
      s.fill(g, mx, y + 9, 1, h - 9, 0xFFFFD166);
    }
  }

  private void drawPortfolio(GuiGraphicsExtractor g) {
    EconomyHubScreen s = screen;
    // The totals colour follows the sign of p_diff: warning when negative, green when positive,
    // neutral at zero.
    long difference = header("p_diff");
    s.text(
        g,
        Component.translatable(
            "gui.neroeconomy.hub.invest.totals",
            header("p_cost"),
            header("p_value"),
            signed(difference)),
        8,
        50,
        240,
        difference < 0L
            ? 0xFFFF8A65
            : difference > 0L ? 0xFF96EC78 : 0xFFD6ECFF);
    s.text(
        g,
        Component.translatable(
            "gui.neroeconomy.hub.invest.limits",
            header("p_bonds"),
            header("p_invested"),
            header("p_limit")),
        8,
        60,
        240,
        0xFF8DA0B4);
    // No dividend is shown when p_last_div is 0 or less; when p_div_scaled is 1 the paid amount
    // comes with the percentage it was scaled to.
    Component dividend =
        header("p_last_div") <= 0L
            ? Component.translatable(
                "gui.neroeconomy.hub.invest.dividend_none")
            : header("p_div_scaled") == 1L
                ? Component.translatable(
                    "gui.neroeconomy.hub.invest.dividend_scaled",
                    header("p_last_div"),
                    header("p_div_pct"))
                : Component.translatable(
                    "gui.neroeconomy.hub.invest.dividend",
                    header("p_last_div"));
    s.text(g, dividend, 8, 70, 240, 0xFF8DA0B4);
    drawRows(
        g,
        "gui.neroeconomy.hub.invest.portfolio_empty",
        (row, top) -> {
          boolean picked = row.id().equals(selected);
          int colour = picked ? 0xFFFFD166 : 0xFFD6ECFF;
          // Bond rows show their held figures num(0) and num(1) and a second line with either
          // matured or the time left from num(2), then return before the share layout.
          if (row.flag(InvestPages.FLAG_BOND)) {
            s.text(g, Component.translatable(row.title()), 10, top + 1, 120, colour);
            s.textRight(
                g,
                Component.translatable(
                    "gui.neroeconomy.hub.invest.bond_held",
                    row.num(0),
                    row.num(1)),
                246,
                top + 1,
                0xFF96EC78);
            s.text(
                g,
                row.flag(InvestPages.FLAG_MATURED)
                    ? Component.translatable(
                        "gui.neroeconomy.hub.invest.matured")
                    : Component.translatable(
                        "gui.neroeconomy.hub.invest.matures",
                        timeLeft(row.num(2))),
                10,
                top + 8,
                236,
                0xFF8DA0B4);
            return;
          }
          s.text(
              g,
              Component.translatable(row.title()),
              10,
              top + 1,
              110,
              colour);
          // For shares, num(2) is the current worth and num(3) the gain or loss since buying; its
          // sign picks the colour.
          long diff = row.num(3);
          s.textRight(
              g,
              Component.translatable(
                  "gui.neroeconomy.hub.invest.worth",
                  row.num(2),
                  signed(diff)),
              246,
              top + 1,
              diff < 0L
                  ? 0xFFFF8A65
                  : diff > 0L ? 0xFF96EC78 : 0xFFD6ECFF);
          // A non-empty arg(0) is a status key that takes over the second line in the warning
          // colour. Otherwise advanced shows num(0) and num(4), adding a wait time when num(5) is
          // positive, and plain shows the amount put in, num(1).
          Component second =
              !row.arg(0).isEmpty()
                  ? Component.translatable(row.arg(0), 0L, 0L)
                  : advanced
                      ? row.num(5) > 0L
                          ? Component.translatable(
                              "gui.neroeconomy.hub.invest.units_wait",
                              row.num(0),
                              row.num(4),
                              timeLeft(row.num(5)))
                          : Component.translatable(
                              "gui.neroeconomy.hub.invest.units",
                              row.num(0),
                              row.num(4))
                      : Component.translatable(
                          "gui.neroeconomy.hub.invest.put_in",
                          row.num(1));
          s.text(
              g,
              second,
              10,
              top + 8,
              236,
              row.arg(0).isEmpty() ? 0xFF8DA0B4 : 0xFFFF8A65);
        });
    drawPageText(g, 54, 185);
    HubPage.Row row = selectedRow();
    if (row == null) {
      s.text(
          g,
          Component.translatable(
              "gui.neroeconomy.hub.invest.portfolio_pick"),
          8,
          200,
          240,
          0xFF8DA0B4);
      return;
    }
    if (row.flag(InvestPages.FLAG_BOND)) {
      // A matured bond shows one total, num(0)+num(1); an early cash-in shows the two figures
      // separately.
      Component line =
          row.flag(InvestPages.FLAG_MATURED)
              ? Component.translatable(
                  "gui.neroeconomy.hub.invest.cash_in_matured",
                  row.num(0) + row.num(1))
              : Component.translatable(
                  "gui.neroeconomy.hub.invest.cash_in_early",
                  row.num(0),
                  row.num(1));
      s.wrapped(
          g,
          line,
          8,
          200,
          240,
          armed("redeem|" + row.id())
              ? 0xFFFFD166
              : 0xFF8DA0B4);
      return;
    }
    // The hint stays until a sell quote answer for this row has arrived; it mirrors the condition
    // the sell button uses for its label.
    if (!sellQuoteShown(row)) {
      s.text(
          g,
          Component.translatable(
              "gui.neroeconomy.hub.invest.sell_hint"),
          8,
          200,
          240,
          0xFF8DA0B4);
      return;
    }
    // Sell refusal reasons get q_payable and q_gain as arguments, unlike buy reasons, which get
    // zeros.
    if (header("q_ok") != 1L) {
      String reason = page.key("q_reason");
      Component why =
          reason.isEmpty()
              ? Component.translatable(
                  "gui.neroeconomy.hub.invest.cannot")
              : Component.translatable(
                  reason,
                  header("q_payable"),
                  header("q_gain"));
      s.wrapped(g, why, 8, 200, 240, 0xFFFF8A65);
      return;
    }
    long accepted = reduced() ? header("q_payable") : -1L;
    int colour =
        armed("sell|" + row.id() + "|" + accepted)
            ? 0xFFFFD166
            : 0xFFD6ECFF;
    // The reduced case is checked first because it is the one whose confirmation sends an accepted
    // amount. Otherwise the wording depends on whether q_loss is positive.
    if (reduced()) {
      s.wrapped(
          g,
          Component.translatable(
              "gui.neroeconomy.hub.invest.reduced",
              header("q_payable"),
              header("q_gain"),
              header("q_forfeit"),
              header("q_net")),
          8,
          200,
          240,
          colour);
    } else if (header("q_loss") > 0L) {
      s.wrapped(
          g,
          Component.translatable(
              "gui.neroeconomy.hub.invest.sell_loss",
              header("q_units"),
              header("q_net"),
              header("q_loss"),
              header("q_fee")),
          8,
          200,
          240,
          colour);
    } else {
      s.wrapped(
          g,
          Component.translatable(
              "gui.neroeconomy.hub.invest.sell_gain",
              header("q_units"),
              header("q_net"),
              header("q_gain"),
              header("q_fee")),
          8,
          200,
          240,
          colour);
    }
  }

  /**
   * Hit areas mirror the draw layout: the banner strip left of the reset button, the week outlook
   * band in the AMOUNT step, and the totals band in the portfolio. Anything else uses the row
   * under the pointer.
   */
  @Override
  Component tooltipAt(int x, int y) {
    if (practice() && y >= 35 && y < 47 && x < 198) {
      return Component.translatable(
          "gui.neroeconomy.hub.invest.practice_banner.tooltip");
    }
    HubPage.Row row = rowAt(x, y);
    if (row == null) {
      if (!portfolio() && step == Step.AMOUNT && y >= 160 && y < 190) {
        return Component.translatable(
            "gui.neroeconomy.hub.invest.week.tooltip");
      }
      if (portfolio() && y >= 50 && y < 80) {
        return Component.translatable(
            "gui.neroeconomy.hub.invest.totals.tooltip");
      }
      return null;
    }
    if (portfolio()) {
      return row.flag(InvestPages.FLAG_BOND)
          ? Component.translatable(
              "gui.neroeconomy.hub.invest.bond_held.tooltip")
          : Component.translatable(
              "gui.neroeconomy.hub.invest.holding.tooltip",
              row.num(0),
              row.num(1),
              row.num(2),
              row.num(4));
    }
    if (row.flag(InvestPages.FLAG_BOND)) {
      return Component.translatable(row.title() + ".description");
    }
    Component risk =
        row.arg(0).isEmpty()
            ? Component.empty()
            : Component.translatable(row.arg(0));
    // The advanced tooltip formats num(0) to num(2) as prices and num(3) and num(4) as
    // percentages; the plain one shows only the full risk text.
    return advanced
        ? Component.translatable(
            "gui.neroeconomy.hub.invest.product.tooltip_advanced",
            risk,
            price(row.num(0)),
            price(row.num(1)),
            price(row.num(2)),
            PriceText.percent((int) row.num(3)),
            PriceText.percent((int) row.num(4)))
        : Component.translatable(
            "gui.neroeconomy.hub.invest.product.tooltip",
            risk);
  }
}

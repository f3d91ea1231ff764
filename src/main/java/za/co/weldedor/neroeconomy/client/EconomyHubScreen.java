/*
 * Shows one economy hub tab at a time, with a column of tab buttons on the left and the selected
 * tab's view to its right. A live screen waits for server pages polled from ClientHubPage each
 * tick. It hands every newer page to a per-tab view that is built lazily and cached, and it
 * rebuilds widgets only when the tab, the admin flag, the stall flag or the house changes. Views
 * build their controls and draw through the helper methods here, which move body coordinates right
 * by the tab column, and they send intents through `live`. A HubDemo overlay can take over
 * drawing, clicks, drags and Escape. A demo-only instance (non-null `leave`) starts its tour in
 * init, never polls or sends, and runs `leave` on close.
 */
package za.co.weldedor.neroeconomy.client;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import za.co.weldedor.neroeconomy.client.demo.DemoScript;
import za.co.weldedor.neroeconomy.hub.HubAction;
import za.co.weldedor.neroeconomy.hub.HubPage;
import za.co.weldedor.neroeconomy.hub.HubTab;
import za.co.weldedor.neroeconomy.menu.EconomyHubMenu;
import za.co.weldedor.neroeconomy.network.ClientHubPage;
import za.co.weldedor.neroeconomy.network.HubIntentPayload;
import za.co.weldedor.neroeconomy.network.NeroEconomyNetwork;

public final class EconomyHubScreen extends TexturedContainerScreen<EconomyHubMenu> {
  private static final Identifier BODY_TEXTURE = Identifier.fromNamespaceAndPath("neroeconomy", "textures/gui/economy_hub.png");
  private static final Identifier TABS_TEXTURE = Identifier.fromNamespaceAndPath("neroeconomy", "textures/gui/economy_hub_tabs.png");
  static final int TAB_W = 24;
  static final int BODY_W = 256;
  /**
   * The panel is 24 + 256 = 280 pixels wide: the tab strip followed by the body texture.
   */
  static final int PANEL_W = TAB_W + BODY_W; static final int PANEL_H = 224;
  private static final int TAB_X = 2;
  private static final int TAB_Y = 6;
  /**
   * A step of 21 with 20-pixel buttons leaves a 1-pixel gap; the tab at index 2 sits at y = 6 + 2
   * * 21 = 48 from the panel top.
   */
  private static final int TAB_STEP = 21;
  private static final int TAB_SIZE = 20;

  static final int GOOD = 0xFF96EC78;
  static final int WARNING = 0xFFFFD166;    // Gold
  static final int BAD = 0xFFFF8A65;

  /**
   * Container id for demo menus; it never reaches the network, because send returns early and
   * containerTick skips polling when `leave` is set.
   */
  private static final int DEMO_ONLY_CONTAINER = -1;

  /**
   * One view per tab, kept across data refreshes so typed form state survives; a view receives
   * later pages through accept.
   */
  private final Map<HubTab, HubTabView> views = new EnumMap<>(HubTab.class);
  /**
   * Item stacks cached by item id, including ids that resolve to nothing, which are stored as
   * ItemStack.EMPTY.
   */
  private final Map<String, ItemStack> icons = new HashMap<>();
  /**
   * Keyed by button identity; cleared on every init so only buttons from the current build can be
   * fired by pressAt.
   */
  private final Map<Button, Runnable> presses = new IdentityHashMap<>();

  // Sends each intent to the server for this menu's container.
  private final HubIntents live = (action, target, valueA, valueB, text) ->
      send(action, target, valueA, valueB, text);

  private HubDemo demo;
  private HubPage page;
  /**
   * While true, tab switching, the help button, view clicks and tooltips are all disabled; the
   * first accepted page clears it.
   */
  private boolean waiting = true;
  // Demo-only: where closing the demo hands control back; null for a live hub.
  private final Runnable leave;

  public EconomyHubScreen(EconomyHubMenu menu, Inventory inventory, Component title) {
    this(menu, inventory, title, HubTab.WALLET, null);
  }

  private EconomyHubScreen(EconomyHubMenu menu, Inventory inventory, Component title, HubTab tab, Runnable leave) {
    super(menu, inventory, title, BODY_TEXTURE, PANEL_W, PANEL_H);
    // Starts from an empty page for the requested tab, so page() is usable before any server page
    // arrives.
    this.page = HubPage.empty(menu.containerId, tab);
    this.leave = leave;
    this.waiting = leave == null; // a demoed screen is client-only and never waits on the network
    // Puts the title just right of the tab column.
    this.titleLabelX = TAB_W + 8;
    this.titleLabelY = 5;
  }

  // Opens a tab as a client-only preview for the demo — no server page ever arrives, every
  // action is swallowed, and closing hands control to {@code onClose}.
  public static EconomyHubScreen demoOnly(HubTab tab, Inventory inventory, Runnable onClose) {
    if (tab == null || inventory == null || onClose == null) {
      throw new IllegalArgumentException("demo");
    }
    return new EconomyHubScreen(
        new EconomyHubMenu(DEMO_ONLY_CONTAINER, inventory), inventory,
        Component.translatable(tab.key()), tab, onClose);
  }

  // Read model — tab views draw from it.
  Font font() { return this.font; }
  HubPage page() { return this.page; }
  boolean waiting() { return this.waiting; }
  void rebuild() { this.rebuildWidgets(); }
  // Place elements beyond the tab column; the decorations occupy only the panel's left edge.
  int bodyLeft() { return this.leftPos + TAB_W; }
  int bodyTop() { return this.topPos; }

  /**
   * Each intent carries a fresh random UUID and the tab of the current page; null text is sent as
   * "".
   */
  private void send(HubAction action, UUID target, long valueA, long valueB, String text) {
    if (this.leave != null) {
      return; // a demo renders a showcased page; it never talks to the server
    }
    NeroEconomyNetwork.sendToServer(new HubIntentPayload(
        this.menu.containerId, UUID.randomUUID(), this.page.tab(),
        action, target, valueA, valueB, text == null ? "" : text));
  }

  // ---- Shared widget building blocks -----------------------------------------------------

  Button button(Component label, String tooltipKey, int x, int y, int w, int h, Runnable action) {
    // Coordinates are body-relative: x = 236 lands at leftPos + 24 + 236.
    Button button = Button.builder(label, pressed -> action.run())
        .bounds(this.bodyLeft() + x, this.bodyTop() + y, w, h)
        .tooltip(Tooltip.create(Component.translatable(tooltipKey))).build();
    // Recorded so pressAt can fire it by position.
    this.presses.put(button, action);
    return this.addRenderableWidget(button);
  }

  /**
   * Registered with addWidget rather than addRenderableWidget and not recorded in presses, so the
   * screen takes its input but does not draw it, and pressAt cannot fire it.
   */
  Button demoButton(Component label, String tooltipKey, int x, int y, int w, int h, Runnable action) {
    Button button = Button.builder(label, pressed -> action.run())
        .bounds(this.bodyLeft() + x, this.bodyTop() + y, w, h)
        .tooltip(Tooltip.create(Component.translatable(tooltipKey))).build();
    this.addWidget(button);
    return button;
  }

  boolean pressAt(int bodyX, int bodyY) {
    // Iterates a copy, since a run action may change the widgets or the presses map. A button is
    // only fired if it is still a child, active and visible, and the body point lies over it.
    for (Map.Entry<Button, Runnable> entry : List.copyOf(this.presses.entrySet())) {
      Button button = entry.getKey();
      if (this.children().contains(button) && button.active && button.visible
          && button.isMouseOver(this.bodyLeft() + bodyX, this.bodyTop() + bodyY)) {
        entry.getValue().run();
        return true;
      }
    }
    return false;
  }

  boolean typeAt(int bodyX, int bodyY, String query) {
    // Fills the first visible edit box under the body point; its active state is not checked.
    for (GuiEventListener child : this.children()) {
      if (child instanceof EditBox box && box.visible
          && box.isMouseOver(this.bodyLeft() + bodyX, this.bodyTop() + bodyY)) {
        box.setValue(query);
        return true;
      }
    }
    return false;
  }

  // Hides every widget overlapping the given body rectangle, except those in keep.
  void hideWidgetsIn(int x, int y, int w, int h, List<Button> keep) {
    // The overlap test is strict, so a widget that only touches the rectangle's edge stays
    // visible. For example, with x = 0 and w = 10, a widget starting at body x 10 is kept.
    int left = this.bodyLeft() + x;
    int top = this.bodyTop() + y;
    for (GuiEventListener child : this.children()) {
      if (child instanceof AbstractWidget widget && !keep.contains(widget)
          && widget.getX() < left + w && widget.getX() + widget.getWidth() > left
          && widget.getY() < top + h && widget.getY() + widget.getHeight() > top) {
        widget.visible = false;
      }
    }
  }

  // Editable field carrying the previous text, with an in-box hint and a tooltip.
  EditBox box(EditBox previous, String key, int x, int y, int w, int maxLength) {
    // The height is fixed at 14. One key supplies the message, and key + ".hint" and key +
    // ".tooltip" supply the hint and tooltip.
    EditBox box = new EditBox(this.font, this.bodyLeft() + x, this.bodyTop() + y, w, 14,
        Component.translatable(key));
    box.setMaxLength(maxLength);
    if (previous != null) {
      box.setValue(previous.getValue());
    }
    box.setHint(Component.translatable(key + ".hint"));
    box.setTooltip(Tooltip.create(Component.translatable(key + ".tooltip")));
    return this.addRenderableWidget(box);
  }

  void text(GuiGraphicsExtractor g, Component text, int x, int y, int color) {
    // Adds TAB_W so callers can pass body-relative x like the other helpers.
    this.label(g, text, TAB_W + x, y, color);
  }

  // Truncated to the given width.
  void text(GuiGraphicsExtractor g, Component text, int x, int y, int width, int color) {
    this.label(g, this.trim(text, width), TAB_W + x, y, color);
  }

  // Word-wrapped text within the given width.
  void wrapped(GuiGraphicsExtractor g, Component text, int x, int y, int width, int color) {
    // Unlike text, this one places the string with absolute bodyLeft/bodyTop coordinates.
    g.textWithWordWrap(this.font, text, this.bodyLeft() + x, this.bodyTop() + y, width, color, false);
  }

  void textRight(GuiGraphicsExtractor g, Component text, int rightX, int y, int color) {
    this.labelRight(g, text, TAB_W + rightX, y, color);
  }

  // Body-coordinate fill.
  void fill(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
    this.band(g, TAB_W + x, y, w, h, color);
  }

  int width(Component text) { return this.font.width(text); }

  Component cut(Component text, int maxWidth) { return this.trim(text, maxWidth); }

  void icon(GuiGraphicsExtractor g, String itemId, int x, int y) {
    ItemStack stack = this.stack(itemId);
    // Unknown ids and air resolve to an empty stack, and nothing is drawn for them.
    if (!stack.isEmpty()) {
      g.item(stack, this.bodyLeft() + x, this.bodyTop() + y);
    }
  }

  private ItemStack stack(String itemId) {
    // A null id is cached under "". Unparseable ids, unregistered ids and air all become
    // ItemStack.EMPTY, and the miss is cached too.
    return this.icons.computeIfAbsent(itemId == null ? "" : itemId, id -> {
      Identifier key = Identifier.tryParse(id);
      Item item = key == null ? null : BuiltInRegistries.ITEM.getOptional(key).orElse(null);
      return item == null || item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    });
  }

  Component itemName(String itemId) {
    ItemStack stack = this.stack(itemId);
    // Falls back to the raw id text when no item matches.
    return stack.isEmpty() ? Component.literal(itemId == null ? "" : itemId) : stack.getItemName();
  }

  // Tokens starting "#" render verbatim (already-resolved names and numbers); anything
  // else is a translation key resolved on this client.
  static Component arg(String token) {
    if (token == null || token.isEmpty()) {
      return Component.empty();
    }
    // The '#' stays in the shown text; for example, "#42" renders as "#42".
    return token.startsWith("#") ? Component.literal(token) : Component.translatable(token);
  }

  private boolean admin() {
    // Only a page number of exactly 1 counts as admin; a missing entry defaults to 0.
    return this.page.number("admin", 0L) == 1L;
  }

  HubTabView newView(HubTab tab, HubIntents intents, HubPage first) {
    // An exhaustive switch expression, so adding a HubTab constant without a case here will not
    // compile.
    return switch (tab) {
      case WALLET -> new HubWalletView(this, intents, first);
      case VAULT -> new HubVaultView(this, intents, first);
      case MARKET -> new HubMarketView(this, intents, first);
      case ORDERS -> new HubOrdersView(this, intents, first);
      case INVEST -> new HubInvestView(this, intents, first);
      case TRADE -> new HubTradeView(this, intents, first);
      case JOBS -> new HubJobsView(this, intents, first);
      case AUCTIONS -> new HubAuctionsView(this, intents, first);
      case SHOP -> new HubShopView(this, intents, first);
      case ADMIN -> new HubAdminView(this, intents, first);
    };
  }

  // Tabs that are not built yet get a coming-soon view.
  private HubTabView view(HubTab tab) {
    // The view is created with whatever page is current at that moment; built() tabs get their
    // real view, and the others get the coming-soon view.
    return this.views.computeIfAbsent(tab, key -> key.built()
        ? this.newView(key, this.live, this.page)
        : new HubComingSoonView(this, this.live, this.page, key));
  }

  private HubTabView current() {
    return this.view(this.page.tab());
  }

  private HubTabView shown() {
    // While a demo runs, its view replaces the tab's own view for tooltips.
    return this.demo != null ? this.demo.view() : this.current();
  }

  private void startDemo() {
    if (this.waiting || this.demo != null) {
      return; // the help button is dead while waiting, and one demo runs at a time
    }
    // The script is chosen by the current tab, and the tour begins at step 0.
    this.demo = new HubDemo(this, DemoScript.of(this.page.tab()));
    this.demo.show(0);
  }

  // Tears the overlay down without asking the server anything.
  void closeDemo() {
    // For a demo-only screen, closing the tour leaves the whole screen.
    if (this.leave != null) {
      this.leave.run();
      return;
    }
    if (this.demo == null) {
      return;
    }
    this.demo = null;
    // Focus is dropped before the rebuild so it does not stay on an overlay widget; the rebuild
    // brings back the normal tabs and view.
    this.setFocused(null);
    this.rebuildWidgets();
  }

  @Override
  protected void init() {
    super.init();
    // Clears button records from the previous build before any button is added.
    this.presses.clear();
    if (this.demo == null && this.leave != null) {
      // A demo-only screen plays its tour immediately.
      this.demo = new HubDemo(this, DemoScript.of(this.page.tab()));
      this.demo.show(0);
      return;
    }
    if (this.demo != null) {
      // While a demo runs, it builds its own widgets in place of the tab column and view.
      this.demo.init();
      return;
    }
    // The admin flag decides which tabs are listed; a tab's index in this list fixes its vertical
    // slot here and in extractForeground.
    List<HubTab> tabs = HubTab.visibleTabs(this.admin());
    for (int index = 0; index < tabs.size(); index++) {
      HubTab tab = tabs.get(index);
      Button button = Button.builder(Component.empty(), pressed -> {
            if (!this.waiting && tab != this.page.tab()) {
              // The tab's ordinal travels as valueA; the server's reply page carries the new tab,
              // which triggers a rebuild.
              this.live.send(HubAction.OPEN_TAB, null, tab.ordinal(), 0L, "");
            }
          })
          .bounds(this.leftPos + TAB_X, this.topPos + TAB_Y + index * TAB_STEP, TAB_SIZE, TAB_SIZE)
          .tooltip(Tooltip.create(Component.translatable(tab.tooltipKey()))).build();
      // The button for the tab already shown is disabled.
      button.active = tab != this.page.tab();
      this.addRenderableWidget(button);
    }
    // At body x 236 with width 14, it ends at 250, inside the 256-wide body; it is disabled while
    // waiting.
    this.button(Component.translatable("gui.neroeconomy.hub.help"), this.page.tab().helpKey(),
            236, 2, 14, 12, this::startDemo)
        .active = !this.waiting;
    // The house button appears only on the market tab with stall = 1. An empty house key shows the
    // none label, and the name is trimmed to 104 so it fits the 112-wide button.
    if (this.page.tab() == HubTab.MARKET && this.page.number("stall", 0L) == 1L) {
      Component house = this.page.key("house").isEmpty()
          ? Component.translatable("gui.neroeconomy.hub.market.house_none")
          : Component.translatable(this.page.key("house"));
      this.button(this.trim(house, 104), "gui.neroeconomy.hub.market.house.tooltip",
          110, 2, 112, 12, () -> this.live.send(HubAction.MARKET_HOUSE, null, 0L, 0L, ""));
    }
    // The current view adds its widgets last, after the tab buttons and the help button.
    this.current().init();
  }

  @Override
  protected void containerTick() {
    super.containerTick();
    // A demoed screen never listens to the server — it shows one static showcased page.
    HubPage update = this.leave != null ? null : ClientHubPage.poll(this.menu.containerId);
    // Pages at or below the held revision are dropped; for example, revision 5 arriving after 6 is
    // ignored.
    if (update != null && update.revision() > this.page.revision()) {
      // Only structure changes rebuild widgets; a plain data refresh keeps each view's
      // form state intact.
      boolean rebuild = this.waiting
          || update.tab() != this.page.tab()
          || update.number("admin", 0L) != this.page.number("admin", 0L)
          || update.number("stall", 0L) != this.page.number("stall", 0L)
          || !update.key("house").equals(this.page.key("house"));
      // Computed before the page is replaced, while the old tab is still readable.
      boolean switched = update.tab() != this.page.tab();
      this.page = update;
      this.waiting = false;
      // The page goes to the view of its own tab, creating that view with the old page first if
      // needed.
      this.view(update.tab()).accept(update);
      // A page for another tab ends a running demo.
      if (this.demo != null && switched) {
        this.demo = null;
      }
      // While the demo stays up, its widgets are left alone; the rebuild happens once the demo
      // ends.
      if (this.demo == null && rebuild) {
        this.rebuildWidgets();
      }
    }
    if (this.demo == null) {
      this.current().tick();
    } else if (this.demo.view() != null) {
      this.demo.view().tick();
      this.demo.hideUnderCaption();
    }
  }

  @Override
  public void removed() {
    super.removed();
    // Only a live screen clears the shared page store; a demo-only screen leaves it untouched.
    if (this.leave == null) {
      ClientHubPage.clear();
    }
  }

  @Override
  public void onClose() {
    // A demo-only screen hands control back instead of closing the menu.
    if (this.leave != null) {
      this.leave.run();
      return;
    }
    super.onClose();
  }

  // ---- Rendering / input -------------------------------------------------------------------

  @Override
  protected void drawPanel(GuiGraphicsExtractor extractor) {
    // The 24-wide tab strip and the 256-wide body are blitted side by side at full panel height,
    // each from a 256x256 texture.
    extractor.blit(RenderPipelines.GUI_TEXTURED, TABS_TEXTURE,
        this.leftPos, this.topPos, 0.0F, 0.0F,
        TAB_W, this.imageHeight, 256, 256);
    extractor.blit(RenderPipelines.GUI_TEXTURED, BODY_TEXTURE,
        this.leftPos + TAB_W, this.topPos, 0.0F, 0.0F,
        BODY_W, this.imageHeight, 256, 256);
  }

  @Override
  protected void extractForeground(GuiGraphicsExtractor g) {
    if (this.demo != null) {
      if (this.demo.view() != null) {
        this.demo.view().draw(g);
      }
      return;
    }
    // The tab list is rebuilt with the same admin rule as init, so icons line up with the buttons.
    List<HubTab> tabs = HubTab.visibleTabs(this.admin());
    for (int index = 0; index < tabs.size(); index++) {
      HubTab tab = tabs.get(index);
      int y = TAB_Y + index * TAB_STEP;
      if (tab == this.page.tab()) {
        // Teal "selected" band.
        this.band(g, 0, y, TAB_X, TAB_SIZE, 0xFF38E6A1);
      }
      ItemStack icon = this.stack(tab.icon());
      if (!icon.isEmpty()) {
        g.item(icon, this.leftPos + TAB_X + 2, this.topPos + y + 2);
      }
    }
    if (this.waiting) {
      // While waiting, the tab icons still draw but the view does not.
      this.text(g, Component.translatable("gui.neroeconomy.hub.loading"), 8, 24, SUBTLE);
      return;
    }
    this.current().draw(g);
  }

  // Title shows the current tab's name in a light tint.
  @Override
  protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
    // Draws the current tab's name, even during a demo.
    g.text(this.font, Component.translatable(this.page.tab().key()),
        this.titleLabelX, this.titleLabelY, TITLE, false);
  }

  @Override
  public void extractContents(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
    super.extractContents(extractor, mouseX, mouseY, partialTick);
    if (this.demo != null) {
      this.demo.draw(extractor, mouseX, mouseY, partialTick);
    }
    // No tooltips while waiting; the client reference is needed for splitTooltip.
    if (this.waiting || this.minecraft == null) {
      return;
    }
    HubTabView view = this.shown();
    // Returns when there is no view, or when a demo is up and the pointer is on its caption.
    if (view == null || this.demo != null && this.demo.onCaption(mouseX - this.bodyLeft(), mouseY - this.bodyTop())) {
      return; // no tooltip under the demo caption
    }
    Component tip = view.tooltipAt(mouseX - this.bodyLeft(), mouseY - this.bodyTop());
    if (tip != null) {
      extractor.setTooltipForNextFrame(this.font, Tooltip.splitTooltip(this.minecraft, tip), mouseX, mouseY);
    }
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
    if (this.demo != null) {
      return this.demoClicked(event, doubleClick);
    }
    // Our canvas-drawn controls before vanilla's widget pass.
    if (!this.waiting && event.button() == 0
        && this.current().click((int) Math.floor(event.x()) - this.bodyLeft(), (int) Math.floor(event.y()) - this.bodyTop())) {
      return true;
    }
    return super.mouseClicked(event, doubleClick);
  }

  private boolean demoClicked(MouseButtonEvent event, boolean doubleClick) {
    HubDemo running = this.demo;
    int bodyX = (int) Math.floor(event.x()) - this.bodyLeft();
    int bodyY = (int) Math.floor(event.y()) - this.bodyTop();
    // The overlay's own buttons take their clicks first.
    Button control = null;
    // Controls are checked in list order, so the last visible one under the pointer takes the
    // click.
    for (Button button : running.controls()) {
      if (button.visible && button.isMouseOver(event.x(), event.y())) {
        control = button; // the last matching control wins
      }
    }
    if (control != null) {
      control.mouseClicked(event, doubleClick);
      return true;
    }
    if (running.onCaption(bodyX, bodyY)) {
      return true; // clicks on the caption go nowhere
    }
    // Any other widget under the pointer gets the click, with the usual focus and drag handling.
    for (GuiEventListener child : List.copyOf(this.children())) {
      if (running.controls().contains(child)) {
        continue; // handled above
      }
      if (!child.isMouseOver(event.x(), event.y())) {
        continue;
      }
      if (child.mouseClicked(event, doubleClick)) {
        this.setFocused(child);
        if (event.button() == 0) {
          this.setDragging(true);
        }
      }
      return true;
    }
    // The view only sees a left click that no widget is under; the click is always consumed, so
    // vanilla handling never runs during a demo.
    if (event.button() == 0 && running.view() != null) {
      running.view().click(bodyX, bodyY);
    }
    return true;
  }

  @Override
  public boolean mouseReleased(MouseButtonEvent event) {
    if (this.demo == null) {
      return super.mouseReleased(event);
    }
    // Ends a drag started during the demo.
    if (event.button() == 0 && this.isDragging()) {
      this.setDragging(false);
      if (this.getFocused() != null) {
        this.getFocused().mouseReleased(event);
      }
    }
    return true;
  }

  @Override
  public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
    if (this.demo == null) {
      return super.mouseDragged(event, dragX, dragY);
    }
    // Forwards drags to the focused widget only while a left-button drag is active.
    if (this.getFocused() != null && this.isDragging() && event.button() == 0) {
      this.getFocused().mouseDragged(event, dragX, dragY);
    }
    return true;
  }

  @Override
  public boolean keyPressed(KeyEvent event) {
    // Counts as typing only when the focused edit box accepts input, so pressing the inventory key
    // in a field types instead of closing the demo.
    boolean typing = this.getFocused() instanceof EditBox box && box.canConsumeInput();
    // Escape, or the inventory key while not typing, closes the demo.
    if (this.demo != null
        && (event.isEscape() || !typing && this.minecraft != null && this.minecraft.options.keyInventory.matches(event))) {
      this.closeDemo();
      return true;
    }
    return super.keyPressed(event);
  }
}

/*
 * Shows the Orders tab of the economy hub, switching between a list of open order and rule rows
 * and a form for creating a new buy or sell rule. init builds either the list buttons or the form
 * widgets, tick refreshes their enabled state and labels, and draw renders whichever mode is
 * active. Cancel, delete and create all go through press with a string key, and tick drops a
 * pending confirmation once that key no longer matches the selected row or the current form
 * contents. Every action leaves through intents.send as a HubAction with the row id and up to two
 * numbers and a string.
 */
package za.co.weldedor.neroeconomy.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import za.co.weldedor.neroeconomy.hub.HubAction;
import za.co.weldedor.neroeconomy.hub.HubPage;
import za.co.weldedor.neroeconomy.hub.RuleForm;
import za.co.weldedor.neroeconomy.rules.RuleSide;
import za.co.weldedor.neroeconomy.text.TimeText;

/** The Orders tab: open order and rule tickets, and the rule form. */
final class HubOrdersView extends HubTabView {
    /**
     * True while the rule form is shown instead of the list; every mode change calls
     * screen.rebuild so init lays out the other set of widgets.
     */
    private boolean form;
    private boolean buy = true;
    private boolean tag;
    /**
     * The previous box is passed back into screen.box on each rebuild, so these fields are reused
     * rather than dropped when the form is rebuilt.
     */
    private EditBox target;
    private EditBox limit;
    private EditBox perDay;
    private EditBox total;
    /**
     * These stay null until the list mode has been initialised once, which is why tick null-checks
     * them.
     */
    private Button primary;
    private Button delete;
    private Button pauseAll;
    private Button create;

    /**
     * List geometry: rows start at y 32 and are 20 pixels tall, with 6 visible, so they cover y 32
     * to 152, just above the page buttons at 156.
     */
    HubOrdersView(EconomyHubScreen screen, HubIntents intents, HubPage page) {
        super(screen, intents, page);
        listX = 8;
        listY = 32;
        listW = 240;
        rowH = 20;
        visibleRows = 6;
    }

    @Override
    void init() {
        if (form) {
            initForm();
        } else {
            pageButtons(8, 156);
            primary = screen.button(Component.empty(), "gui.neroeconomy.hub.orders.primary.tooltip",
                    8, 174, 60, 14, this::primary);
            delete = screen.button(Component.translatable("gui.neroeconomy.hub.orders.delete"), "gui.neroeconomy.hub.orders.delete.tooltip",
                    72, 174, 60, 14, this::delete);
            pauseAll = screen.button(Component.empty(), "gui.neroeconomy.hub.orders.pause_all.tooltip",
                    136, 174, 56, 14,
                    () -> intents.send(HubAction.RULE_PAUSE_ALL, null,
                            header("paused_all") == 1L ? 0L : 1L, 0L, ""));
            screen.button(Component.translatable("gui.neroeconomy.hub.orders.new_rule"), "gui.neroeconomy.hub.orders.new_rule.tooltip", 196, 174, 52, 14, () -> {
                form = true;
                // Disarming on the mode switch keeps a pending cancel or delete confirmation from
                // carrying into the form.
                disarm();
                screen.rebuild();
            });
        }
    }

    private void initForm() {
        screen.button(Component.translatable(buy ? "gui.neroeconomy.hub.orders.form.buy" : "gui.neroeconomy.hub.orders.form.sell"), "gui.neroeconomy.hub.orders.form.side.tooltip", 8, 20, 60, 14,
                () -> {
                    buy = !buy;
                    screen.rebuild();
                });
        screen.button(Component.translatable(tag ? "gui.neroeconomy.hub.orders.form.tag" : "gui.neroeconomy.hub.orders.form.item"), "gui.neroeconomy.hub.orders.form.kind.tooltip", 72, 20, 60, 14,
                () -> {
                    tag = !tag;
                    screen.rebuild();
                });
        target = screen.box(target, "gui.neroeconomy.hub.orders.form.target", 8, 38, 180, RuleForm.MAX_TARGET);
        limit = screen.box(limit, "gui.neroeconomy.hub.orders.form.limit", 120, 70, 80, 13);
        perDay = screen.box(perDay, "gui.neroeconomy.hub.orders.form.per_day", 120, 88, 80, 4);
        total = screen.box(total, "gui.neroeconomy.hub.orders.form.total", 120, 106, 80, 13);
        create = screen.button(Component.empty(), "gui.neroeconomy.hub.orders.form.create.tooltip", 8, 126, 80, 14,
                this::create);
        screen.button(Component.translatable("gui.neroeconomy.hub.back"), "gui.neroeconomy.hub.orders.form.back.tooltip", 92, 126, 60, 14, () -> {
            form = false;
            disarm();
            screen.rebuild();
        });
    }

    /**
     * Row flag bits as this view reads them: 1 marks a rule, 2 a paused rule, 4 a tag rule and 8
     * an order that can be cancelled.
     */
    private boolean isRule(HubPage.Row row) {
        return row != null && row.flag(1);
    }

    private boolean cancellable(HubPage.Row row) {
        return row != null && row.flag(8);
    }

    /**
     * For a rule this toggles pause at once, with no confirmation step. For a cancellable order it
     * goes through press with the key "cancel|<id>", so the cancel waits for a confirming press.
     */
    private void primary() {
        HubPage.Row row = selectedRow();
        if (row == null) return;
        if (isRule(row)) {
            // Sends 0 to resume a paused rule and 1 to pause an active one.
            intents.send(HubAction.RULE_PAUSE, row.id(), row.flag(2) ? 0L : 1L, 0L, "");
        } else if (cancellable(row)) {
            press("cancel|" + row.id(), () -> intents.send(HubAction.ORDER_CANCEL, row.id(), 0L, 0L, ""));
        }
    }

    private void delete() {
        HubPage.Row row = selectedRow();
        if (row == null || !isRule(row)) return;
        press("delete|" + row.id(), () -> intents.send(HubAction.RULE_DELETE, row.id(), 0L, 0L, ""));
    }

    /**
     * Strips one leading '#', so both "#minecraft:logs" and "minecraft:logs" give
     * "minecraft:logs". The tag toggle, not the '#', decides whether the text is treated as a tag.
     */
    private String typedTarget() {
        String t = value(target);
        return t.startsWith("#") ? t.substring(1) : t;
    }

    /**
     * Returns null for text that does not parse as an identifier, for ids missing from the item
     * registry, and for air, so that air never counts as a valid rule target.
     */
    private static Item item(String id) {
        Identifier key = Identifier.tryParse(id);
        Item item = key == null ? null : BuiltInRegistries.ITEM.getOptional(key).orElse(null);
        return item == null || item == Items.AIR ? null : item;
    }

    /**
     * Counts a tag as known only if it is present in the item registry and holds at least one
     * item. An empty tag is reported as unknown.
     */
    private static boolean tagKnown(String id) {
        Identifier key = Identifier.tryParse(id);
        return key != null
                && BuiltInRegistries.ITEM.get(TagKey.create(Registries.ITEM, key))
                        .map(named -> named.size() > 0)
                        .orElse(false);
    }

    /**
     * Needs a recognised target plus positive limit, per-day and total values.
     */
    private boolean formValid() {
        String t = typedTarget();
        return !t.isEmpty()
                && (tag ? tagKnown(t) : item(t) != null)
                && number(limit) > 0
                && number(perDay) > 0
                && number(perDay) <= Integer.MAX_VALUE
                && number(total) > 0;
    }

    private RuleForm formValue() {
        return new RuleForm(buy ? RuleSide.BUY : RuleSide.SELL, tag, (int) number(perDay), typedTarget());
    }

    /** Form and numbers together: changing any field disarms the confirm. */
    private String formText() {
        // For example, limit 50 and total 1000 give "<encoded form>|50|1000". Editing limit to 60
        // changes the string, armed(formText()) turns false, and tick disarms.
        return formValue().encode() + "|" + number(limit) + "|" + number(total);
    }

    private void create() {
        if (!formValid()) return;
        RuleForm r = formValue();
        // The first press arms the key. On the confirming press the rule is sent, carrying limit
        // and total as the two numbers and the encoded form as the string, and the view returns to
        // the list.
        press(formText(), () -> {
            intents.send(HubAction.RULE_ADD, null, number(limit), number(total), r.encode());
            form = false;
            screen.rebuild();
        });
    }

    @Override
    void tick() {
        if (form) {
            // In form mode the pending create is dropped as soon as the form turns invalid or its
            // text differs from the armed key.
            if (!armedFor.isEmpty() && (!formValid() || !armed(formText()))) {
                disarm();
            }
            if (create != null) {
                create.active = formValid();
                label(create, "gui.neroeconomy.hub.orders.form.create", formValid() && armed(formText()));
            }
            return;
        }
        HubPage.Row row = selectedRow();
        // Both confirmation keys end with the row id, so selecting a different row, or none,
        // clears a pending cancel or delete.
        if (!armedFor.isEmpty() && (row == null || !armedFor.endsWith(row.id().toString()))) {
            disarm();
        }
        if (primary != null) {
            primary.active = isRule(row) || cancellable(row);
            // Rule rows show Pause or Resume depending on flag 2. Other rows use the cancel label,
            // which changes while the cancel for this row is armed.
            if (row != null && isRule(row)) {
                primary.setMessage(Component.translatable(
                        row.flag(2) ? "gui.neroeconomy.hub.orders.resume" : "gui.neroeconomy.hub.orders.pause"));
            } else {
                label(primary, "gui.neroeconomy.hub.orders.cancel", row != null && armed("cancel|" + row.id()));
            }
        }
        if (delete != null) {
            delete.active = isRule(row);
            label(delete, "gui.neroeconomy.hub.orders.delete", row != null && armed("delete|" + row.id()));
        }
        if (pauseAll != null) {
            // Pause-all is enabled only while the header reports at least one rule.
            pauseAll.active = header("rules") > 0;
            pauseAll.setMessage(Component.translatable(
                    header("paused_all") == 1
                            ? "gui.neroeconomy.hub.orders.resume_all"
                            : "gui.neroeconomy.hub.orders.pause_all"));
        }
    }

    /**
     * Converts a remaining time in milliseconds into TimeText's translation key and its two
     * numeric arguments.
     */
    private static Component left(long ms) {
        TimeText.Remaining r = TimeText.remaining(ms);
        return Component.translatable(r.key(), r.first(), r.second());
    }

    /** What a rule trades: the tag argument for tag rules, otherwise the item name. */
    private Component ruleTarget(HubPage.Row row) {
        return row.flag(4) ? EconomyHubScreen.arg(row.arg(1)) : screen.itemName(row.icon());
    }

    private Component firstLine(HubPage.Row row) {
        Component thing = isRule(row) ? ruleTarget(row) : screen.itemName(row.icon());
        return Component.translatable(row.title(), thing);
    }

    /**
     * The row title selects the layout of the detail line. Sell orders use num 0 to 2 with num 2
     * as time left, buy orders use num 0 to 3 with num 3 as time left, and shop rows use num 0 and
     * 1. Every other title is treated as a rule: rule_buy picks the buy line and anything else the
     * sell line, and num 0 is passed as the last argument.
     */
    private Component secondLine(HubPage.Row row) {
        return switch (row.title()) {
            case "gui.neroeconomy.hub.orders.kind.sell" -> Component.translatable(
                    "gui.neroeconomy.hub.orders.sell_line",
                    row.num(0), row.num(1), left(row.num(2)));
            case "gui.neroeconomy.hub.orders.kind.buy" -> Component.translatable(
                    "gui.neroeconomy.hub.orders.buy_line",
                    row.num(0), row.num(1), row.num(2), left(row.num(3)));
            case "gui.neroeconomy.hub.orders.kind.shop" -> Component.translatable(
                    "gui.neroeconomy.hub.orders.shop_line", row.num(0), row.num(1));
            default -> Component.translatable(
                    row.title().equals("gui.neroeconomy.hub.orders.kind.rule_buy")
                            ? "gui.neroeconomy.hub.orders.rule_buy_line"
                            : "gui.neroeconomy.hub.orders.rule_sell_line",
                    EconomyHubScreen.arg(row.arg(0)), row.num(1), row.num(2),
                    row.num(3), row.num(4), row.num(0));
        };
    }

    /** The hint line under the list, or the confirm warning while a cancel or delete is armed. */
    private Component confirmLine(HubPage.Row row) {
        if (row == null) return Component.translatable("gui.neroeconomy.hub.orders.hint");
        if (armed("cancel|" + row.id())) {
            // Buy cancels quote num 2, while every other cancel quotes num 0 with the item name.
            return row.title().equals("gui.neroeconomy.hub.orders.kind.buy")
                    ? Component.translatable("gui.neroeconomy.hub.orders.confirm.cancel_buy", row.num(2))
                    : Component.translatable("gui.neroeconomy.hub.orders.confirm.cancel_sell",
                            row.num(0), screen.itemName(row.icon()));
        }
        if (armed("delete|" + row.id())) {
            // Only rule_buy deletes quote a number (num 5); other rule deletes use a fixed
            // message.
            return row.title().equals("gui.neroeconomy.hub.orders.kind.rule_buy")
                    ? Component.translatable("gui.neroeconomy.hub.orders.confirm.delete_buy", row.num(5))
                    : Component.translatable("gui.neroeconomy.hub.orders.confirm.delete_sell");
        }
        if (row.title().equals("gui.neroeconomy.hub.orders.kind.shop")) {
            return Component.translatable("gui.neroeconomy.hub.orders.shop_hint");
        }
        return Component.translatable(isRule(row) ? "gui.neroeconomy.hub.orders.rule_hint" : "gui.neroeconomy.hub.orders.order_hint");
    }

    @Override
    void draw(GuiGraphicsExtractor g) {
        if (form) {
            drawForm(g);
            return;
        }
        screen.text(g, header("paused_all") == 1
                        ? Component.translatable("gui.neroeconomy.hub.orders.summary_paused",
                                header("rules"), header("max_rules"), header("value_today"),
                                header("value_cap"))
                        : Component.translatable("gui.neroeconomy.hub.orders.summary", header("rules"),
                                header("max_rules"), header("value_today"),
                                header("value_cap")),
                8, 20, 240, EconomyHubScreen.SUBTLE);
        drawSelection(g);
        // The empty-list message and the loop below can both run; with no rows the loop simply
        // draws nothing.
        if (page.rows().isEmpty()) {
            screen.wrapped(g, Component.translatable("gui.neroeconomy.hub.orders.empty"), 10, 36, 236, EconomyHubScreen.SUBTLE);
        }
        // Draws at most visibleRows rows from the current page, even if it holds more.
        for (int i = 0; i < page.rows().size() && i < visibleRows; i++) {
            HubPage.Row row = page.rows().get(i);
            int top = listY + i * rowH;
            boolean sel = row.id().equals(selected);
            screen.icon(g, row.icon(), 10, top + 2);
            screen.text(g, firstLine(row), 30, top + 2, 214, sel ? EconomyHubScreen.SELECTED : EconomyHubScreen.TITLE);
            screen.text(g, secondLine(row), 30, top + 11, 214,
                    isRule(row) && row.flag(2) ? EconomyHubScreen.WARNING : EconomyHubScreen.SUBTLE);
        }
        drawPageText(g, 54, 159);
        HubPage.Row row = selectedRow();
        // The bottom line switches to the warning colour while a cancel or delete for the selected
        // row is armed, matching the text confirmLine picks.
        boolean warn = row != null && (armed("cancel|" + row.id()) || armed("delete|" + row.id()));
        screen.text(g, confirmLine(row), 8, 192, 240, warn ? EconomyHubScreen.WARNING : EconomyHubScreen.SUBTLE);
    }

    /** Live check of what the player typed, as they type. */
    private Component feedback() {
        String t = typedTarget();
        if (t.isEmpty()) {
            return Component.translatable(tag
                    ? "gui.neroeconomy.auto_trader.target.empty_tag"
                    : "gui.neroeconomy.auto_trader.target.empty_item");
        }
        if (tag) {
            return Component.translatable(tagKnown(t)
                    ? "gui.neroeconomy.auto_trader.target.tag_ok"
                    : "gui.neroeconomy.auto_trader.target.tag_unknown");
        }
        Item found = item(t);
        return found == null
                ? Component.translatable("gui.neroeconomy.auto_trader.target.item_unknown")
                : Component.translatable("gui.neroeconomy.auto_trader.target.item_ok", screen.itemName(t));
    }

    private void drawForm(GuiGraphicsExtractor g) {
        String t = typedTarget();
        // Repeats the target part of formValid so the feedback text is green only when the target
        // would pass.
        boolean ok = !t.isEmpty() && (tag ? tagKnown(t) : item(t) != null);
        screen.text(g, feedback(), 8, 56, 240, ok ? EconomyHubScreen.GOOD : EconomyHubScreen.WARNING);
        screen.text(g, Component.translatable("gui.neroeconomy.hub.orders.form.limit"), 8, 73, 108, EconomyHubScreen.SUBTLE);
        screen.text(g, Component.translatable("gui.neroeconomy.hub.orders.form.per_day"), 8, 91, 108, EconomyHubScreen.SUBTLE);
        screen.text(g, Component.translatable(buy
                        ? "gui.neroeconomy.hub.orders.form.budget"
                        : "gui.neroeconomy.hub.orders.form.quantity"),
                8, 109, 108, EconomyHubScreen.SUBTLE);
        // The two bottom lines share the key prefix, with ".1" and ".2" added, and receive the
        // same three arguments: total, per-day and limit.
        boolean armed = formValid() && armed(formText());
        String key = armed
                ? (buy ? "gui.neroeconomy.hub.orders.form.confirm_buy" : "gui.neroeconomy.hub.orders.form.confirm_sell")
                : "gui.neroeconomy.hub.orders.form.hint";
        screen.text(g, Component.translatable(key + ".1", number(total), number(perDay), number(limit)),
                8, 146, 240, armed ? EconomyHubScreen.WARNING : EconomyHubScreen.SUBTLE);
        screen.text(g, Component.translatable(key + ".2", number(total), number(perDay), number(limit)),
                8, 156, 240, armed ? EconomyHubScreen.WARNING : EconomyHubScreen.SUBTLE);
    }

    @Override
    boolean click(int mx, int my) {
        // In form mode clicks never reach the list, so the selection cannot change behind the
        // form.
        return !form && super.click(mx, my);
    }

    @Override
    Component tooltipAt(int mx, int my) {
        if (form) return null;
        // This rectangle covers the summary line drawn at (8, 20) with width 240.
        if (my >= 19 && my < 29 && mx >= 8 && mx < 248) {
            return Component.translatable("gui.neroeconomy.hub.orders.summary.tooltip");
        }
        HubPage.Row row = rowAt(mx, my);
        // Only rule rows have a hover tooltip. Order and shop rows return null.
        return row != null && isRule(row) ? Component.translatable("gui.neroeconomy.hub.orders.rule.tooltip") : null;
    }
}

/*
 * Client screen for editing one auto-trader rule: side (buy or sell), kind (item or tag), target
 * id, price, per-day count and total, checked locally before anything is sent. Apply needs two
 * presses with an unchanged rule; the first arms it and the second sends an APPLY payload. Pause,
 * resume and delete send bare actions. Each container tick polls ClientAutoTrader for the server's
 * state; only the first state that carries a rule fills the editor, and later states just refresh
 * the buttons and the progress text.
 */
package za.co.weldedor.neroeconomy.client;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import za.co.weldedor.neroeconomy.menu.AutoTraderMenu;
import za.co.weldedor.neroeconomy.network.AutoTraderPayload;
import za.co.weldedor.neroeconomy.network.AutoTraderStatePayload;
import za.co.weldedor.neroeconomy.network.ClientAutoTrader;
import za.co.weldedor.neroeconomy.network.NeroEconomyNetwork;
import za.co.weldedor.neroeconomy.rules.RuleStatus;

public final class AutoTraderScreen extends TexturedContainerScreen<AutoTraderMenu> {

    private static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("neroeconomy", "textures/gui/auto_trader.png");

    private static final int PANEL_W = 256;
    private static final int PANEL_H = 234;

    /**
     * Right edge of the editor column (EDITOR_X + EDITOR_W = 248); the wallet label is
     * right-aligned to it.
     */
    private static final int RIGHT = 134 + 114;

    private static final int CAPTION_Y = 17;

    private static final int PROGRESS_X = 11;
    private static final int PROGRESS_Y = 87;
    private static final int PROGRESS_W = 114;
    private static final int LINE_H = 10;

    private static final int EDITOR_X = 134;
    private static final int EDITOR_W = 114;
    /**
     * Numeric fields start 62 px into the editor column (x 196, width 52), leaving room for their
     * labels, which are trimmed to 59 px.
     */
    private static final int FIELD_X = EDITOR_X + 62;
    private static final int FIELD_W = EDITOR_W - 62;
    private static final int FIELD_H = 14;

    private static final int CONFIRM_Y = 130;
    private static final int CONFIRM_W = 234;

    private static final int GOOD = 0xFF96EC78;
    private static final int WARNING = 0xFFFFD166;

    private EditBox target;
    private EditBox price;
    private EditBox perDay;
    private EditBox total;
    private Button sideButton;
    private Button kindButton;
    private Button applyButton;
    private Button pauseButton;
    private Button deleteButton;

    /**
     * Toggle flags: false means sell and item, true means buy and tag.
     */
    private boolean buy;
    private boolean tag;

    /**
     * Placeholder shown until the first polled state replaces it.
     */
    private AutoTraderStatePayload state = AutoTraderStatePayload.none(0, 0L, 0L);
    /**
     * Once set, later states no longer overwrite the editor, so they cannot clobber what the
     * player is typing.
     */
    private boolean stateSeen;
    /**
     * The ruleText of the armed rule, or empty when nothing is armed; ruleText always contains
     * separators, so it never matches the empty value.
     */
    private String armedFor = "";

    public AutoTraderScreen(AutoTraderMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, TEXTURE, PANEL_W, PANEL_H);
        this.titleLabelX = 8;
        this.titleLabelY = 5;
    }

    @Override
    protected void init() {
        // init runs again when the screen is rebuilt, so the text in the old boxes is read before
        // they are replaced; on the first call the boxes are null and the fallback is used.
        super.init();
        String typedTarget = value(target, "");
        String typedPrice = value(price, "");
        String typedPerDay = value(perDay, "");
        String typedTotal = value(total, "");

        sideButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
                    buy = !buy;
                    labelToggles();
                })
                .bounds(leftPos + EDITOR_X, topPos + CAPTION_Y, 56, FIELD_H)
                .tooltip(Tooltip.create(Component.translatable(
                        "gui.neroeconomy.auto_trader.side.tooltip")))
                .build());
        kindButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
                    tag = !tag;
                    labelToggles();
                })
                .bounds(leftPos + EDITOR_X + 58, topPos + CAPTION_Y, 56, FIELD_H)
                .tooltip(Tooltip.create(Component.translatable(
                        "gui.neroeconomy.auto_trader.kind.tooltip")))
                .build());
        target = box(EDITOR_X, 34, EDITOR_W, AutoTraderPayload.MAX_TARGET_LENGTH, typedTarget, "gui.neroeconomy.auto_trader.target");
        // Length caps: 13 characters for price and total, 4 for the per-day count.
        price = box(FIELD_X, 62, FIELD_W, 13, typedPrice, "gui.neroeconomy.auto_trader.price");
        perDay = box(FIELD_X, 78, FIELD_W, 4, typedPerDay, "gui.neroeconomy.auto_trader.per_day");
        total = box(FIELD_X, 94, FIELD_W, 13, typedTotal, "gui.neroeconomy.auto_trader.total");

        applyButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.neroeconomy.auto_trader.apply"), b -> apply())
                .bounds(leftPos + EDITOR_X, topPos + 110, 36, FIELD_H)
                .build());
        pauseButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.neroeconomy.auto_trader.pause"), b -> send(
                        state.paused() ? AutoTraderPayload.Action.RESUME : AutoTraderPayload.Action.PAUSE))
                .bounds(leftPos + EDITOR_X + 38, topPos + 110, 38, FIELD_H)
                .tooltip(Tooltip.create(Component.translatable(
                        "gui.neroeconomy.auto_trader.pause.tooltip")))
                .build());
        deleteButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.neroeconomy.auto_trader.delete"),
                        b -> send(AutoTraderPayload.Action.DELETE))
                .bounds(leftPos + EDITOR_X + 78, topPos + 110, 36, FIELD_H)
                .tooltip(Tooltip.create(Component.translatable(
                        "gui.neroeconomy.auto_trader.delete.tooltip")))
                .build());
        // The toggle buttons are built with empty messages; this fills in their text from the
        // current flags.
        labelToggles();
    }

    /**
     * Null-tolerant, so it works before the boxes exist.
     */
    private static String value(EditBox box, String fallback) {
        return box == null ? fallback : box.getValue();
    }

    private EditBox box(int x, int y, int width, int max, String initial, String key) {
        EditBox field = new EditBox(font, leftPos + x, topPos + y,
                width, FIELD_H, Component.translatable(key));
        field.setMaxLength(max);
        field.setValue(initial);
        field.setHint(Component.translatable(key + ".hint"));
        field.setTooltip(Tooltip.create(Component.translatable(key + ".tooltip")));
        return addRenderableWidget(field);
    }

    private void labelToggles() {
        if (sideButton != null) {
            sideButton.setMessage(Component.translatable(buy
                    ? "gui.neroeconomy.auto_trader.side.buy"
                    : "gui.neroeconomy.auto_trader.side.sell"));
        }
        if (kindButton != null) {
            kindButton.setMessage(Component.translatable(tag
                    ? "gui.neroeconomy.auto_trader.kind.tag"
                    : "gui.neroeconomy.auto_trader.kind.item"));
        }
    }

    private String typedTarget() {
        String raw = value(target, "").trim();
        // In tag mode a leading # is dropped, so "#minecraft:logs" becomes "minecraft:logs"; in
        // item mode the text is kept as typed.
        return tag && raw.startsWith("#") ? raw.substring(1) : raw;
    }

    /**
     * Returns -1 for empty, non-numeric, overflowing or below-1 input: " 42 " gives 42, "0" and
     * "abc" give -1.
     */
    private static long number(EditBox box) {
        try {
            long n = Long.parseLong(value(box, "").trim());
            return n < 1L ? -1L : n;
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * Null for an unparseable id, an unregistered id, or air.
     */
    private static Item item(String id) {
        Identifier key = Identifier.tryParse(id);
        Item item = key == null ? null
                : BuiltInRegistries.ITEM.getOptional(key).orElse(null);
        return item == null || item == Items.AIR ? null : item;
    }

    /**
     * A tag counts only if it exists and contains at least one item.
     */
    private static boolean tagKnown(String id) {
        Identifier key = Identifier.tryParse(id);
        return key != null && BuiltInRegistries.ITEM
                .get(TagKey.create(Registries.ITEM, key))
                .map(named -> named.size() > 0)
                .orElse(false);
    }

    private boolean targetValid() {
        String id = typedTarget();
        return !id.isEmpty() && (tag ? tagKnown(id) : item(id) != null);
    }

    private boolean ruleValid() {
        return targetValid()
                && number(price) > 0L
                && number(perDay) > 0L
                && number(perDay) <= Integer.MAX_VALUE
                && number(total) > 0L;
    }

    /**
     * Joins every field, so any edit changes the text and no longer matches armedFor. For example:
     * "true|false|minecraft:stone|5|10|100".
     */
    private String ruleText() {
        return buy + "|" + tag + "|" + typedTarget() + "|" + number(price)
                + "|" + number(perDay) + "|" + number(total);
    }

    private void apply() {
        if (!ruleValid()) return;
        // The first press arms the rule; a second press with the same rule sends it.
        String rule = ruleText();
        if (!rule.equals(armedFor)) {
            armedFor = rule;
            return;
        }
        // Disarms after sending, so a third press starts a new confirmation.
        armedFor = "";
        NeroEconomyNetwork.sendToServer(new AutoTraderPayload(menu.containerId,
                UUID.randomUUID(),
                AutoTraderPayload.Action.APPLY,
                buy, tag, typedTarget(),
                number(price), (int) number(perDay), number(total)));
    }

    private void send(AutoTraderPayload.Action action) {
        // Any other action also disarms a pending apply.
        armedFor = "";
        NeroEconomyNetwork.sendToServer(
                AutoTraderPayload.of(menu.containerId, UUID.randomUUID(), action));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        AutoTraderStatePayload arrived = ClientAutoTrader.poll(menu.containerId);
        // A null poll result means no new state, and the previous one is kept.
        if (arrived != null) {
            state = arrived;
            if (!stateSeen && arrived.hasRule()) {
                showInEditor(arrived);
            }
            stateSeen = true;
        }
        boolean hasRule = state.hasRule();
        boolean valid = ruleValid();
        boolean armed = valid && ruleText().equals(armedFor);
        // Disarms once the rule is edited or becomes invalid, so a confirmation cannot carry over
        // to a different rule.
        if (!armed) armedFor = "";

        if (applyButton != null) {
            applyButton.active = valid;
            applyButton.setMessage(Component.translatable(
                    armed ? "gui.neroeconomy.auto_trader.apply.confirm"
                            : "gui.neroeconomy.auto_trader.apply"));
            applyButton.setTooltip(Tooltip.create(Component.translatable(buy
                    ? "gui.neroeconomy.auto_trader.apply.tooltip.buy"
                    : "gui.neroeconomy.auto_trader.apply.tooltip.sell")));
        }
        if (pauseButton != null) {
            // Pause and delete are only usable when the server reports a rule; the pause label
            // follows the reported paused flag.
            pauseButton.active = hasRule;
            pauseButton.setMessage(Component.translatable(state.paused()
                    ? "gui.neroeconomy.auto_trader.resume"
                    : "gui.neroeconomy.auto_trader.pause"));
        }
        if (deleteButton != null) {
            deleteButton.active = hasRule;
        }
    }

    private void showInEditor(AutoTraderStatePayload rule) {
        // Fills the editor from the server rule, including the toggles, then relabels the toggle
        // buttons to match.
        buy = rule.buys();
        tag = rule.tag();
        if (target != null) target.setValue(rule.target());
        if (price != null) price.setValue(Long.toString(rule.limitPrice()));
        if (perDay != null) perDay.setValue(Integer.toString(rule.perDay()));
        if (total != null) total.setValue(Long.toString(rule.total()));
        labelToggles();
    }

    @Override
    public void removed() {
        super.removed();
        ClientAutoTrader.clear();
    }

    private Component feedback() {
        String id = typedTarget();
        // Picks the target hint: empty, known or unknown for the current kind, with the item's
        // name when an item resolves.
        if (id.isEmpty()) {
            return Component.translatable(tag
                    ? "gui.neroeconomy.auto_trader.target.empty_tag"
                    : "gui.neroeconomy.auto_trader.target.empty_item");
        }
        if (tag) {
            return Component.translatable(tagKnown(id)
                    ? "gui.neroeconomy.auto_trader.target.tag_ok"
                    : "gui.neroeconomy.auto_trader.target.tag_unknown");
        }
        Item item = item(id);
        return item == null
                ? Component.translatable("gui.neroeconomy.auto_trader.target.item_unknown")
                : Component.translatable("gui.neroeconomy.auto_trader.target.item_ok",
                new ItemStack(item).getItemName());
    }

    private Component status() {
        if (!state.hasRule()) {
            return Component.translatable("gui.neroeconomy.auto_trader.no_rule");
        }
        // The status code is an index into RuleStatus; a code outside the range, such as -1, falls
        // back to RUNNING.
        RuleStatus[] all = RuleStatus.values();
        int code = state.status();
        RuleStatus running = code >= 0 && code < all.length
                ? all[code] : RuleStatus.RUNNING;
        return Component.translatable(running.translationKey());
    }

    @Override
    protected void extractForeground(GuiGraphicsExtractor g) {
        labelRight(g, Component.translatable("gui.neroeconomy.wallet",
                menu.balance()), RIGHT, titleLabelY, CREDIT);
        label(g, Component.translatable("gui.neroeconomy.auto_trader.inputs"),
                8, CAPTION_Y, SUBTLE);
        label(g, Component.translatable("gui.neroeconomy.auto_trader.outputs"),
                70, CAPTION_Y, SUBTLE);

        boolean hasRule = state.hasRule();
        // The status line sits at y 87; the day and total lines follow at LINE_H steps (97 and
        // 107) and are drawn only when a rule exists.
        label(g, trim(status(), PROGRESS_W), PROGRESS_X, PROGRESS_Y,
                hasRule ? TITLE : SUBTLE);
        if (hasRule) {
            label(g, trim(Component.translatable("gui.neroeconomy.auto_trader.today",
                    state.filledToday(), state.perDay()), PROGRESS_W),
                    PROGRESS_X, PROGRESS_Y + LINE_H, TITLE);
            // In buy mode the total line reads as spent; in sell mode it reads as sold.
            label(g, trim(Component.translatable(state.buys()
                            ? "gui.neroeconomy.auto_trader.spent"
                            : "gui.neroeconomy.auto_trader.sold",
                    state.done(), state.total()), PROGRESS_W),
                    PROGRESS_X, PROGRESS_Y + LINE_H * 2, TITLE);
        }
        // The value line is drawn at y 115 even when there is no rule.
        label(g, trim(Component.translatable("gui.neroeconomy.auto_trader.value",
                state.valueToday(), state.valueCap()), PROGRESS_W),
                PROGRESS_X, 115, SUBTLE);

        // Keeps each label inside the 62 px gap before the fields at FIELD_X.
        int labelWidth = 59;
        boolean valid = targetValid();
        label(g, trim(feedback(), EDITOR_W), EDITOR_X, 51,
                valid ? GOOD : WARNING);
        label(g, trim(Component.translatable("gui.neroeconomy.auto_trader.price"),
                labelWidth), EDITOR_X, 65, SUBTLE);
        label(g, trim(Component.translatable("gui.neroeconomy.auto_trader.per_day"),
                labelWidth), EDITOR_X, 81, SUBTLE);
        // In buy mode the total field is labelled as a budget.
        label(g, trim(Component.translatable(buy
                        ? "gui.neroeconomy.auto_trader.budget"
                        : "gui.neroeconomy.auto_trader.total"), labelWidth),
                EDITOR_X, 97, SUBTLE);

        // Same arm test as containerTick. When armed, a two-line confirmation in the warning
        // colour replaces the hint, and both lines receive the total and per-day numbers (-1 when
        // a field is invalid).
        boolean armed = ruleValid() && ruleText().equals(armedFor);
        String note = armed
                ? (buy ? "gui.neroeconomy.auto_trader.confirm.buy"
                : "gui.neroeconomy.auto_trader.confirm.sell")
                : "gui.neroeconomy.auto_trader.hint";
        label(g, trim(Component.translatable(note + ".1",
                        number(total), number(perDay)), CONFIRM_W),
                PROGRESS_X, CONFIRM_Y, armed ? WARNING : SUBTLE);
        label(g, trim(Component.translatable(note + ".2",
                        number(total), number(perDay)), CONFIRM_W),
                PROGRESS_X, CONFIRM_Y + LINE_H, armed ? WARNING : SUBTLE);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Draws only the title, at the position set in the constructor.
        g.text(font, title, titleLabelX, titleLabelY, TITLE, false);
    }
}

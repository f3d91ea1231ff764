/*
 * A client screen for a two-party trade. The player can type and send a credit offer, confirm or
 * take back that confirmation, or cancel. Each action goes to the server as a DirectTradePayload
 * carrying the menu's container id and a fresh random UUID. Every tick, containerTick syncs widget
 * state from the menu's editable and confirmedByMe flags. The foreground draws the wallet, both
 * confirmation lamps, a countdown while locked, the other side's credits and two summary lines.
 * Tooltips on trade-pane items gain extra detail lines.
 */
package za.co.weldedor.neroeconomy.client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroeconomy.menu.DirectTradeMenu;
import za.co.weldedor.neroeconomy.network.DirectTradePayload;
import za.co.weldedor.neroeconomy.network.NeroEconomyNetwork;

/**
 * Direct Trade screen with status lamps, explicit consent actions, item details, and a locked
 * confirmation period.
 */
public final class DirectTradeScreen extends TexturedContainerScreen<DirectTradeMenu> {
    private static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("neroeconomy", "textures/gui/direct_trade.png");
    /**
     * RIGHT is the x at which right-aligned labels end; the other constants are pixel offsets from
     * the panel's top-left corner.
     */
    private static final int PANEL_W = 176, PANEL_H = 224, RIGHT = 168;
    private static final int CAPTION_Y = 17, MIDDLE_X = 66, MIDDLE_W = 45, LAMP = 7;
    private static final int CREDITS_Y = 84, SUMMARY_X = 11, SUMMARY_Y = 102, SUMMARY_W = 154, LINE_H = 10;
    /**
     * LAMP_OFF and WARNING are ARGB colours with full alpha.
     */
    private static final int ACTION_Y = 123, ACTION_W = 78, ACTION_H = 16, LAMP_OFF = 0xFF24303E, WARNING = 0xFFFFD166;

    private EditBox credits;
    private Button setButton, confirmButton;
    /**
     * Holds the text of the confirm tooltip last applied, so the Tooltip object is rebuilt only
     * when that text changes rather than on every tick.
     */
    private String restated = "";

    public DirectTradeScreen(DirectTradeMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, TEXTURE, PANEL_W, PANEL_H);
        titleLabelX = 8;
        titleLabelY = 5;
    }

    @Override
    protected void init() {
        super.init();
        // init runs again whenever the screen is rebuilt, such as on resize, and replaces every
        // widget, so the old box's text is carried into the new one; on the first call there is no
        // box yet and the text starts empty.
        String typed = credits == null ? "" : credits.getValue();
        credits = new EditBox(font, leftPos + 8, topPos + CREDITS_Y, 52, 14,
                Component.translatable("gui.neroeconomy.direct_trade.credits"));
        // Thirteen characters is enough for any value Long.parseLong will accept in typedCredits.
        credits.setMaxLength(13);
        credits.setValue(typed);
        credits.setHint(Component.translatable("gui.neroeconomy.direct_trade.credits_hint"));
        credits.setTooltip(Tooltip.create(Component.translatable("gui.neroeconomy.direct_trade.credits.tooltip")));
        addRenderableWidget(credits);
        setButton = addRenderableWidget(Button.builder(Component.translatable("gui.neroeconomy.direct_trade.set"),
                        b -> sendCredits()).bounds(leftPos + 62, topPos + CREDITS_Y, 26, 14)
                .tooltip(Tooltip.create(Component.translatable("gui.neroeconomy.direct_trade.set.tooltip"))).build());
        confirmButton = addRenderableWidget(Button.builder(Component.translatable("gui.neroeconomy.direct_trade.confirm"),
                        b -> confirm()).bounds(leftPos + 8, topPos + ACTION_Y, ACTION_W, ACTION_H).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.neroeconomy.direct_trade.cancel"),
                        b -> onClose()).bounds(leftPos + 90, topPos + ACTION_Y, ACTION_W, ACTION_H)
                .tooltip(Tooltip.create(Component.translatable("gui.neroeconomy.direct_trade.cancel.tooltip"))).build());
        // Cleared because the new confirm button has no tooltip yet; the next containerTick then
        // sees changed text and attaches one.
        restated = "";
    }

    /**
     * Blank text counts as 0. A negative number, text that is not a number, or a value beyond long
     * range all give -1 as a reject marker. For example, " 250 " gives 250, "-5" gives -1 and
     * "12a" gives -1.
     */
    private long typedCredits() {
        String text = credits == null ? "" : credits.getValue().trim();
        if (text.isEmpty()) return 0L;
        try {
            long value = Long.parseLong(text);
            return value < 0L ? -1L : value;
        } catch (NumberFormatException ex) {
            return -1L;
        }
    }

    private void sendCredits() {
        long amount = typedCredits();
        // Rejected input sends nothing, but blank input sends an amount of 0.
        if (amount < 0L) return;
        NeroEconomyNetwork.sendToServer(new DirectTradePayload(menu.containerId, UUID.randomUUID(),
                DirectTradePayload.Action.SET_CREDITS, amount));
    }

    private void confirm() {
        // The same button both grants and takes back consent. A confirmation carries the menu's
        // current revision, while a withdrawal carries 0.
        boolean takeBack = menu.confirmedByMe();
        NeroEconomyNetwork.sendToServer(new DirectTradePayload(menu.containerId, UUID.randomUUID(),
                takeBack ? DirectTradePayload.Action.WITHDRAW : DirectTradePayload.Action.CONFIRM,
                takeBack ? 0L : menu.revision()));
    }

    private Component giving() {
        return Component.translatable("gui.neroeconomy.direct_trade.give",
                menu.itemCount(true), menu.myCredits());
    }

    private Component getting() {
        long theirs = menu.theirCredits();
        // When tax applies, the line shows the net amount and the tax separately. For example,
        // theirs = 100 and tax = 5 shows 95 received and 5 tax.
        long tax = menu.tax(theirs);
        return tax > 0L ? Component.translatable("gui.neroeconomy.direct_trade.get_taxed",
                menu.itemCount(false), theirs - tax, tax)
                : Component.translatable("gui.neroeconomy.direct_trade.get",
                menu.itemCount(false), theirs);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The credit box and both buttons follow the menu's editable flag. Set is further disabled
        // while the typed text would be rejected.
        boolean editable = menu.editable();
        boolean mine = menu.confirmedByMe();
        if (credits != null) credits.setEditable(editable);
        if (setButton != null) setButton.active = editable && typedCredits() >= 0L;
        if (confirmButton == null) return;
        confirmButton.active = editable;
        // The label and tooltip flip between confirm and unconfirm according to whether this
        // player has already confirmed.
        confirmButton.setMessage(Component.translatable(mine
                ? "gui.neroeconomy.direct_trade.unconfirm" : "gui.neroeconomy.direct_trade.confirm"));
        Component tip = mine ? Component.translatable("gui.neroeconomy.direct_trade.unconfirm.tooltip")
                : Component.translatable("gui.neroeconomy.direct_trade.confirm.tooltip",
                        giving(), getting());
        // Comparing by the resolved string catches changes in the embedded giving and getting
        // amounts, not only a change of translation key.
        String text = tip.getString();
        if (!text.equals(restated)) {
            restated = text;
            confirmButton.setTooltip(Tooltip.create(tip));
        }
    }

    @Override
    protected void extractForeground(GuiGraphicsExtractor g) {
        // The wallet balance is right-aligned on the title row; extractLabels shortens the title
        // to leave room for it.
        labelRight(g, Component.translatable("gui.neroeconomy.wallet", menu.balance()), RIGHT, titleLabelY, CREDIT);
        label(g, Component.translatable("gui.neroeconomy.direct_trade.you_give"), 8, CAPTION_Y, SUBTLE);
        label(g, Component.translatable("gui.neroeconomy.direct_trade.they_give"), 116, CAPTION_Y, SUBTLE);
        lamp(g, 29, menu.confirmedByMe(), "gui.neroeconomy.direct_trade.you");
        lamp(g, 41, menu.confirmedByThem(), "gui.neroeconomy.direct_trade.them");
        if (menu.locked()) {
            label(g, trim(Component.translatable("gui.neroeconomy.direct_trade.frozen"), MIDDLE_W), MIDDLE_X, 55, WARNING);
            // Tenths are rounded up to whole seconds. For example, 25 gives (25+9)/10 = 3, 30
            // gives 3, 1 gives 1, and 0 gives 0.
            label(g, trim(Component.translatable("gui.neroeconomy.direct_trade.countdown",
                    (menu.lockTenths() + 9) / 10), MIDDLE_W), MIDDLE_X, 66, WARNING);
        }
        long theirs = menu.theirCredits();
        // Trimmed to 76 pixels and ending at RIGHT. It is drawn in the credit colour only when the
        // other side offers a positive amount.
        labelRight(g, trim(Component.translatable("gui.neroeconomy.direct_trade.their_credits", theirs), 76), RIGHT, 87,
                theirs > 0L ? CREDIT : SUBTLE);
        label(g, trim(giving(), SUMMARY_W), SUMMARY_X, SUMMARY_Y, TITLE);
        label(g, trim(getting(), SUMMARY_W), SUMMARY_X, SUMMARY_Y + LINE_H, TITLE);
    }

    /**
     * Draws a LAMP-sized square at (MIDDLE_X, dy), followed 3 pixels later by its label. The label
     * is trimmed so square, gap and text fit within MIDDLE_W.
     */
    private void lamp(GuiGraphicsExtractor g, int dy, boolean lit, String key) {
        band(g, MIDDLE_X, dy, LAMP, LAMP, lit ? 0xFF38E6A1 : LAMP_OFF);
        label(g, trim(Component.translatable(key), MIDDLE_W - LAMP - 3), MIDDLE_X + LAMP + 3, dy,
                lit ? 0xFF38E6A1 : SUBTLE);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // The space left for the title runs from titleLabelX to RIGHT, minus the wallet label's
        // width and a 4-pixel gap. It never drops below 40 pixels, even when the wallet text is
        // very wide.
        int room = RIGHT - titleLabelX - 4 - font.width(Component.translatable("gui.neroeconomy.wallet", menu.balance()));
        g.text(font, trim(title, Math.max(40, room)), titleLabelX, titleLabelY, TITLE, false);
    }

    @Override
    protected List<Component> getTooltipFromContainerItem(ItemStack stack) {
        // The lines are copied into a new ArrayList so detail lines can be appended to the default
        // tooltip.
        List<Component> lines = new ArrayList<>(super.getTooltipFromContainerItem(stack));
        Slot hovered = hoveredSlot;
        // Only trade-pane slots that hold an item get the extra detail lines.
        if (hovered != null && hovered.index < DirectTradeMenu.INVENTORY_START && !stack.isEmpty()) {
            // The line shows the item's registry key, which stays the same even if the item has
            // been renamed.
            lines.add(Component.translatable("gui.neroeconomy.direct_trade.tooltip.id",
                    BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()).withStyle(ChatFormatting.AQUA));
            // When a custom name is present, the item's own name is added, since the default
            // tooltip title shows the custom name instead.
            if (stack.has(DataComponents.CUSTOM_NAME)) {
                lines.add(Component.translatable("gui.neroeconomy.direct_trade.tooltip.renamed",
                        stack.getItemName()).withStyle(ChatFormatting.YELLOW));
            }
            lines.add(Component.translatable("gui.neroeconomy.direct_trade.tooltip.count", stack.getCount())
                    .withStyle(ChatFormatting.GRAY));
            int enchants = stack.getEnchantments().size();
            if (enchants > 0) lines.add(Component.translatable("gui.neroeconomy.direct_trade.tooltip.enchantments", enchants)
                    .withStyle(ChatFormatting.GRAY));
            // Remaining durability is the maximum minus the damage taken. For example, max 250
            // with damage 40 shows 210 / 250.
            if (stack.isDamageableItem()) lines.add(Component.translatable("gui.neroeconomy.direct_trade.tooltip.durability",
                    stack.getMaxDamage() - stack.getDamageValue(), stack.getMaxDamage()).withStyle(ChatFormatting.GRAY));
        }
        return lines;
    }
}

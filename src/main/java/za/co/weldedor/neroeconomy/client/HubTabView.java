package za.co.weldedor.neroeconomy.client;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import za.co.weldedor.neroeconomy.hub.HubAction;
import za.co.weldedor.neroeconomy.hub.HubPage;
import za.co.weldedor.neroeconomy.text.TimeText;

/**
 * One hub tab's view: the page it shows, a row list with a selection, a
 * two-press confirm for actions, and a page turner. A view only paints,
 * reads its widgets' values, and sends {@link HubIntents}.
 */
abstract class HubTabView {
    protected final EconomyHubScreen screen;
    protected final HubIntents intents;

    protected HubPage page;

    /** The selected row's id, or null. */
    protected UUID selected;

    /**
     * Which action is armed, or empty. A disarmed press of button X arms X;
     * a second press sends. Selecting a row disarms.
     */
    protected String armedFor = "";

    /** The list area. */
    protected int listX = 8;
    protected int listY = 40;
    protected int listW = 240;
    protected int rowH = 18;
    protected int visibleRows;

    /** Held-stack sample; when null the main hand is read directly. */
    private ItemStack sampleHeld;

    protected HubTabView(EconomyHubScreen screen, HubIntents intents, HubPage page) {
        this.screen = screen;
        this.intents = intents;
        this.page = page;
    }

    /**
     * Fresh data arrived: the local stopwatch restarts at receipt, and the
     * selection is cleared when its row is gone.
     */
    void accept(HubPage next) {
        this.page = next;
        receivedNanos = System.nanoTime();
        // Runs after the page is swapped, so selectedRow() checks the new rows.
        if (selected != null && selectedRow() == null) selected = null;
    }

    /**
     * The remaining time at packet receipt, ticked down locally since then
     * (TimeText.remainingNow).
     */
    protected Component timeLeft(long millisAtReceipt) {
        TimeText.Remaining left = TimeText.remaining(
                TimeText.remainingNow(millisAtReceipt, receivedNanos, System.nanoTime()));
        return Component.translatable(left.key(), left.first(), left.second());
    }

    /** The stopwatch's anchor — set when the page lands. */
    protected long receivedNanos = System.nanoTime();

    /** Client-tick hook for tabs whose state can change between packets. */
    void tick() {
    }

    /** Sets the held-stack sample used by {@link #held()}. */
    void sampleHeld(ItemStack stack) {
        this.sampleHeld = stack;
    }

    /** The sampled stack if any, otherwise the item in the main hand. */
    protected ItemStack held() {
        // A sample, once set, overrides the live main hand until replaced.
        if (sampleHeld != null) return sampleHeld;
        LocalPlayer player = Minecraft.getInstance().player;
        // With no local player this returns EMPTY, never null.
        return player == null ? ItemStack.EMPTY : player.getMainHandItem();
    }

    /* --------------------------------------------------------------- values */

    protected long header(String key) { return page.number(key, 0); }

    /** A stored id rendered as its item's name, or as a plain argument. */
    protected Component itemOrKey(String itemId, boolean nameIt) {
        // A null or empty id renders as nothing rather than being looked up.
        if (itemId == null || itemId.isEmpty()) return Component.empty();
        return nameIt ? screen.itemName(itemId) : EconomyHubScreen.arg(itemId);
    }

    /* ---------------------------------------------------------------- paint */

    abstract void init();

    abstract void draw(GuiGraphicsExtractor g);

    /** Extra hover detail; null by default. */
    Component tooltipAt(int mouseX, int mouseY) {
        return null;
    }

    /* ------------------------------------------------------------ list base */

    /** The selected row on the delivered page, or null when gone. */
    protected HubPage.Row selectedRow() {
        if (selected == null) return null;
        for (HubPage.Row row : page.rows()) if (row.id().equals(selected)) return row;
        return null;
    }

    /**
     * Route a click through the list area. Returns true when a row was hit:
     * the selection toggles to that row (or clears) and any armed action is
     * disarmed.
     */
    boolean click(int mouseX, int mouseY) {
        if (visibleRows <= 0 || mouseX < listX || mouseX >= listX + listW
                || mouseY < listY) return false;
        // The earlier check guarantees mouseY >= listY, so the index is never negative. With listY
        // 40 and rowH 18, a click at y 75 gives 35 / 18 = 1, the second row.
        int index = (mouseY - listY) / rowH;
        // A short last page can hold fewer rows than visibleRows, so both bounds are needed.
        if (index < 0 || index >= visibleRows || index >= page.rows().size()) return false;
        UUID id = page.rows().get(index).id();
        // Clicking the selected row again clears the selection instead of reselecting it.
        selected = id.equals(selected) ? null : id;
        // Disarm runs before onSelect, so a tab's hook never sees an action armed for the previous
        // row.
        disarm();
        onSelect();
        return true;
    }

    /** Per-tab selection side effect after a row click. */
    protected void onSelect() {
    }

    /**
     * Uses the same geometry as click(); keep the two in step or hover and click will disagree.
     */
    protected HubPage.Row rowAt(int mouseX, int mouseY) {
        if (visibleRows <= 0 || mouseX < listX || mouseX >= listX + listW
                || mouseY < listY) return null;
        int index = (mouseY - listY) / rowH;
        if (index < 0 || index >= visibleRows || index >= page.rows().size()) return null;
        return page.rows().get(index);
    }

    protected void drawSelection(GuiGraphicsExtractor g) {
        // Only visible rows get a highlight, so a selected row past visibleRows stays unmarked.
        for (int i = 0; i < page.rows().size() && i < visibleRows; i++) {
            if (!page.rows().get(i).id().equals(selected)) continue;
            int ry = listY + i * rowH;
            // rowH - 1 leaves a one-pixel gap between rows; the next fill adds a two-pixel accent
            // bar on the left edge.
            screen.fill(g, listX, ry, listW, rowH - 1, 0x4030D6BE);
            screen.fill(g, listX, ry, 2, rowH - 1, 0xFFFFD166);
        }
    }

    /** Previous/next page turner under a list; presses past either end do nothing. */
    protected void pageButtons(int x, int y) {
        screen.button(Component.translatable("gui.neroeconomy.hub.previous"),
                "gui.neroeconomy.hub.previous.tooltip", x, y, 20, 14, () -> {
            // Pages are zero-based, so page 0 is the first.
            if (page.page() > 0) intents.send(HubAction.PAGE, null, page.page() - 1, 0, "");
        });
        screen.button(Component.translatable("gui.neroeconomy.hub.next"),
                "gui.neroeconomy.hub.next.tooltip", x + 22, y, 20, 14, () -> {
            // The last page is pageCount - 1; with pageCount 0 nothing is sent.
            if (page.page() + 1 < page.pageCount()) intents.send(HubAction.PAGE, null, page.page() + 1, 0, "");
        });
    }

    protected void drawPageText(GuiGraphicsExtractor g, int x, int y) {
        // Shown one-based, so page 0 of 3 reads as 1 and 3.
        screen.text(g, Component.translatable("gui.neroeconomy.hub.page",
                page.page() + 1, page.pageCount()), x, y, 0xFF8DA0B4);
    }

    protected void drawRows(GuiGraphicsExtractor g, String emptyKey, RowDrawer drawer) {
        // An empty page shows only the message, with no selection drawn.
        if (page.rows().isEmpty()) {
            screen.wrapped(g, Component.translatable(emptyKey),
                    listX + 2, listY + 2, listW - 4, 0xFF8DA0B4);
            return;
        }
        // The highlight is painted first so row content draws over it.
        drawSelection(g);
        for (int i = 0; i < page.rows().size() && i < visibleRows; i++) {
            drawer.draw(page.rows().get(i), listY + i * rowH);
        }
    }

    @FunctionalInterface
    protected interface RowDrawer {
        void draw(HubPage.Row row, int y);
    }

    /* ----------------------------------------------------- two-press confirm */

    protected boolean armed(String key) {
        // An empty armedFor means nothing is armed, so an empty key never counts as armed.
        return !armedFor.isEmpty() && armedFor.equals(key);
    }

    protected void disarm() {
        armedFor = "";
    }

    /**
     * The two-press confirm: a disarmed press arms this action; a second
     * press sends it.
     */
    protected void press(String key, Runnable send) {
        if (armed(key)) {
            // Disarming before the send means the next press must confirm again.
            disarm();
            send.run();
        } else {
            // Pressing a different action while another is armed moves the arm to it and sends
            // nothing.
            armedFor = key;
        }
    }

    /** Flip a {@link #press} button's label between its caption and the confirm line. */
    protected static void label(Button button, String key, boolean isArmed) {
        // A null button is ignored.
        if (button != null) button.setMessage(Component.translatable(
                isArmed ? "gui.neroeconomy.hub.confirm" : key));
    }

    /* ------------------------------------------------------------- inputs */

    /** Positive long from a numeric box; -1 when not a positive whole number. */
    protected static long number(EditBox box) {
        if (box == null) return -1;
        try {
            // Surrounding spaces are allowed. "0", negatives, blanks, decimals and values beyond
            // long range all give -1, so " 25 " gives 25 and "1.5" gives -1.
            long value = Long.parseLong(box.getValue().trim());
            return value < 1 ? -1 : value;
        } catch (NumberFormatException malformed) {
            return -1;
        }
    }

    protected static String value(EditBox box) {
        // A null box reads as an empty string.
        return box == null ? "" : box.getValue().trim();
    }
}

package za.co.weldedor.neroeconomy.client.handbook;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import za.co.weldedor.neroeconomy.client.EconomyHubScreen;
import za.co.weldedor.neroeconomy.client.GuiCompat;
import za.co.weldedor.neroeconomy.handbook.Handbook;
import za.co.weldedor.neroeconomy.handbook.HandbookOpener;
import za.co.weldedor.neroeconomy.hub.HubTab;
import za.co.weldedor.nerolandcore.progression.ClientGates;

/**
 * The Nero Handbook: one screen teaching the economy, as a chapter menu
 * beside a paged reading column.
 *
 * <p>Chapter text comes from the lang file (see {@link Handbook}). Each page
 * offers a demo button that opens the matching hub tab; leaving the demo
 * returns to this screen.
 */
public final class HandbookScreen extends Screen {
    private static final Identifier SHEET = Identifier.fromNamespaceAndPath(
            "neroeconomy", "textures/gui/handbook.png");

    // --- Layout, in screen pixels ---
    static final int PANEL_W = 304;
    static final int PANEL_H = 220;

    static final int LIST_X = 8;
    static final int LIST_Y = 20;
    static final int LIST_W = 100;
    static final int ROW_H = 14;
    static final int ROW_STEP = 16;

    static final int PAGE_X = 118;
    static final int PAGE_W = 174;
    static final int HEADING_Y = 22;
    static final int TEXT_Y = 37;
    static final int TEXT_LINES = 14;

    static final int DEMO_Y = 172;
    static final int DEMO_W = 90;
    static final int PAGING_Y = 194;
    static final int PAGING_W = 44;
    /**
     * Space left between the two paging buttons with a 4 px gap on each side: 174 - 2*44 - 8 = 78
     * px.
     */
    static final int COUNTER_W = PAGE_W - PAGING_W * 2 - 8;

    // --- Palette ---
    private static final int TITLE = 0xFFD6ECFF;
    private static final int BODY = 0xFFC4D4E4;
    private static final int SUBTLE = 0xFF8DA0B4;
    private static final int HEADING = 0xFF38E6A1;

    private static final String ELLIPSIS = "gui.neroeconomy.ellipsis";

    // Shows a screen; set by install(). Until then, opening shows nothing.
    private static volatile Consumer<Screen> shower = screen -> {};

    // Which chapter and page are shown. Static, so the book opens where the
    // reader left it.
    private static int chapter;
    private static int page;

    private int left;
    private int top;

    private HandbookScreen() {
        super(Component.translatable("gui.neroeconomy.handbook.title"));
    }

    /** Wires the shower and registers this screen as the handbook opener; a null shower is ignored. */
    public static void install(Consumer<Screen> show) {
        if (show == null) return;
        shower = show;
        HandbookOpener.set(HandbookScreen::open);
    }

    /** Opens the book. Safe to call with no world — no player, no screen. */
    public static void open() {
        if (Minecraft.getInstance().player == null) return;
        shower.accept(new HandbookScreen());
    }

    @Override
    protected void init() {
        // Centres the 304x220 panel. On a screen narrower or shorter than the panel, left or top
        // goes negative.
        left = (width - PANEL_W) / 2;
        top = (height - PANEL_H) / 2;

        // Never hold a chapter or page index the current book lacks.
        chapter = Math.max(0, Math.min(chapter, Handbook.CHAPTERS_IN_ORDER.size() - 1));
        Handbook.Chapter open = shown();
        // The page is clamped against the gated chapter, the same one that is drawn and paged
        // through.
        page = Handbook.clampPage(open, page);

        for (int i = 0; i < Handbook.CHAPTERS_IN_ORDER.size(); i++) {
            Handbook.Chapter candidate = Handbook.CHAPTERS_IN_ORDER.get(i);
            // The lambda needs an effectively final copy of the loop index.
            int index = i;
            Button button = Button.builder(Component.translatable(candidate.nameKey()), b -> {
                        chapter = index;
                        page = 0; // a new chapter opens at page one
                        // Rebuilding runs init again, so the disabled chapter button, paging state
                        // and demo tooltip follow the new selection.
                        rebuildWidgets();
                    })
                    .bounds(left + LIST_X, top + LIST_Y + i * ROW_STEP, LIST_W, ROW_H)
                    .tooltip(Tooltip.create(Component.translatable(candidate.titleKey())))
                    .build();
            button.active = i != chapter; // the open chapter's button is disabled
            addRenderableWidget(button);
        }

        // --- The open page ---
        HubTab demo = open.demo(page);
        addRenderableWidget(Button.builder(Component.translatable("gui.neroeconomy.handbook.demo"),
                        b -> openDemo())
                .bounds(left + PAGE_X, top + DEMO_Y, DEMO_W, ROW_H)
                .tooltip(Tooltip.create(Component.translatable("gui.neroeconomy.handbook.demo.tooltip",
                        Component.translatable(demo.key()))))
                .build());

        Button previous = Button.builder(Component.translatable("gui.neroeconomy.handbook.previous"),
                        b -> {
                            // Clamped even though the button is disabled on page one, so a stray
                            // click cannot go below zero.
                            page = Handbook.clampPage(shown(), page - 1);
                            rebuildWidgets();
                        })
                .bounds(left + PAGE_X, top + PAGING_Y, PAGING_W, ROW_H)
                .tooltip(Tooltip.create(Component.translatable("gui.neroeconomy.handbook.previous.tooltip")))
                .build();
        previous.active = page > 0;
        addRenderableWidget(previous);

        Button next = Button.builder(Component.translatable("gui.neroeconomy.handbook.next"),
                        b -> {
                            page = Handbook.clampPage(shown(), page + 1);
                            rebuildWidgets();
                        })
                .bounds(left + PAGE_X + PAGE_W - PAGING_W, top + PAGING_Y, PAGING_W, ROW_H)
                .tooltip(Tooltip.create(Component.translatable("gui.neroeconomy.handbook.next.tooltip")))
                .build();
        // In a one-page chapter, both paging buttons are disabled.
        next.active = page < open.pages() - 1;
        addRenderableWidget(next);
    }

    /** The current chapter with the client's progression gates applied. */
    private static Handbook.Chapter shown() {
        return Handbook.chapter(chapter).visible(ClientGates::isOpen);
    }

    /** Opens the demo for the current page; leaving the demo returns here. */
    private void openDemo() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;
        // Returning from the demo shows this same instance again; init rebuilds its widgets.
        // The demo tab is read from the gated chapter at click time, so it matches the page on
        // screen.
        shower.accept(EconomyHubScreen.demoOnly(shown().demo(page),
                minecraft.player.getInventory(), () -> shower.accept(this)));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY,
                                   float partialTick) {
        // The page first, then the widgets on top of it.
        drawPage(g);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    private void drawPage(GuiGraphicsExtractor g) {
        // Draws the panel from the top-left 304x220 region of a 512x256 sheet.
        GuiCompat.blit(g, SHEET, left, top, 0f, 0f, PANEL_W, PANEL_H, 512, 256);
        g.text(font, title, left + LIST_X, top + 5, TITLE, false);

        Handbook.Chapter shown = shown();
        // The heading is truncated to the reading column's width.
        g.text(font, cut(Component.translatable(shown.titleKey()), PAGE_W),
                left + PAGE_X, top + HEADING_Y, HEADING, false);
        // Body text is left aligned and wrapped to the reading column.
        GuiCompat.wrapped(g, font, Component.translatable(shown.pageKey(page)),
                left + PAGE_X, top + TEXT_Y, PAGE_W, BODY);

        // The page counter, centred between the paging buttons.
        Component pageLabel = Component.translatable("gui.neroeconomy.handbook.page",
                page + 1, shown.pages());
        // Starts 48 px (44 + 4) into the column and centres within the 78 px counter space. A 30
        // px label starts at 48 + 24 = 72.
        int labelX = left + PAGE_X + PAGING_W + 4 + (COUNTER_W - font.width(pageLabel)) / 2;
        g.text(font, pageLabel, labelX, top + PAGING_Y + 3, SUBTLE, false);
    }

    /** Truncates {@code text} to {@code width} with a translated ellipsis, counting the ellipsis against the budget. */
    private Component cut(Component text, int width) {
        String full = text.getString();
        // When the text fits, the original component is returned with its style unchanged.
        if (font.width(full) <= width) return text;
        // The ellipsis width is measured with an empty argument and subtracted first. With width
        // 174 and a 9 px ellipsis, the budget is 165. max(0) means a very narrow width keeps no
        // characters instead of producing a negative budget.
        int budget = Math.max(0, width - font.width(Component.translatable(ELLIPSIS, "")));
        StringBuilder kept = new StringBuilder();
        int usedWidth = 0;
        // Widths are summed one character at a time, stopping at the first character that would
        // overrun the budget.
        for (int i = 0; i < full.length(); i++) {
            int glyph = font.width(String.valueOf(full.charAt(i)));
            if (usedWidth + glyph > budget) break;
            kept.append(full.charAt(i));
            usedWidth += glyph;
        }
        return Component.translatable(ELLIPSIS, kept.toString());
    }
}

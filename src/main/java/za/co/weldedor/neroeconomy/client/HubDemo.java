package za.co.weldedor.neroeconomy.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import za.co.weldedor.neroeconomy.client.demo.DemoAction;
import za.co.weldedor.neroeconomy.client.demo.DemoIntents;
import za.co.weldedor.neroeconomy.client.demo.DemoScript;
import za.co.weldedor.neroeconomy.client.demo.DemoStep;
import za.co.weldedor.neroeconomy.client.demo.DemoTarget;
import za.co.weldedor.neroeconomy.hub.HubPage;
import za.co.weldedor.neroeconomy.hub.HubTab;

/**
 * A guided tour of one hub tab and its state while running. Each step shows a
 * caption strip, highlights its target, and replays the script's actions through
 * the same paths a player would use.
 */
final class HubDemo {
    static final int CAPTION_X = 4;
    static final int CAPTION_W = 248;
    static final int CAPTION_H = 54;
    /** Wrapped caption width, the strip less its margins. */
    static final int TEXT_W = 240;
    /** The caption sits at the bottom unless that would cover more of the target
     * than sitting at the top. */
    private static final int CAPTION_TOP = 18;
    private static final int CAPTION_BOTTOM = 168;
    /** The caption's place when the step has no target. */
    private static final int CAPTION_MIDDLE = 80;
    /** Ticks run after typing into a field. */
    private static final int SETTLE_TICKS = 10;
    private static final int PANEL = 0xF0101820;
    private static final int FRAME = 0xFF38E6A1;
    private static final int HIGHLIGHT = 0xFFFFD166;
    private static final int HIGHLIGHT_FILL = 0x30FFD166;
    private static final int BANNER = 0xFFFFD166;
    private static final int BANNER_TEXT = 0xFF101820;
    /** The size of the sample stack the view is told the player holds. */
    private static final int SAMPLE_HELD_COUNT = 5;

    private final EconomyHubScreen screen;
    private final DemoScript script;

    private final List<Button> controls = new ArrayList<>();
    private int step;
    private int captionTop = CAPTION_BOTTOM;
    /** The view the tour runs against, built live so its controls are the real
     * ones. Null for a text-only tour. */
    private HubTabView view;

    HubDemo(EconomyHubScreen screen, DemoScript script) {
        this.screen = screen;
        this.script = script;
    }

    HubTab tab() {
        return script.tab();
    }

    HubTabView view() {
        return view;
    }

    int step() {
        return step;
    }

    /**
     * Entering a step builds a fresh view and replays every step up to it, so going
     * back works the same as going forward.
     */
    void show(int index) {
        // Clamped so Back on the first step stays there and Next past the last stays on the last.
        step = Math.max(0, Math.min(index, script.steps().size() - 1));
        DemoTarget target = script.steps().get(step).target();
        captionTop = target == null ? CAPTION_MIDDLE : captionTopFor(target);
        // A fresh view each time, starting from the script's first page, so state left by later
        // steps never shows when going back.
        view = script.textOnly() ? null : screen.newView(script.tab(), DemoIntents.NONE, script.pages().get(0));
        if (view != null) {
            // The held stack is set before the replay so actions that read it see the sample.
            view.sampleHeld(new ItemStack(Items.DIAMOND, SAMPLE_HELD_COUNT));
        }
        if (view instanceof HubTradeView trade) {
            List<String> names = new ArrayList<>();
            for (String key : script.sampleNames()) {
                names.add(Component.translatable(key).getString());
            }
            trade.sampleNearby(names);
        }
        // Rebuilt before the replay, since PRESS and TYPE actions find widgets through the screen
        // by position.
        screen.rebuild();
        if (view != null) {
            // Every step from the first up to and including this one is replayed, in order.
            for (int k = 0; k <= step; k++) {
                DemoStep shown = script.steps().get(k);
                // Load the page the step poses against, then run its actions,
                // so the view shows the state its caption describes
                if (shown.page() >= 0) {
                    view.accept(script.pages().get(shown.page()));
                }
                for (DemoAction action : shown.actions()) {
                    apply(action);
                }
            }
            // One more tick so the result of the last action shows.
            view.tick();
        }
        // The rebuild may have placed view widgets under the strip again.
        hideUnderCaption();
    }

    /**
     * Where the caption sits for this target: the bottom by default, the top when the
     * bottom would cover more of it.
     */
    private static int captionTopFor(DemoTarget target) {
        int overlapBottom = overlap(target, CAPTION_BOTTOM);
        int overlapTop = overlap(target, CAPTION_TOP);
        // On a tie the caption stays at the bottom.
        return overlapTop < overlapBottom ? CAPTION_TOP : CAPTION_BOTTOM;
    }

    /**
     * Vertical overlap of the target with a strip starting at top. A target at y 160, 30 high,
     * overlaps the bottom strip (168 to 222) by 22 and the top strip by 0.
     */
    private static int overlap(DemoTarget target, int top) {
        int from = Math.max(target.y(), top);
        int to = Math.min(target.y() + target.h(), top + CAPTION_H);
        return Math.max(0, to - from);
    }

    /**
     * Runs one scripted action through the screen or view, ticking the view around
     * it so the result shows.
     */
    private void apply(DemoAction action) {
        DemoTarget at = action.target();
        switch (action.kind()) {
            case PRESS -> {
                view.tick();
                screen.pressAt(at.pointX(), at.pointY());
                view.tick();
            }
            case CLICK -> {
                view.tick();
                // CLICK goes straight to the view at the target's corner, while PRESS goes through
                // the screen at the target's point.
                view.click(at.x(), at.y());
                view.tick();
            }
            case TYPE, TYPE_TEXT -> {
                // TYPE enters its text as written; TYPE_TEXT treats it as a translation key and
                // enters the translated string.
                String text = action.kind() == DemoAction.Kind.TYPE
                        ? action.text() : Component.translatable(action.text()).getString();
                screen.typeAt(at.pointX(), at.pointY(), text);
                // Several ticks, not one, so the typed text has settled into the view before the
                // next action runs.
                for (int tick = 0; tick < SETTLE_TICKS; tick++) {
                    view.tick();
                }
            }
            default -> {
                // other kinds do nothing here
            }
        }
    }

    void init() {
        controls.clear();
        // The view's widgets are added through the screen as in live use.
        if (view != null) {
            view.init();
        }

        // The buttons sit 18 above the strip's lower edge: with the strip at 168 they are at y
        // 204.
        int y = captionTop + CAPTION_H - 18;
        boolean last = step == script.steps().size() - 1;
        Button back = screen.demoButton(Component.translatable("gui.neroeconomy.hub.demo.back"),
                "gui.neroeconomy.hub.demo.back.tooltip",
                CAPTION_X + 4, y, 44, 14, () -> show(step - 1));
        // There is no step before the first.
        back.active = step > 0;
        controls.add(back);
        // On the last step the middle button ends the tour instead of moving on.
        String next = last ? "gui.neroeconomy.hub.demo.done" : "gui.neroeconomy.hub.demo.next";
        controls.add(screen.demoButton(Component.translatable(next),
                next + ".tooltip",
                CAPTION_X + 48, y, 44, 14, () -> {
                    if (last) {
                        screen.closeDemo();
                    } else {
                        show(step + 1);
                    }
                }));
        // Right-aligned: 48 in from the strip's right edge.
        controls.add(screen.demoButton(Component.translatable("gui.neroeconomy.hub.demo.close"),
                "gui.neroeconomy.hub.demo.close.tooltip",
                CAPTION_X + CAPTION_W - 48, y, 44, 14, screen::closeDemo));
        // The view's init may have put widgets under the strip.
        hideUnderCaption();
    }

    /** Hides the widgets under the caption strip, apart from the caption's own buttons. */
    void hideUnderCaption() {
        screen.hideWidgetsIn(CAPTION_X, captionTop, CAPTION_W, CAPTION_H, controls);
    }

    /** The caption's own buttons. */
    List<Button> controls() {
        return controls;
    }

    boolean onCaption(int x, int y) {
        return x >= CAPTION_X && x < CAPTION_X + CAPTION_W
                && y >= captionTop && y < captionTop + CAPTION_H;
    }

    void draw(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        EconomyHubScreen s = screen;
        // The overlay draws above what is already on screen
        GuiCompat.nextStratum(g);

        DemoTarget target = script.steps().get(step).target();
        if (target != null) {
            // The fill takes body-relative coordinates, while the outlines add the body origin
            // themselves. The two outlines, one pixel apart, give a two-pixel frame.
            s.fill(g, target.x() - 2, target.y() - 2, target.w() + 4, target.h() + 4, HIGHLIGHT_FILL);
            GuiCompat.outline(g, s.bodyLeft() + target.x() - 2, s.bodyTop() + target.y() - 2,
                    target.w() + 4, target.h() + 4, HIGHLIGHT);
            GuiCompat.outline(g, s.bodyLeft() + target.x() - 3, s.bodyTop() + target.y() - 3,
                    target.w() + 6, target.h() + 6, HIGHLIGHT);
        }

        s.fill(g, CAPTION_X, captionTop, CAPTION_W, CAPTION_H, PANEL);
        GuiCompat.outline(g, s.bodyLeft() + CAPTION_X, s.bodyTop() + captionTop, CAPTION_W, CAPTION_H, FRAME);
        // Offset 4 inside the strip, matching TEXT_W, the strip width less 4 on each side.
        s.wrapped(g, Component.translatable(script.stepKey(step)), CAPTION_X + 4, captionTop + 4, TEXT_W, 0xFFD6ECFF);
        s.text(g, Component.translatable("gui.neroeconomy.hub.demo.counter", step + 1, script.steps().size()),
                CAPTION_X + 98, captionTop + 39, 96, 0xFF8DA0B4);
        for (Button control : controls) {
            GuiCompat.widget(control, g, mouseX, mouseY, partialTick);
        }
        drawBanner(g);
    }

    /** The strip across the top saying that a tour is running. */
    private void drawBanner(GuiGraphicsExtractor g) {
        EconomyHubScreen s = screen;
        s.fill(g, 0, 1, EconomyHubScreen.BODY_W, 15, BANNER);
        Component banner = s.cut(Component.translatable("gui.neroeconomy.hub.demo.banner"), 248);
        // Cut to 248 so it fits the 256-wide strip, then centred.
        s.text(g, banner, (EconomyHubScreen.BODY_W - s.width(banner)) / 2, 5, BANNER_TEXT);
    }
}

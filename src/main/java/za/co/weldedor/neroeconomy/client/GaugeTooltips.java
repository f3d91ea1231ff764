package za.co.weldedor.neroeconomy.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

import za.co.weldedor.neroeconomy.exchange.PriceText;

/**
 * The text shown when hovering a gauge. Each function adds one block of lines, and
 * {@code joined} and {@code sequences} turn the lines into something a tooltip can show.
 */
public final class GaugeTooltips {
    private GaugeTooltips() {
    }

    public static Component tr(String key, Object... args) {
        return Component.translatable("gui.neroeconomy.gauge." + key, args);
    }

    /**
     * One price series: its latest value, its range, and its change when it has more
     * than one point. "Daily" or "Recent" heads the block.
     */
    public static void priceSeries(List<Component> out, boolean daily, long[] cents, boolean halted, boolean split) {
        out.add(tr(daily ? "chart.daily" : "chart.recent"));
        if (cents.length == 0) {
            out.add(tr("chart.empty"));
            return;
        }
        // Both start at the opposite extreme so the first value replaces them; cents has at least
        // one value here.
        long low = Long.MAX_VALUE;
        long high = Long.MIN_VALUE;
        for (long value : cents) {
            low = Math.min(low, value);
            high = Math.max(high, value);
        }
        long first = cents[0];
        long last = cents[cents.length - 1];
        out.add(tr("chart.now", PriceText.credits(last)));
        out.add(tr("chart.range", PriceText.credits(low), PriceText.credits(high)));
        // The change needs a point to move between, and a single point has none.
        if (cents.length > 1) {
            // The change runs from the first point to the last, not from low to high, and the
            // point count is shown beside it.
            out.add(tr("chart.change", PriceText.percent(GaugeMath.changeBasisPoints(first, last)), GaugeMath.grouped(cents.length)));
        }
        if (split) {
            out.add(tr("chart.split"));
        }
        if (halted) {
            out.add(tr("chart.halted"));
        }
    }

    /**
     * One Auto Trader status block.
     */
    public static void autoTrader(
            List<Component> out,
            Component status,
            boolean hasRule,
            boolean buys,
            long filledToday,
            long perDay,
            long done,
            long total,
            long valueToday,
            long valueCap
    ) {
        out.add(tr("auto_trader"));
        out.add(status);
        if (hasRule) {
            out.add(tr("auto_trader.today", GaugeMath.grouped(filledToday), GaugeMath.grouped(perDay), GaugeMath.percent(filledToday, perDay)));
            out.add(tr(buys ? "auto_trader.spent" : "auto_trader.sold", GaugeMath.grouped(done), GaugeMath.grouped(total), GaugeMath.percent(done, total)));
        }
        out.add(tr("auto_trader.value", GaugeMath.grouped(valueToday), GaugeMath.grouped(valueCap), GaugeMath.percent(valueToday, valueCap)));
    }

    /**
     * All the lines in one component, separated by newlines.
     */
    public static Component joined(List<Component> lines) {
        MutableComponent all = Component.empty();
        for (int i = 0; i < lines.size(); i++) {
            // The newline goes only between lines, so there is none at the end, and an empty list
            // gives an empty component.
            if (i > 0) {
                all.append("\n");
            }
            all.append(lines.get(i));
        }
        return all;
    }

    /**
     * The lines wrapped to one common width, at least 60. Each line is wrapped on its
     * own.
     */
    public static List<FormattedCharSequence> sequences(Font font, List<Component> lines, int width) {
        List<FormattedCharSequence> out = new ArrayList<>(lines.size());
        // A width under 60 still wraps at 60, so a narrow caller gets short lines rather than one
        // word per line.
        int w = Math.max(60, width);
        for (Component line : lines) {
            out.addAll(font.split(line, w));
        }
        return out;
    }

    /**
     * The width the lines wrap to: half the screen width, kept between 100 and 220.
     */
    public static int wrapWidth(int screenWidth) {
        // Half the screen, clamped: 320 gives 160, 160 gives 100 rather than 80, and 600 gives
        // 220.
        return Math.max(100, Math.min(220, screenWidth / 2));
    }
}

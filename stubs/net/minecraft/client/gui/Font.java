// Stand-in for net.minecraft.client.gui.Font: text measuring and word wrapping with a fixed 6 px glyph.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public int width(String text) { return text.codePointCount(0, text.length()) * 6; }

    public int width(FormattedText text) { return width(string(text)); }

    /** The text broken into lines of at most maxWidth, at spaces where it can be. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : string(text).split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String next = line.isEmpty() ? word : line + " " + word;
                if (width(next) <= maxWidth || line.isEmpty()) {
                    line.setLength(0);
                    line.append(next);
                } else {
                    lines.add(new Line(line.toString()));
                    line.setLength(0);
                    line.append(word);
                }
            }
            lines.add(new Line(line.toString()));
        }
        return lines;
    }

    static String string(FormattedText text) {
        return text instanceof Component component ? component.getString() : "";
    }

    /** One laid-out line; its text is what toString gives. */
    private record Line(String text) implements FormattedCharSequence {
        @Override
        public String toString() { return text; }
    }
}

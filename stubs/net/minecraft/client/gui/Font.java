// Stand-in for Minecraft's Font: fixed-advance glyphs, width measuring and word wrapping.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int ADVANCE = 6;

    public final int lineHeight = 9;

    public int width(Component text) {
        // Every character counts as 6 wide; Minecraft's Font measures each glyph's own width.
        return text.getString().length() * ADVANCE;
    }

    public int width(FormattedCharSequence text) {
        return text.text().length() * ADVANCE;
    }

    /** Breaks at the last space that fits, or mid-word when a word alone is too wide. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        int maxChars = Math.max(1, maxWidth / ADVANCE);
        List<FormattedCharSequence> lines = new ArrayList<>();
        String rest = text.getString();
        while (rest.length() > maxChars) {
            int cut = rest.lastIndexOf(' ', maxChars);
            if (cut <= 0) {
                cut = maxChars;
            }
            lines.add(new FormattedCharSequence(rest.substring(0, cut)));
            rest = rest.substring(cut).stripLeading();
        }
        lines.add(new FormattedCharSequence(rest));
        return lines;
    }
}

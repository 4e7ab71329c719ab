package dev.zenvetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DebugTextLayoutTest {
    private static final int ADVANCE = 6;
    private static final int LINE_HEIGHT = 9;

    /** Splits into pieces of at most the given width. */
    private static List<String> wrap(String text, int width) {
        // Characters per piece is width / 6, but never below 1 so the loop always advances: width
        // 510 gives 85, width 4 gives 1.
        int chars = Math.max(1, width / ADVANCE);
        List<String> lines = new ArrayList<>();
        for (int start = 0; start < text.length(); start += chars) {
            lines.add(text.substring(start, Math.min(text.length(), start + chars)));
        }
        return lines;
    }

    private static DebugTextLayout.Layout<String> layout(List<String> messages, int width, int height) {
        return DebugTextLayout.layout(messages, width, height, LINE_HEIGHT, text -> text.length() * ADVANCE, DebugTextLayoutTest::wrap);
    }

    @Test
    void longLineIsScaledDownToTheMinimumAndWrapped() {
        DebugTextLayout.Layout<String> layout = layout(List.of("x".repeat(200)), 320, 200);

        // 200 characters cut into pieces of 85 leave 85, 85 and 30.
        assertEquals(List.of(85, 85, 30), layout.rows().stream().map(row -> row.text().length()).toList());
        assertTrue(layout.rows().stream().allMatch(row -> row.scale() == DebugTextLayout.MIN_SCALE));
        // Rows step by 11 units times the scale from a top margin of 6, so the second row sits at
        // 6 + 6.6.
        assertEquals(6 + 11 * 0.6F, layout.rows().get(1).y(), 0.001);
        assertFalse(layout.overflow());
    }

    @Test
    void overflowKeepsTheNewestMessagesAndDropsOlderOnes() {
        // Messages are newest first; a height of 36 fits two full-scale rows but not three.
        DebugTextLayout.Layout<String> layout = layout(List.of("newest", "middle", "oldest"), 320, 12 + 11 + 2 + 11);

        assertEquals(List.of("newest", "middle"), layout.rows().stream().map(DebugTextLayout.Row::text).toList());
        // 19 = 6 margin + 11 row + 2 gap before the second message.
        assertEquals(19, layout.rows().get(1).y(), 0.001);
        assertTrue(layout.overflow());
    }

    @Test
    void tooSmallScreenLaysOutNothing() {
        assertTrue(layout(List.of("a"), 13, 200).overflow());
        assertTrue(layout(List.of("a"), 320, 12).rows().isEmpty());
        // An empty message list never flags overflow, even on a screen too narrow for text.
        assertFalse(layout(List.of(), 13, 200).overflow());
    }
}

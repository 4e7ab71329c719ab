/*
 * Stacks a list of messages into scaled, wrapped text rows inside a margin-bounded box, measuring
 * and wrapping only through the functions the caller passes in. layout fills rows top-down from
 * the margin and stops at the first row that would cross the bottom margin, reporting overflow.
 * aboveHotbar runs layout on a height shortened by the hotbar clearance, then moves the whole
 * block down to sit just above that clearance and centres each row.
 */
package dev.zenvetia;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.ToIntFunction;

final class DebugTextLayout {
    static final int MARGIN = 6;
    static final float MIN_SCALE = 0.6F;
    static final int HOTBAR_CLEARANCE = 62;

    record Row<T>(T text, float x, float y, float scale) {
    }

    record Layout<T>(List<Row<T>> rows, boolean overflow) {
    }

    static <M, T> Layout<T> aboveHotbar(
            List<M> messages,
            int screenWidth,
            int screenHeight,
            int lineHeight,
            ToIntFunction<M> width,
            BiFunction<M, Integer, List<T>> wrap,
            ToIntFunction<T> rowWidth) {
        Layout<T> layout = layout(messages, screenWidth, screenHeight - HOTBAR_CLEARANCE, lineHeight, width, wrap);
        if (layout.rows().isEmpty()) {
            return layout;
        }
        Row<T> last = layout.rows().getLast();
        // Bottom edge of the last row, using the same per-row height, (lineHeight + 2) * scale,
        // that layout advances by.
        float bottom = last.y() + (lineHeight + 2) * last.scale();
        // Shift that drops the block so it ends MARGIN above the clearance; e.g. screenHeight 240
        // and block bottom 100 give 240 - 62 - 6 - 100 = 72.
        float offset = (screenHeight - HOTBAR_CLEARANCE - MARGIN) - bottom;
        return new Layout<>(layout.rows().stream()
                .map(row -> new Row<>(
                        row.text(),
                        Math.max(MARGIN, (screenWidth - (rowWidth.applyAsInt(row.text()) + 1) * row.scale()) / 2.0F),
                        row.y() + offset,
                        row.scale()))
                .toList(),
                layout.overflow());
    }

    static <M, T> Layout<T> layout(
            List<M> messages,
            int screenWidth,
            int screenHeight,
            int lineHeight,
            ToIntFunction<M> width,
            BiFunction<M, Integer, List<T>> wrap) {
        List<Row<T>> rows = new ArrayList<>();
        int available = screenWidth - MARGIN * 2;
        // Too narrow, too short or a non-positive line height yields no rows, with overflow true
        // only if there was something to show.
        if (available <= 1 || screenHeight <= MARGIN * 2 || lineHeight <= 0) {
            return new Layout<>(rows, !messages.isEmpty());
        }

        float y = MARGIN;
        for (M message : messages) {
            // Shrinks a message so its unwrapped width fits one line, clamped to 0.6..1; e.g.
            // available 300 and width 500 give 299/500 = 0.598, raised to 0.6, so it still wraps.
            float scale = Math.max(MIN_SCALE, Math.min(1.0F, (available - 1.0F) / Math.max(1, width.applyAsInt(message))));
            // Wrap width in unscaled units, e.g. 299 / 0.6 = 498, so wrapped lines fit once
            // scaled.
            int wrapWidth = Math.max(1, (int) Math.floor((available - 1.0F) / scale));
            for (T line : wrap.apply(message, wrapWidth)) {
                float height = (lineHeight + 2) * scale;
                // The first row that doesn't fit ends the layout, dropping it and every later
                // message.
                if (y + height > screenHeight - MARGIN) {
                    return new Layout<>(List.copyOf(rows), true);
                }
                rows.add(new Row<>(line, MARGIN, y, scale));
                y += height;
            }
            y += 2.0F;
        }
        return new Layout<>(List.copyOf(rows), false);
    }
}

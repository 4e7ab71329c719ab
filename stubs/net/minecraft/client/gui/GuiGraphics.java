// Stand-in for Minecraft's GuiGraphics: no renderer here, so each drawn string is recorded with
// its screen position, scale and the scissor box in force.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * Records each drawString call instead of rendering it, and ignores the color and dropShadow
 * arguments.
 */
public class GuiGraphics {
    private final int width;
    private final int height;
    private final PoseStack pose = new PoseStack();
    private final List<Drawn> drawn = new ArrayList<>();
    @Nullable
    private Scissor scissor;

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public PoseStack pose() {
        return pose;
    }

    /**
     * Replaces the single box, and disableScissor clears it, where Minecraft keeps a stack of
     * boxes.
     */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        scissor = new Scissor(minX, minY, maxX, maxY);
    }

    public void disableScissor() {
        scissor = null;
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        drawn.add(new Drawn(text.text(), pose.x() + x * pose.scale(), pose.y() + y * pose.scale(), pose.scale(), scissor));
        return x + font.width(text);
    }

    public List<Drawn> drawn() {
        return drawn;
    }

    public record Scissor(int minX, int minY, int maxX, int maxY) {
    }

    public record Drawn(String text, float x, float y, float scale, @Nullable Scissor scissor) {
    }
}

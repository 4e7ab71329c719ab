// Stand-in for Mojang's PoseStack: a 2D translate-and-scale transform stack.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<float[]> saved = new ArrayDeque<>();
    private float x;
    private float y;
    private float scale = 1.0F;

    public void pushPose() {
        saved.push(new float[] {x, y, scale});
    }

    public void popPose() {
        float[] pose = saved.pop();
        x = pose[0];
        y = pose[1];
        scale = pose[2];
    }

    public void translate(float dx, float dy, float dz) {
        x += dx * scale;
        y += dy * scale;
    }

    /**
     * Only sx is used, for both axes. Minecraft's PoseStack scales x, y and z each by its own
     * factor.
     */
    public void scale(float sx, float sy, float sz) {
        scale *= sx;
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }

    public float scale() {
        return scale;
    }
}

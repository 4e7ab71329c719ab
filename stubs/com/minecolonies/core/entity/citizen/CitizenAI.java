// Stand-in for MineColonies' citizen AI state machine: it runs only when its delay has run out.
package com.minecolonies.core.entity.citizen;

public class CitizenAI {
    private int currentDelay;

    public void setCurrentDelay(int ticks) {
        this.currentDelay = ticks;
    }

    public int getCurrentDelay() {
        return currentDelay;
    }

    /** Counts the delay down; true when the AI may act this tick. */
    boolean tick() {
        if (currentDelay > 0) {
            currentDelay--;
            return false;
        }
        return true;
    }
}

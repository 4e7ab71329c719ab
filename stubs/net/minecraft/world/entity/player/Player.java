// Stand-in for Minecraft's Player: sneaking state and messages to its client.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * All players share EntityType.PLAYER, and sneaking is a plain stored flag.
 */
public abstract class Player extends Entity {
    private boolean shiftKeyDown;

    protected Player(Level level) {
        super(EntityType.PLAYER, level);
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public abstract void displayClientMessage(Component message, boolean overlay);
}

// Stand-in for Minecraft's Mob: an entity that walks by its navigation and looks by its look control.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

/**
 * Navigation runs on every tick before the fall, and the look control only stores its target.
 */
public class Mob extends Entity {
    private final LookControl lookControl = new LookControl();
    protected PathNavigation navigation;
    public InteractionHand swingingArm;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public void swing(InteractionHand hand) {
        swingingArm = hand;
    }

    @Override
    public void tick() {
        navigation.tick();
        super.tick();
    }
}

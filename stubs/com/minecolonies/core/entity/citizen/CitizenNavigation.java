// Stand-in for MineColonies' citizen navigator: keeps the citizen's destination in desiredPos
// and ignores new moves while paused.
package com.minecolonies.core.entity.citizen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class CitizenNavigation extends PathNavigation {
    @Nullable
    private BlockPos desiredPos;
    private int pauseTicks;

    public CitizenNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Nullable
    public BlockPos getDesiredPos() {
        return desiredPos;
    }

    public void setDesiredPos(@Nullable BlockPos desiredPos) {
        this.desiredPos = desiredPos;
    }

    public void setPauseTicks(int ticks) {
        this.pauseTicks = ticks;
    }

    public int getPauseTicks() {
        return pauseTicks;
    }

    @Override
    public boolean moveTo(double x, double y, double z, double speed) {
        return pauseTicks <= 0 && super.moveTo(x, y, z, speed);
    }

    @Override
    public void tick() {
        if (pauseTicks > 0) {
            pauseTicks--;
        }
        super.tick();
    }
}

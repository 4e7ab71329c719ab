// Stand-in for MineColonies' citizen entity (type minecolonies:citizen): while its AI delay is 0
// it walks to the destination its navigator holds.
package com.minecolonies.core.entity.citizen;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class EntityCitizen extends Mob {
    public static final EntityType<EntityCitizen> TYPE = new EntityType<>(ResourceLocation.fromNamespaceAndPath("minecolonies", "citizen"));

    private final CitizenAI citizenAI = new CitizenAI();

    public EntityCitizen(Level level) {
        super(TYPE, level);
        this.navigation = new CitizenNavigation(this, level);
    }

    public CitizenAI getCitizenAI() {
        return citizenAI;
    }

    @Override
    public CitizenNavigation getNavigation() {
        return (CitizenNavigation) navigation;
    }

    @Override
    public void tick() {
        if (citizenAI.tick()) {
            BlockPos destination = getNavigation().getDesiredPos();
            if (destination != null && getNavigation().isDone() && !blockPosition().equals(destination)) {
                getNavigation().moveTo(destination.getX() + 0.5, destination.getY(), destination.getZ() + 0.5, 1.0);
            }
        }
        super.tick();
    }
}

// Stand-in for Create's AbstractContraptionEntity: an entity carrying a contraption, whose local
// block (0, 0, 0) sits in the block that holds the entity's position.
package com.simibubi.create.content.contraptions;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractContraptionEntity extends Entity {
    protected final Contraption contraption;
    private final Set<Entity> collidingEntities = new HashSet<>();

    protected AbstractContraptionEntity(EntityType<?> type, Level level, Contraption contraption) {
        super(type, level);
        this.contraption = contraption;
        contraption.entity = this;
        setNoGravity(true);
    }

    public Contraption getContraption() {
        return contraption;
    }

    /**
     * Only shifts by the entity position less half a block on x and z. Rotation and partialTicks
     * are ignored, while Create's version applies both.
     */
    public Vec3 toGlobalVector(Vec3 localVec, float partialTicks) {
        return localVec.add(getX() - 0.5, getY(), getZ() - 0.5);
    }

    /** Spans every block of the contraption. */
    @Override
    public AABB getBoundingBox() {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos pos : contraption.getBlocks().keySet()) {
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX() + 1);
            maxY = Math.max(maxY, pos.getY() + 1);
            maxZ = Math.max(maxZ, pos.getZ() + 1);
        }
        Vec3 min = toGlobalVector(new Vec3(minX, minY, minZ), 1.0f);
        Vec3 max = toGlobalVector(new Vec3(maxX, maxY, maxZ), 1.0f);
        return new AABB(min.x, min.y, min.z, max.x, max.y, max.z);
    }

    public void registerColliding(Entity collidingEntity) {
        collidingEntities.add(collidingEntity);
    }
}

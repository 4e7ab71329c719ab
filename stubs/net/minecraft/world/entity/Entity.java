// Stand-in for Minecraft's Entity: position, gravity, persistent data and the per-tick update.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike Minecraft, tick replaces the physics with a fixed fall, and deltaMovement is stored but
 * never applied.
 */
public class Entity {
    /** Blocks fallen per tick when nothing holds the entity up. */
    private static final double FALL_SPEED = 0.5;

    private final UUID uuid = UUID.randomUUID();
    private final EntityType<?> type;
    private final Level level;
    private final CompoundTag persistentData = new CompoundTag();
    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean noGravity;
    private boolean removed;
    public float fallDistance;
    public int tickCount;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    /**
     * Every entity gets a player-sized box, 0.6 wide and 1.8 tall, whatever its type.
     */
    public AABB getBoundingBox() {
        return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    /** Falls onto the first block with a collision shape unless gravity is off. */
    public void tick() {
        tickCount++;
        if (noGravity) {
            return;
        }
        double newY = y - FALL_SPEED;
        // Scans block rows from just below the feet down to newY; for example, y 65.2 above solid
        // block 64 lands at 65.
        for (int blockY = (int) Math.floor(y - 1.0E-3); blockY >= Math.floor(newY); blockY--) {
            BlockPos below = BlockPos.containing(x, blockY, z);
            if (!level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
                newY = Math.min(y, blockY + 1.0);
                break;
            }
        }
        fallDistance = newY < y ? fallDistance + (float) (y - newY) : 0.0f;
        y = newY;
    }
}

// Stand-in for Minecraft's PathNavigation: finds a walkable path over standable blocks (breadth
// first, one block up or down per step, never through the air) and walks the mob along it.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

import org.jetbrains.annotations.Nullable;

/**
 * Unlike Minecraft, an unreachable or unstandable target gives no path at all rather than a
 * partial path toward it, and moveTo then returns false.
 */
public class PathNavigation {
    /** Blocks walked per tick at speed 1. */
    private static final double WALK_SPEED = 0.25;
    private static final int MAX_VISITED = 20_000;
    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    protected final Mob mob;
    protected final Level level;
    @Nullable
    protected Path path;
    @Nullable
    protected BlockPos targetPos;
    private double speedModifier;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        BlockPos target = BlockPos.containing(x, y, z);
        path = createPath(target);
        if (path == null) {
            return false;
        }
        targetPos = target;
        speedModifier = speed;
        return true;
    }

    public void stop() {
        path = null;
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    @Nullable
    public Path getPath() {
        return path;
    }

    @Nullable
    public BlockPos getTargetPos() {
        return targetPos;
    }

    /** Moves toward the next node, stepping up at once and leaving steps down to gravity. */
    public void tick() {
        if (isDone()) {
            return;
        }
        Node node = path.getNode(path.getNextNodeIndex());
        double dx = node.x + 0.5 - mob.getX();
        double dz = node.z + 0.5 - mob.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // For example, speed 1.2 moves 0.3 blocks per tick.
        double step = WALK_SPEED * speedModifier;
        double y = Math.max(mob.getY(), node.y);
        if (distance <= step) {
            mob.setPos(node.x + 0.5, y, node.z + 0.5);
            path.advance();
        } else {
            mob.setPos(mob.getX() + dx / distance * step, y, mob.getZ() + dz / distance * step);
        }
    }

    @Nullable
    private Path createPath(BlockPos target) {
        BlockPos start = mob.blockPosition();
        Map<BlockPos, BlockPos> cameFrom = new HashMap<>();
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        cameFrom.put(start, start);
        open.add(start);
        // Once 20,000 positions are visited, the search also gives null.
        while (!open.isEmpty() && cameFrom.size() < MAX_VISITED) {
            BlockPos current = open.poll();
            if (current.equals(target)) {
                List<Node> nodes = new ArrayList<>();
                for (BlockPos pos = current; ; pos = cameFrom.get(pos)) {
                    nodes.add(new Node(pos.getX(), pos.getY(), pos.getZ()));
                    if (pos.equals(start)) {
                        break;
                    }
                }
                Collections.reverse(nodes);
                return new Path(nodes);
            }
            for (Direction direction : HORIZONTAL) {
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos next = current.relative(direction).offset(0, dy, 0);
                    if (!cameFrom.containsKey(next) && canStandAt(next)) {
                        cameFrom.put(next, current);
                        open.add(next);
                    }
                }
            }
        }
        return null;
    }

    private boolean canStandAt(BlockPos feet) {
        BlockPos below = feet.below();
        return level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
                && level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }
}
